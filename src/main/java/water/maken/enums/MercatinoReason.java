/*
 * Gives each MERCATINO reason an int value and a localized label, and looks a reason up by either
 * one. Both maps are filled in the static block. Labels are read through the application context
 * each time one is asked for, so the context must be available by then.
 */
package water.maken.enums;

import java.util.HashMap;
import java.util.Map;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;
import water.maken.tools.StringUtils;

/**
 * Motivo del post di tipo MERCATINO: vendita, ricerca o scambio
 */
public enum MercatinoReason {
    SELEZIONA(-1),
    SALE(0),
    SEARCH(1),
    EXCHANGE(2);

    /**
     * Raw map from int value to constant, used by valueOf(int).
     */
    private static Map map = new HashMap<>();

    /**
     * Maps each constant to its string resource id; its key set is also what fromDescription
     * iterates.
     */
    private static HashMap<MercatinoReason, Integer> description_map = new HashMap<MercatinoReason, Integer>();

    static {
        for (MercatinoReason ut : MercatinoReason.values()) {
            map.put(ut.value, ut);
        }

        description_map.put(SELEZIONA, R.string.mercatino_reason_selected);
        description_map.put(SALE, R.string.mercatino_sale);
        description_map.put(SEARCH, R.string.mercatino_search);
        description_map.put(EXCHANGE, R.string.mercatino_exchange);
    }

    int value;

    private MercatinoReason(int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant, for example 3.
     */
    public static MercatinoReason valueOf(int value) {
        return (MercatinoReason) map.get(value);
    }

    public static int getStringIdDescription(MercatinoReason type) {
        return description_map.get(type);
    }

    public String getDescription(){
        return EmozioniApplication.getContext().getString(description_map.get(this));
    }

    public int getValue(){
        return value;
    }

    /**
     * Order follows the values, so a picker index is value + 1: index 0 is SELEZIONA (-1) and
     * index 3 is EXCHANGE (2).
     */
    public static String[] getReasonForInsertPost(){
        return new String[]{StringUtils.toTitleCase(SELEZIONA.getDescription()),
                StringUtils.toTitleCase(SALE.getDescription()),
                StringUtils.toTitleCase(SEARCH.getDescription()), StringUtils.toTitleCase(EXCHANGE.getDescription())};
    }

    /**
     * The case-insensitive match tolerates the title-casing of getReasonForInsertPost; text that
     * matches no label returns null.
     */
    public static MercatinoReason fromDescription(String description) {
        for (MercatinoReason e : description_map.keySet()) {
            if (e.getDescription().equalsIgnoreCase(description))
                return e;
        }

        return null;
    }
}
