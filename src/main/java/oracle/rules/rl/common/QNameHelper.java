package oracle.rules.rl.common;

/**
 * Help manipulate qnames
*/
public class QNameHelper {
    private String qname;
    private String ruleset;
    private String name;
    private int functionIndex;

    public static final int EQUAL = 1;
    public static final int PREFIX = 2;
    public static final int DIFFERENT = 3;

    public QNameHelper(String qname) {
        init(qname, false);
    }

    public QNameHelper(String qname, boolean isFunction) {
        init(qname, isFunction);
    }

    /**
     * For a function, the qname always ends in an index: a trailing numeric part is taken as the
     * index, otherwise ".0" is appended. E.g. "r.f.2" gives ruleset r, name f, index 2, and "r.f"
     * becomes "r.f.0".
     */
    private void init(String qname, boolean isFunction) {
        this.functionIndex = -1;
        this.qname = qname;
        if (isFunction) {
            int lastDot = qname.lastIndexOf('.');
            if (lastDot == -1) {
                this.name = qname;
                this.functionIndex = 0;
                this.qname += ".0";
            } else {
                String functionIndexStr = qname.substring(lastDot + 1);
                // An empty text after the last dot would make charAt throw here.
                if (Character.isDigit(functionIndexStr.charAt(0))) {
                    try {
                        this.functionIndex = Integer.parseInt(functionIndexStr);
                        String qn = qname.substring(0, lastDot);
                        // When the remaining text has no dot, lastDot is -1 and there is no
                        // ruleset.
                        lastDot = qn.lastIndexOf('.');
                        this.name = qn.substring(lastDot + 1);
                        this.ruleset = lastDot == -1 ? null : qn.substring(0, lastDot);
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                }
                if (this.functionIndex == -1) { //not a function index
                    this.name = qname.substring(lastDot + 1);
                    this.ruleset = qname.substring(0, lastDot);
                    this.functionIndex = 0;
                    this.qname += ".0";
                }
            }
        } else {
            int lastDot = qname.lastIndexOf('.');
            if (lastDot == -1) {
                this.name = qname;
            } else {
                this.name = qname.substring(lastDot + 1);
                this.ruleset = qname.substring(0, lastDot);
            }
        }
    }

    public String getQName() {
        return qname;
    }

    public String getRuleset() {
        return ruleset;
    }

    public String getName() {
        return name;
    }

    public String getFunctionName() {
        return ruleset == null ? name : ruleset + "." + name;
    }

    public String getSignatureName() {
        return qname;
    }

    public String toString() {
        return functionIndex == -1 ? qname : getSignatureName();
    }

    public int getIndex() {
        return functionIndex;
    }

    public void setIndex(int index) {
        this.functionIndex = index;
        // If the ruleset is null, the qname is the name followed by the index.
        this.qname = getFunctionName() + "." + index;
    }

    public void setRuleset(String ruleset) {
        this.ruleset = ruleset;
        this.qname = ruleset + "." + name;
    }

    /**
     * Adds a name segment at the end: the current name moves into the ruleset, e.g. "a.b" plus "c"
     * gives ruleset a.b, name c.
     */
    public void add(String name) {
        if (this.name.length() == 0) {
            this.ruleset = null;
            this.name = name;
            this.qname = this.name;
        } else if (this.ruleset == null) {
            this.ruleset = this.name;
            this.name = name;
            this.qname = this.ruleset + "." + this.name;
        } else {
            this.ruleset = this.ruleset + "." + this.name;
            this.name = name;
            this.qname = this.qname + "." + this.name;
        }
    }

    private static String removePrefix(String src, String prefix) {
        if (src.startsWith(prefix + ".")) {
            // The extra character removed is the dot after the prefix; a src equal to the prefix
            // is kept as is.
            return src.substring(prefix.length() + 1);
        } else {
            return src;
        }
    }

    /**
     * Compare two fully qualified names with a prefix.
     * @param key1 the first key for the comparison
     * @param key2 the second key for the comparison
     * @param prefix the prefix to eliminate for the equality comparison
     *
     * @return EQUAL if the keys are equals once the prefix is removed
     *
     * @return PREFIX if key1 is a prefix of key2
     *
     * @return DIFFERENT if no prefix is found.
     */
    public static int compare(String key1, String key2, String prefix) {
        if( removePrefix(key1, prefix).equals(removePrefix(key2, prefix)) ) {
            return EQUAL;
        }
        else if( key2.startsWith(key1)) {
            return PREFIX;
        } else {
            return DIFFERENT;
        }


    }
}
