package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Calendar;

import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.extensions.JavaDate;

/**
 * Utility class for holding the current date and tracking whether it has 
 * been set explicitly.
 */
public class CurrentDate implements Serializable
{
  /**
   * Hands each caller its own copy, so callers cannot change the stored date.
   */
  public Calendar getDate()
  {
    return date != null ? (Calendar) date.clone() : null;
  }

  public void explicitDate(Calendar date, ExceptionFactory ef) throws RLException
  {
  	// Once set explicitly, the date can only move forward or stay the same; null or an earlier
  	// date is rejected.
  	if ( date != null && 
  	    (!explicit || date.compareTo(this.date) >= 0 )){
  		setDate(date);
  	    explicit = true;
  	}
  	else{
  		String errMsg = "null";
  		if ( date != null ){ 
			errMsg = JavaDate.toDateTimeTzString(date);
  		}
  		
  		throw ef.createIllegalArgumentException(errMsg, "setCurrentDate");
  	}
  }
  
  /**
   * Set the date if the argument is later than the current value.
   */
  public void setDate(Calendar date) 
  {
    // The first date is always accepted; after that an earlier or equal date is ignored.
    if ( this.date == null ) {
      this.date = (Calendar)date.clone();
    }else if ( date.compareTo(this.date) > 0 ){
      this.date = (Calendar)date.clone();
    }
  }
 
  public boolean isExplicit()
  {
    return explicit;
  }
  
  private Calendar date;
  private boolean explicit;
  
}
