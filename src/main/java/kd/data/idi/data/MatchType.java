/* The match types of a decision: what a decision checks the bill against. */
package kd.data.idi.data;

public enum MatchType {
    LINKUP_BILL("linkupbill"),
    INVOICE("invoice"),
    ALARM("alarm"),
    KEYWORD("keyword"),
    ATTACHMENT("attachment"),
    AIATTACHMENT("aiattachment");

    private final String type;

    MatchType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Whether type, in any case, is one of these match types; any other is a custom API decision. */
    public static boolean containsType(String type) {
        for (MatchType matchType : values()) {
            if (matchType.type.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
