package water.maken.enums;

/**
 * Kind of a push message ("app_message_type"). The id is also the notification id, the same as the
 * ETopics id of its topic (COMMENT_ON_WRITTEN_POST has no topic of its own).
 */
public enum EGCM_MessageType {
    UNKNOWN(-1),
    NEW_POST(1),
    COMMENT_ON_MY_POST(2),
    VOTE(3),
    COMMENT_ON_WRITTEN_POST(4),
    COMMUNICATION(5);

    private final int id;

    private EGCM_MessageType(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    /**
     * Unknown ids give UNKNOWN, never null, so switches on the result are safe.
     */
    public static EGCM_MessageType fromInt(int id) {
        for (EGCM_MessageType t : values()) {
            if (t.id == id)
                return t;
        }
        return UNKNOWN;
    }
}
