/*
 * Maps the user-choice mode to stable integer ids that are stored in Settings and read from the
 * server.
 */
package water.maken.tools.ads;

import java.util.HashMap;
import java.util.Map;

public enum EAdsUserChoice {
    User(1),
    Mandatory(2);

    private int id;
    private static Map<Integer, EAdsUserChoice> _mapping = new HashMap<Integer, EAdsUserChoice>();

    private EAdsUserChoice(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    static {
        for (EAdsUserChoice _e : EAdsUserChoice.values()) {
            _mapping.put(_e.id, _e);
        }
    }


    /**
     * Unknown ids resolve to User, so a bad value lets the user choose rather than forcing a
     * provider.
     */
    public static EAdsUserChoice fromId(int id) {

        if (!_mapping.containsKey(id))
            return EAdsUserChoice.User;

        return _mapping.get(id);
    }


}
