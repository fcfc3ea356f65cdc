package oracle.rules.rl.extensions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A set of static methods that support application of the <code>duration</code> data type in 
 * Oracle Rules Language Rule Flows 
 */
public class Duration
{
	// millisecond equivalent of time arguments
	private static final long MS_PER_S = 1000l;
	/**
	 * Fixed unit lengths: a day is always 24 hours and a week 7 days here, regardless of
	 * daylight-saving shifts.
	 */
	private static final long MS_PER_MIN = 60l*MS_PER_S;
	private static final long MS_PER_HR = 60l*MS_PER_MIN;
	private static final long MS_PER_DAY = 24l*MS_PER_HR;
	private static final long MS_PER_WK = 7*MS_PER_DAY;

    // Indexes into calFields of the month and day of month fields
    private static final int MON_INDEX = 1;
    /**
     * DAY_INDEX and MON_INDEX index calFields: 1 is MONTH and 2 is DAY_OF_MONTH.
     */
    private static final int DAY_INDEX = 2;

    /** Calendar field values corresponding to year, month, day of month,
        hours, minutes, seconds, and milliseconds
    */
    private static final int[] calFields =
        new int[]
        { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
          Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
        
    
    /**
     * Picks the zone used to turn an XMLGregorianCalendar into a Calendar, so both operands of a
     * calculation map to real instants.
     */
    private static TimeZone timezoneFor(XMLGregorianCalendar x)
    {
        // getTimezone gives the offset from UTC in minutes, or FIELD_UNDEFINED when absent.
        int tzMin = x.getTimezone();
        TimeZone tz;
        if (tzMin == DatatypeConstants.FIELD_UNDEFINED) {
            // No time zone set in the XMLGregorianCalendar: use the
            // default time zone captured when this class was loaded.
            tz = defaultTZ;
        }
        else {
            // time zone as positive or negative offset in minutes 
            // from UTC encoded in XMLGregorianCalendar
            tz = x.getTimeZone(tzMin);
        }
        return tz;
    }

    /**
     * Corrects a whole-unit count taken from the leading field alone. Fields from startId down to
     * milliseconds are compared, and the first differing field decides. Returns -1, 0 or +1. For
     * example, 2020-06-15 to 2021-03-01 gives 1 from YEAR, but MONTH 2 < 5 gives -1, so 0 years.
     */
    private static int adjustTimeBetween(Calendar earlier, Calendar later,
                                   int startId) {
        // Direction matters: for a forward span a short remainder subtracts a unit, and for a
        // backward span it adds one, so both truncate toward zero.
        int comp = compare(earlier, later);
        for(int i = startId; i < calFields.length; ++i) {
            int earlierCal = earlier.get(calFields[i]);
            int laterCal = later.get(calFields[i]);
            // A tie on every field leaves the leading-field count unchanged.
            if (comp <= 0) {
                // earlier time before later time 
                if (laterCal > earlierCal) {
                    // temporal field more distant from earlier to later time
                    return 0; // no adjustment required
                }
                else if (laterCal < earlierCal) {
                    // later time has less of temporal field relative to time 
                    // than earlier time; difference is less than one time unit
                    return -1; // adjust because earlier and largest fields 
                               // differ by 1.
                }
                //otherwise later calendar fields and earlier calendar fields
                //are equal; keep looking at lesser significant fields
            }
            else {
                // later time before earlier time 
                if (laterCal < earlierCal) {
                    return 0;
                }
                else if (laterCal > earlierCal) {
                    // Backward span, e.g. 2021-03-01 to 2020-06-15: -1 from YEAR plus 1 gives 0.
                    return +1; // round up
                }
            }
        }
        // All compared fields equal: the span is a whole number of units.
        return 0; // no adjustment
    }

/* ##################################################################
 * YEARS
 * ################################################################## */   
    
    /**
     * Returns the number of years between the start and end time
     * @param start
     * @param end
     * @return number of years between <code>start</code> and <code>end</code>.
     *
     */
    public static int yearsBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
    {
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
        // Each side uses its own zone, or the load-time default zone if it has none.
        return yearsBetween(start.toGregorianCalendar(stz, null, null), 
                            end.toGregorianCalendar(etz, null, null));
    }
    
 
    /**
     * Returns the number of years between the start and end time
     * @param start
     * @param end
     * @return number of years between <code>start</code> and <code>end</code>.
     *
     */
    public static int yearsBetween(Calendar start, Calendar end)
    {
        // The fields are read in each Calendar's own zone, so calendars in different zones are
        // compared by local field values, not by instant.
        int startYear = start.get(Calendar.YEAR);
        int endYear = end.get(Calendar.YEAR);
        // startId 1 starts the correction at MONTH, so a year counts only once month, day and time
        // have been reached.
        int temp1 = (endYear - startYear) + 
            adjustTimeBetween(start, end, 1);
        return temp1;
    }

    /**
     * Returns the number of years between the start and end time
     * @param start
     * @param end
     * @return number of years between <code>start</code> and <code>end</code>.
     *
     */
    public static int yearsBetween(XMLGregorianCalendar start, Calendar end)
    {
        TimeZone stz = timezoneFor(start);
        return yearsBetween(start.toGregorianCalendar(stz, null, null), 
                            end);
    }
   
    /**
     * Returns the number of years between the start and end time
     * @param start
     * @param end
     * @return number of years between <code>start</code> and <code>end</code>.
     *
     */
    public static int yearsBetween(Calendar start, XMLGregorianCalendar end)
    {
        TimeZone etz = timezoneFor(end);
        return yearsBetween(start, 
                            end.toGregorianCalendar(etz, null, null));
    }

/* ##################################################################
 * MONTHS
 * ################################################################## */   
   
    /**
     * Returns the number of months between the start and end time
     * @param start
     * @param end
     * @return number of months between <code>start</code> and <code>end</code>.
     *
     */
    public static int monthsBetween(XMLGregorianCalendar start, Calendar end)
    {
        TimeZone stz = timezoneFor(start);
        return monthsBetween(start.toGregorianCalendar(stz, null, null), end);
    }
    
    /**
     * Returns the number of months between the start and end time
     * @param start
     * @param end
     * @return number of months between <code>start</code> and <code>end</code>.
     *
     */
    public static int monthsBetween(Calendar start, Calendar end)
    {
        int startYear = start.get(Calendar.YEAR);
        int endYear = end.get(Calendar.YEAR);
        int startMonth = start.get(Calendar.MONTH);
        int endMonth = end.get(Calendar.MONTH);

        // Raw month difference plus a correction starting at DAY_OF_MONTH. For example, Jan 31 to
        // Feb 28 is 1 - 1 = 0 months.
        return (endYear-startYear)*12 + (endMonth-startMonth) + 
            adjustTimeBetween(start, end, 2);
    }
  
    /**
     * Returns the number of months between the start and end time
     * @param start
     * @param end
     * @return number of months between <code>start</code> and <code>end</code>.
     *
     */
    public static int monthsBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
    {
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
        return monthsBetween(start.toGregorianCalendar(stz, null, null), 
                             end.toGregorianCalendar(etz, null, null));
    }
 
    /**
     * Returns the number of months between the start and end time
     * @param start
     * @param end
     * @return number of months between <code>start</code> and <code>end</code>.
     *
     */
    public static int monthsBetween(Calendar start, XMLGregorianCalendar end)
    {
        TimeZone etz = timezoneFor(end);
        return monthsBetween(start, 
                             end.toGregorianCalendar(etz, null, null));
    }
 
    
/* ##################################################################
 * WEEKS
 * ################################################################## */   
    
	/**
	 * Returns the number of weeks between the start and end time
	 * @param start
	 * @param end
	 * @return number of weeks between <code>start</code> and <code>end</code>.
	 */
 	public static int weeksBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
 	{
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
 		return weeksBetween(start.toGregorianCalendar(stz, null, null), 
                            end.toGregorianCalendar(etz, null, null));
 	}
 	
	/**
	 * Returns the number of weeks between the start and end time
	 * @param start
	 * @param end
	 * @return number of weeks between <code>start</code> and <code>end</code>.
	 */
 	public static int weeksBetween(Calendar start, Calendar end)
 	{
 		// Exact elapsed time divided by fixed 7-day weeks, truncated toward zero. Narrowed to int.
 		return (int)(millisecondsBetween(start, end) / MS_PER_WK) ;
 	}

	/**
	 * Returns the number of weeks between the start and end time
	 * @param start
	 * @param end
	 * @return number of weeks between <code>start</code> and <code>end</code>.
	 */
 	public static int weeksBetween(XMLGregorianCalendar start, Calendar end)
 	{
        TimeZone stz = timezoneFor(start);
 		return weeksBetween(start.toGregorianCalendar(stz, null, null), end);
 	}
 	
 	/**
 	 * Returns the number of weeks between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of weeks between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static int weeksBetween(Calendar start, XMLGregorianCalendar end)
 	{
        TimeZone etz = timezoneFor(end);
 		return weeksBetween(start, end.toGregorianCalendar(etz, null, null));
 	}

/* ##################################################################
 * DAYS
 * ################################################################## */   
    
    /**
     * Returns the number of days between the start and end time
     * @param start is the start time
     * @param end is the end time
     * @return number of days between <code>start</code> and
     * <code>end</code>.
     */
     public static int daysBetween(Calendar start, Calendar end)
    {
    	// Elapsed milliseconds over 24-hour days, truncated toward zero. A 23-hour day across a
    	// DST change counts as 0 days.
    	return (int)(millisecondsBetween(start, end) / MS_PER_DAY);
    }

	/**
	 * Returns the number of days between the start and end time
	 * @param start
	 * @param end
	 * @return number of days between <code>start</code> and <code>end</code>.
	 */
 	public static int daysBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
 	{
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
 		return daysBetween(start.toGregorianCalendar(stz, null, null), 
                           end.toGregorianCalendar(etz, null, null));
 	}
    
 	/**
 	 * Returns the number of days between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of days between <code>start</code> and
 	 * <code>end</code>.
 	 */
  	public static int daysBetween(XMLGregorianCalendar start, Calendar end)
 	{
        TimeZone stz = timezoneFor(start);
 		return daysBetween(start.toGregorianCalendar(stz, null, null), end);
 	}
 	
 	/**
 	 * Returns the number of days between the start and end time
 	 * @param start
 	 * @param end
 	 * @return number of days between <code>start</code> and <code>end</code>.
 	 */
 	public static int daysBetween(Calendar start, XMLGregorianCalendar end)
 	{
        TimeZone etz = timezoneFor(end);
 		return daysBetween(start, end.toGregorianCalendar(etz, null, null));
 	}

/* ##################################################################
 * HOURS
 * ################################################################## */   
    
 	/**
 	 * Returns the number of hours between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of hours between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static long hoursBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
 	{
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
 		return hoursBetween(start.toGregorianCalendar(stz, null, null), 
                            end.toGregorianCalendar(etz, null, null));
 	}
    
 	/**
 	 * Returns the number of hours between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of hours between <code>start</code> and
 	 * <code>end</code>.
 	 */
     public static long hoursBetween(Calendar start, Calendar end)
    {
    	// Truncates toward zero. -90 minutes gives -1 hour.
    	return millisecondsBetween(start, end) / MS_PER_HR;
    }

 	/**
 	 * Returns the number of hours between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of hours between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static long hoursBetween(XMLGregorianCalendar start, Calendar end)
 	{
        TimeZone stz = timezoneFor(start);
 		return hoursBetween(start.toGregorianCalendar(stz, null, null), end);
 	}
 	
 	/**
 	 * Returns the number of hours between the start and end time
 	 * @param start
 	 * @param end
 	 * @return number of hours between <code>start</code> and <code>end</code>.
 	 */
 	public static long hoursBetween(Calendar start, XMLGregorianCalendar end)
 	{
        TimeZone etz = timezoneFor(end);
 		return hoursBetween(start, end.toGregorianCalendar(etz, null, null));
 	}

/* ##################################################################
 * MINUTES
 * ################################################################## */   
    
    /**
     * Returns the number of minutes between the start and end time
     * @param start is the start time
     * @param end is the end time
     * @return number of minutes between <code>start</code> and
     * <code>end</code>.
     */
    public static long minutesBetween(Calendar start, Calendar end)
    {
    	// Truncates toward zero.
    	return millisecondsBetween(start, end) / MS_PER_MIN;
    }

 	/**
 	 * Returns the number of minutes between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of minutes between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static long minutesBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
 	{
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
 		return minutesBetween(start.toGregorianCalendar(stz, null, null),
                              end.toGregorianCalendar(etz, null, null));
 	}
    
 	/**
 	 * Returns the number of minutes between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of minutes between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static long minutesBetween(XMLGregorianCalendar start, Calendar end)
 	{
        TimeZone stz = timezoneFor(start);
 		return minutesBetween(start.toGregorianCalendar(stz, null, null), end);
 	}

 	/**
 	 * Returns the number of minutes between the start and end time
 	 * @param start
 	 * @param end
 	 * @return number of minutes between <code>start</code> and <code>end</code>.
 	 */
 	public static long minutesBetween(Calendar start, XMLGregorianCalendar end)
 	{
        TimeZone etz = timezoneFor(end);
 		return minutesBetween(start, end.toGregorianCalendar(etz, null, null));
 	}

 	
/* ##################################################################
 * SECONDS
 * ################################################################## */   

 	/**
 	 * Returns the number of seconds between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of seconds between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static long secondsBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
 	{
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
 		return secondsBetween(start.toGregorianCalendar(stz, null, null),
                              end.toGregorianCalendar(etz, null, null));
 	}
 	
    /**
     * Returns the number of seconds between the start and end time
     * @param start is the start time
     * @param end is the end time
     * @return number of seconds between <code>start</code> and
     * <code>end</code>.
     */
    public static long secondsBetween(Calendar start, Calendar end)
    {
    	// Truncates toward zero. 1999 ms gives 1 second.
    	return millisecondsBetween(start, end) / MS_PER_S;
    }

 	
 	/**
 	 * Returns the number of seconds between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of seconds between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static long secondsBetween(XMLGregorianCalendar start, Calendar end)
 	{
        TimeZone stz = timezoneFor(start);
 		return secondsBetween(start.toGregorianCalendar(stz, null, null), end);
 	}

 	/**
 	 * Returns the number of seconds between the start and end time
 	 * @param start is the start time
 	 * @param end is the end time
 	 * @return number of seconds between <code>start</code> and
 	 * <code>end</code>.
 	 */
 	public static long secondsBetween(Calendar start, XMLGregorianCalendar end)
 	{
        TimeZone etz = timezoneFor(end);
 		return secondsBetween(start, end.toGregorianCalendar(etz, null, null));
 	}
    
/* ##################################################################
 *  * MILLISECONDS
 *   * ################################################################## */   
   
    /**
     * Returns the number of millisends between the start and end time
     * @param start
     * @param end
     * @return number of millisecond between <code>start</code> and <code>end</code>.
     *
     */
    public static long millisecondsBetween(XMLGregorianCalendar start, XMLGregorianCalendar end)
    {
        TimeZone stz = timezoneFor(start);
        TimeZone etz = timezoneFor(end);
        return millisecondsBetween(start.toGregorianCalendar(stz, null, null), 
                                   end.toGregorianCalendar(etz, null, null));
    }

    /**
     * Returns the number of millisends between the start and end time
     * @param start
     * @param end
     * @return number of millisecond between <code>start</code> and <code>end</code>.
     *
     */
    public static long millisecondsBetween(Calendar start, Calendar end)
    {
        // Instants since the epoch, so zones and DST are already accounted for. Negative when end
        // precedes start.
        long endMillis = end.getTimeInMillis();
        long startMillis = start.getTimeInMillis();
        return endMillis - startMillis;
    }
    
    /**
     * Returns the number of millisends between the start and end time
     * @param start
     * @param end
     * @return number of millisecond between <code>start</code> and <code>end</code>.
     *
     */
    public static long millisecondsBetween(XMLGregorianCalendar start, Calendar end)
    {
        TimeZone stz = timezoneFor(start);
        return millisecondsBetween(start.toGregorianCalendar(stz, null, null), 
                                   end);
    }

    /**
     * Returns the number of millisends between the start and end time
     * @param start
     * @param end
     * @return number of millisecond between <code>start</code> and <code>end</code>.
     *
     */
    public static long millisecondsBetween(Calendar start, XMLGregorianCalendar end)
    {
        TimeZone etz = timezoneFor(end);
        return millisecondsBetween(start, 
                                   end.toGregorianCalendar(etz, null, null));
    }
    

/* ##################################################################
 *  * COMPARE (millisecond granularity)
 *   * ################################################################## */   

    /**
     * 
     * @param a
     * @param b
     * @return 0 if equal, &lt 0 if a before b, &gt 0 if a after b
     */
    public static int compare(Calendar a, Calendar b)
    {
        // Calendar.compareTo compares instants in milliseconds, not field values.
        return a.compareTo(b);
    }

    /**
     * 
     * @param a
     * @param b
     * @return 0 if equal, &lt 0 if a before b, &gt 0 if a after b
     */
    public static int compare(XMLGregorianCalendar a, XMLGregorianCalendar b)
    {
        TimeZone atz = timezoneFor(a);
        TimeZone btz = timezoneFor(b);
        return a.toGregorianCalendar(atz, null, null)
            .compareTo(b.toGregorianCalendar(btz, null, null));
    }

    /**
     * 
     * @param a
     * @param b
     * @return 0 if equal, &lt 0 if a before b, &gt 0 if a after b
     */
    public static int compare(XMLGregorianCalendar a, Calendar b)
    {
        TimeZone atz = timezoneFor(a);
        return a.toGregorianCalendar(atz, null, null).compareTo(b);
    }

    /**
     * 
     * @param a
     * @param b
     * @return 0 if equal, &lt 0 if a before b, &gt 0 if a after b
     */
    public static int compare(Calendar a, XMLGregorianCalendar b)
    {
        TimeZone btz = timezoneFor(b);
        return a.compareTo(b.toGregorianCalendar(btz, null, null));
    }
    
/* ##################################################################
 *  * BETWEEN DURATIONS
 *   * ################################################################## */   

    /**
     * 
     * @param start
     * @param end
     * @return the time between <code>start</code> and 
     * <code>end</code> calculated at millisecond granularity
     * as an instance of the JAXP <code>javax.xml.datatype.Duration</code>
     */
       public static javax.xml.datatype.Duration between(Calendar start, Calendar end) {
        // Always a day-time duration. Days are never folded into months or years.
        return newDurationDayTime(millisecondsBetween(start, end));
    }

    /**
     * 
     * @param start
     * @param end
     * @return the time between <code>start</code> and 
     * <code>end</code> calculated at millisecond granularity
     * as an instance of the JAXP <code>javax.xml.datatype.Duration</code>
     */
       public static javax.xml.datatype.Duration between(XMLGregorianCalendar start, Calendar end) {
        return newDurationDayTime(millisecondsBetween(start, end));
    }

    /**
     * 
     * @param start
     * @param end
     * @return the time between <code>start</code> and 
     * <code>end</code> calculated at millisecond granularity
     * as an instance of the JAXP <code>javax.xml.datatype.Duration</code>
     */
       public static javax.xml.datatype.Duration between(Calendar start, XMLGregorianCalendar end) {
        return newDurationDayTime(millisecondsBetween(start, end));
    }

    /**
     * 
     * @param start
     * @param end
     * @return the time between <code>start</code> and 
     * <code>end</code> calculated at millisecond granularity
     * as an instance of the JAXP <code>javax.xml.datatype.Duration</code>
     */
       public static javax.xml.datatype.Duration between(XMLGregorianCalendar start, XMLGregorianCalendar end) {
        return newDurationDayTime(millisecondsBetween(start, end));
    }

	
/* ##################################################################
 * DAYTIMEDURATION FROM MILLISECONDS
 * ################################################################## */   

    /** DatatypeFactory to create objects that represent a duration of time */
    protected static DatatypeFactory _dtFactory;

    /**
     * Create new DayTimeDuration from a span of time in milliseconds.
     * 
     * @param ms length of the span in milliseconds; negative for a negative duration
     * @return new DayTimeDuration for the span.
     */
    protected static final javax.xml.datatype.Duration newDurationDayTime(long ms) {

        // Zero counts as positive. The fields below hold magnitudes only.
        final boolean isPositive = ms >=0;

        // the sign is carried by isPositive, the fields hold the magnitude
        // divide ms by amount of ms in a day, that gives number of days
        final long day = Math.abs(ms) / MS_PER_DAY;
        // compute what was left over in ms
        long msLeft = Math.abs(ms) % MS_PER_DAY;

        // divide amount of left over ms by number of ms in an hour, gives number of hours
        final long hour = msLeft / MS_PER_HR;
        // compute what was left over in ms
        msLeft = msLeft % MS_PER_HR;

        // divide amount of left over ms by number of ms in a minute, gives minutes
        final long minute = msLeft / MS_PER_MIN;
        // compute what was left over in ms after minutes accounted for
        msLeft = msLeft % MS_PER_MIN;

        // what is left over is seconds and fraction of a second in millisecond precision
        BigDecimal seconds = BigDecimal.valueOf(msLeft).divide(BD_1000);

         // Years and months are null, so they are unset in the result. For example, 90061001 ms
         // gives 1 day, 1 hour, 1 minute and 1.001 seconds.
         return _dtFactory.newDuration(isPositive,
                                       null,
                                       null,
                                       BigInteger.valueOf(day),
                                       BigInteger.valueOf(hour),
                                       BigInteger.valueOf(minute),
                                       seconds);
    }

/* ##################################################################
 *  * Duration math
 *   * ################################################################## */
    public static javax.xml.datatype.Duration fromString(String arg)
    {
        javax.xml.datatype.Duration result = null;
        
        // Parsed once only to see which fields are present. It is reparsed as the narrower subtype
        // so that later type checks see day-time or year-month.
        javax.xml.datatype.Duration dt = _dtFactory.newDuration(arg);
        // A string with only year and month fields is day-time here only if it sets neither.
        // Otherwise it is year-month, which newDurationYearMonth rejects if day or time fields are
        // also set.
        if(isDayTimeDuration(dt)) 
            result = _dtFactory.newDurationDayTime(arg);
        else
            result = _dtFactory.newDurationYearMonth(arg);
        return result;
    }

    /**
     * Maps the JAXP comparison result to -1, 0 or 1.
     */
    public static int compareDurations(javax.xml.datatype.Duration a, javax.xml.datatype.Duration b)
    {
        switch(a.compare(b))
        {
        case DatatypeConstants.LESSER:
            return -1;
        case DatatypeConstants.EQUAL:
            return 0;
        case DatatypeConstants.GREATER:
            return 1;
        default:
            // Reached for INDETERMINATE, e.g. P1M against P30D.
            throw new IllegalStateException("incomparable durations");
        }
    }

    /**
     * True when neither years nor months are set. A duration with no fields set at all counts as
     * both kinds.
     */
    public static boolean isDayTimeDuration(javax.xml.datatype.Duration dur)
    {
        return (!dur.isSet(DatatypeConstants.YEARS) && !dur.isSet(DatatypeConstants.MONTHS));
    }

    public static boolean isYearMonthDuration(javax.xml.datatype.Duration dur)
    {
        return (!dur.isSet(DatatypeConstants.DAYS) && !dur.isSet(DatatypeConstants.HOURS) && !dur.isSet(DatatypeConstants.MINUTES) && !dur.isSet(DatatypeConstants.SECONDS));
    }

    public static BigDecimal getSeconds(javax.xml.datatype.Duration duration)
    {
        // Null when the seconds field is unset.
        return (BigDecimal)duration.getField(DatatypeConstants.SECONDS);
    }

    /**
     * Returns first/second by magnitude, then applies the combined sign. Year-month durations are
     * compared in months and day-time durations in seconds. Mixing the two kinds throws.
     */
    public static BigDecimal ratio(javax.xml.datatype.Duration first, javax.xml.datatype.Duration second)
    {
        BigDecimal result = null;
        if(isYearMonthDuration(first) && isYearMonthDuration(second))
        {
            BigInteger firstYears = (BigInteger)first.getField(DatatypeConstants.YEARS);
            BigInteger firstMonths = (BigInteger)first.getField(DatatypeConstants.MONTHS);
            // Unset fields count as zero.
            if(firstYears == null) firstYears = BigInteger.ZERO;
            if(firstMonths == null) firstMonths = BigInteger.ZERO;

            BigInteger secondYears = (BigInteger)second.getField(DatatypeConstants.YEARS);
            BigInteger secondMonths = (BigInteger)second.getField(DatatypeConstants.MONTHS);
            if(secondYears == null) secondYears = BigInteger.ZERO;
            if(secondMonths == null) secondMonths = BigInteger.ZERO;

            BigInteger firstT = firstYears.multiply(BI_12).add(firstMonths);
            BigInteger secondT = secondYears.multiply(BI_12).add(secondMonths);

            // To 16 significant digits, e.g. 1 month / 3 months is 0.3333333333333333. A zero
            // divisor throws ArithmeticException.
            result = (new BigDecimal(firstT)).divide(new BigDecimal(secondT), MathContext.DECIMAL64);
        }
        else if(isDayTimeDuration(first) && isDayTimeDuration(second))
        {
            BigInteger firstDays = (BigInteger)first.getField(DatatypeConstants.DAYS);
            BigInteger firstHours = (BigInteger)first.getField(DatatypeConstants.HOURS);
            BigInteger firstMinutes = (BigInteger)first.getField(DatatypeConstants.MINUTES);
            BigDecimal firstSeconds = (BigDecimal)first.getField(DatatypeConstants.SECONDS);

            if(firstDays == null) firstDays = BigInteger.ZERO;
            if(firstHours == null) firstHours = BigInteger.ZERO;
            if(firstMinutes == null) firstMinutes = BigInteger.ZERO;
            if(firstSeconds == null) firstSeconds = BigDecimal.ZERO;

            BigInteger secondDays = (BigInteger)second.getField(DatatypeConstants.DAYS);
            BigInteger secondHours = (BigInteger)second.getField(DatatypeConstants.HOURS);
            BigInteger secondMinutes = (BigInteger)second.getField(DatatypeConstants.MINUTES);
            BigDecimal secondSeconds = (BigDecimal)second.getField(DatatypeConstants.SECONDS);

            if(secondDays == null) secondDays = BigInteger.ZERO;
            if(secondHours == null) secondHours = BigInteger.ZERO;
            if(secondMinutes == null) secondMinutes = BigInteger.ZERO;
            if(secondSeconds == null) secondSeconds = BigDecimal.ZERO;

            // Whole seconds from days, hours and minutes, e.g. P1DT2H3M is 86400 + 7200 + 180 =
            // 93780. Fractional seconds are added below.
            BigInteger firstT = firstDays.multiply(BI_86400).add(firstHours.multiply(BI_3600)).add(firstMinutes.multiply(BI_60));
            BigInteger secondT = secondDays.multiply(BI_86400).add(secondHours.multiply(BI_3600)).add(secondMinutes.multiply(BI_60));

            // Same division as above. A zero divisor throws.
            result = (new BigDecimal(firstT)).add(firstSeconds).divide(new BigDecimal(secondT).add(secondSeconds), MathContext.DECIMAL64);
        }
        else
        {
            throw new IllegalStateException("duration mismatch");
        }
        // getField returns magnitudes, so the sign is applied here separately.
        boolean firstIsNegative = first.getSign() < 0;
        boolean secondIsNegative = second.getSign() < 0;
        if(firstIsNegative != secondIsNegative) result = result.negate();
        return result;
    }

    public static javax.xml.datatype.Duration divide(javax.xml.datatype.Duration first, int second)
    {
        return divide(first, new BigDecimal(second));
    }

    public static javax.xml.datatype.Duration divide(javax.xml.datatype.Duration first, double second)
    {
        // valueOf takes the decimal form of the double, so 0.1 is one tenth. NaN or infinity
        // throws NumberFormatException.
        return divide(first, BigDecimal.valueOf(second));
    }

    /**
     * Divides a year-month duration in months, rounded to whole months by multiply, and a
     * day-time duration field by field, what is left of a field carried down to the next one, so
     * that P3D / 3 is P1D; the seconds to 16 significant digits. Zero throws ArithmeticException.
     */
    private static javax.xml.datatype.Duration divide(javax.xml.datatype.Duration first, BigDecimal second)
    {
        if (!isDayTimeDuration(first)) {
            javax.xml.datatype.Duration month = _dtFactory.newDurationYearMonth("P1M");
            return multiply(month, ratio(first, month).divide(second, MathContext.DECIMAL64));
        }
        DatatypeConstants.Field[] fields = {DatatypeConstants.DAYS, DatatypeConstants.HOURS,
                                            DatatypeConstants.MINUTES, DatatypeConstants.SECONDS};
        BigInteger[] result = new BigInteger[3];
        BigDecimal divisor = second.abs();
        BigDecimal carry = BigDecimal.ZERO;
        for (int i = 0; i < 3; i++) {
            Number field = first.getField(fields[i]);
            if (field != null || carry.signum() != 0) {
                BigDecimal total = carry.add(field == null ? BigDecimal.ZERO : new BigDecimal((BigInteger) field));
                BigDecimal quotient = total.divideToIntegralValue(divisor);
                result[i] = quotient.toBigInteger();
                carry = total.subtract(quotient.multiply(divisor)).multiply(BigDecimal.valueOf(i == 0 ? 24 : 60));
            }
        }
        BigDecimal seconds = (BigDecimal) first.getField(DatatypeConstants.SECONDS);
        if (seconds != null || carry.signum() != 0) {
            seconds = carry.add(seconds == null ? BigDecimal.ZERO : seconds).divide(divisor, MathContext.DECIMAL64);
            // a negative scale (1E+1) is set to 0 for the seconds field
            seconds = seconds.setScale(Math.max(0, seconds.scale()));
        }
        return _dtFactory.newDuration(first.getSign() * second.signum() >= 0, null, null, result[0],
                                      result[1], result[2], seconds);
    }

    public static javax.xml.datatype.Duration multiply(javax.xml.datatype.Duration first, int second) {
        return first.multiply(second);
    }

    /**
     * Day-time durations use JAXP multiply directly. Year-month durations are scaled in whole
     * months here, rounding the remainder.
     */
    public static javax.xml.datatype.Duration multiply(javax.xml.datatype.Duration first, BigDecimal second) {

        // Checked first, so a duration that is both kinds takes this branch.
        if (isDayTimeDuration(first)) {
            return first.multiply(second);
        }

        if (isYearMonthDuration(first)) {

            // The sign is tracked apart from the magnitude and flipped for a negative factor.
            boolean firstIsPositive = first.getSign() >= 0;

            // get years & months of first Duration
            BigInteger firstYears = (BigInteger) first.getField(DatatypeConstants.YEARS);
            if (firstYears == null) {
                firstYears = BigInteger.ZERO;
            }
            BigInteger firstMonths = (BigInteger) first.getField(DatatypeConstants.MONTHS);
            if (firstMonths == null) {
                firstMonths = BigInteger.ZERO;
            }

            // convert to month amounts
            BigInteger firstT = firstYears.multiply(BI_12).add(firstMonths);

            // multiply product and absolute amount of second
            if (second.signum() < 0) {
                // The product is computed on magnitudes so that the year/month split is not
                // affected by sign.
                second = second.negate();
                firstIsPositive = !firstIsPositive;
            }
            BigDecimal resultT = new BigDecimal(firstT);
            resultT = resultT.multiply(second);

            // split the month total into whole years and remaining months, rounded to whole months
            BigDecimal resultYM[] = resultT.divideAndRemainder(BD_12);
            BigInteger resultY = resultYM[0].toBigInteger();
            // Rounding 11.5 or more gives 12 months, which is not carried into years.
            BigInteger resultM = resultYM[1].setScale(0, RoundingMode.HALF_UP).toBigInteger();
            return _dtFactory.newDurationYearMonth(firstIsPositive, resultY, resultM);
        }

        // unknown Duration type
        throw new IllegalStateException("duration mismatch");
    }
    /**
     * Runs before the constants below are assigned, but uses none of them. A factory failure makes
     * class loading fail.
     */
    static
    {
        try
        {
            _dtFactory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new RuntimeException(e);
        }
    }
    private static BigInteger BI_12 = new BigInteger("12");
    private static BigInteger BI_60 = new BigInteger("60");
    private static BigDecimal BD_1000 = new BigDecimal("1000");
    private static BigInteger BI_3600 = new BigInteger("3600");
    private static BigInteger BI_86400 = new BigInteger("86400");
    private static BigDecimal BD_12 = new BigDecimal("12");

    /**
     * Captured once at class load. Later changes to the JVM default zone are not seen.
     */
    private static final TimeZone defaultTZ = TimeZone.getDefault();
}
