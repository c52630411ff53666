/*
 * Maps push topics to ids and to "/topics/"-prefixed names, and resolves a topic string back to
 * its constant.
 */
package water.maken.enums;

public enum ETopics {
    UNKNOWN(-1, "unkwnown"),
    NEW_POST(1, "new_post"),
    COMMENT(2, "comment"),
    VOTE_ON_MY_POST( 3, "vote_on_my_post"),
    COMMUNICATION(5, "communications"),
    TEST(6, "test"),

    /**
     * Shares id 1 with NEW_POST, so getID alone does not tell these two apart.
     */
    TEST_NEW_POST(1, "test_new_post");

    private final int value;
    private final String description;
    private static final String TOPICS_PREFIX = "/topics/";

    private ETopics(int id, String description) {
        this.description = description;
        this.value = id;
    }

    /**
     * Adds the prefix, so COMMENT gives "/topics/comment".
     */
    public String getDescription() {
        return ETopics.TOPICS_PREFIX + this.description;
    }

    public int getID(){
        return this.value;
    }



    /**
     * Compares against the prefixed name, ignoring case; "/TOPICS/Comment" gives COMMENT, while a
     * bare "comment" gives UNKNOWN.
     */
    public static ETopics fromStringTopic(String topic){
        for (ETopics e : values()){
            if (e.getDescription().equalsIgnoreCase(topic))
                return e;
        }

        return UNKNOWN;
    }
}
