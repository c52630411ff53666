/*
 * Login methods keyed by an int id, with unknown ids read as PESCA_SUB.
 */
package water.maken.enums;

import java.util.HashMap;
import java.util.Map;

public enum UserLoginType {
    PESCA_SUB(0),
    FACEBOOK(1);

    private static Map<Integer, UserLoginType> map = new HashMap<Integer, UserLoginType>();

    private int id;
    static {
        for (UserLoginType ut : UserLoginType.values()) {
            map.put(ut.id, ut);
        }
    }

    private UserLoginType(int id) {
        this.id = id;
    }

    /**
     * Overloads the built-in valueOf(String) with an int lookup; an unknown id such as 7 gives
     * PESCA_SUB.
     */
    public static UserLoginType valueOf(int id) {

        if (map.containsKey(id))
            return map.get(id);

        return PESCA_SUB;
    }

    public int getId() {
        return id;
    }

}
