/*
 * Maps each provider to a stable integer id used for storage in Settings and in server responses.
 */
package water.maken.tools.ads;

import java.util.HashMap;
import java.util.Map;

public enum EAdsProvider {
    AdMob(1),
    ZenveBex(2);

    private int id;
    private static Map<Integer, EAdsProvider> _mapping = new HashMap<Integer, EAdsProvider>();

    private EAdsProvider(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    static {
        // The map is filled here, after all constants exist, because enum constructors cannot
        // reach static fields.
        for (EAdsProvider _e : EAdsProvider.values()) {
            _mapping.put(_e.id, _e);
        }
    }


    /**
     * Unknown ids such as 0 resolve to AdMob instead of null.
     */
    public static EAdsProvider fromId(int id) {

        if (!_mapping.containsKey(id))
            return EAdsProvider.AdMob;

        return _mapping.get(id);
    }


}
