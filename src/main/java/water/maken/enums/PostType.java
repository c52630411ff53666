/*
 * Post categories, each with an int value and a label read from string resources. Labels are read
 * when the enum is first used, so the application context must already exist. The lookup methods
 * convert between values, labels and constants, and the picker arrays supply labels for post
 * creation.
 */
package water.maken.enums;

import java.util.ArrayList;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;
import water.maken.tools.StringUtils;

public enum PostType {
    SELEZIONA(-1, EmozioniApplication.getContext().getString(R.string.post_selected)),
    TUTTI(0, EmozioniApplication.getContext().getString(R.string.post_tutti)),
    CATTURE( 1, EmozioniApplication.getContext().getString(R.string.post_catture)),
    ATTREZZATURE(2, EmozioniApplication.getContext().getString(R.string.post_attrezzature)),
    FAIDATE(3,  EmozioniApplication.getContext().getString(R.string.post_faidate)),
    RICETTA(4,  EmozioniApplication.getContext().getString(R.string.post_ricette)),
    MERCATINO(5, EmozioniApplication.getContext().getString(R.string.post_mercatino)),
    ALTRO(6,  EmozioniApplication.getContext().getString(R.string.post_altro)),
    CONTEST(7,  EmozioniApplication.getContext().getString(R.string.post_contest)),
    FOUND(8,  EmozioniApplication.getContext().getString(R.string.post_consigliati));

    private final int value;
    private final String description;
    private PostType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Any value without its own case falls back to TUTTI, for example 42.
     */
    public static PostType fromInt(int val){
        switch (val){
            case 0:
                return TUTTI;
            case 1:
                return CATTURE;
            case 2:
                return ATTREZZATURE;
            case 3:
                return FAIDATE;
            case 4:
                return RICETTA;
            case 5:
                return MERCATINO;
            case 6:
                return ALTRO;
            case 7:
                return CONTEST;
            case 8:
                return FOUND;
            case -1:
                return SELEZIONA;
            default:
                return TUTTI;
        }
    }

    /**
     * Builds a new list on each call, leaving out SELEZIONA and CONTEST.
     */
    public static ArrayList<PostType> getAll(){
        return new ArrayList<PostType>(){{
            add(TUTTI);
            add(CATTURE);
            add(ATTREZZATURE);
            add(FAIDATE);
            add(RICETTA);
            add(MERCATINO);
            add(ALTRO);
            add(FOUND);
        }};
    }

    /**
     * Matches labels ignoring case, so the title-cased picker text is accepted; text that matches
     * none of the checked labels returns CATTURE.
     */
    public static PostType fromDescription(String descript){
        if (descript.equalsIgnoreCase(TUTTI.getDescription()))
            return TUTTI;

        if (descript.equalsIgnoreCase(SELEZIONA.getDescription()))
            return SELEZIONA;

        if (descript.equalsIgnoreCase(CATTURE.getDescription()))
            return CATTURE;

        if (descript.equalsIgnoreCase(ATTREZZATURE.getDescription()))
            return ATTREZZATURE;

        if (descript.equalsIgnoreCase(FAIDATE.getDescription()))
            return FAIDATE;

        if (descript.equalsIgnoreCase(RICETTA.getDescription()))
            return RICETTA;

        if (descript.equalsIgnoreCase(MERCATINO.getDescription()))
            return MERCATINO;

        if (descript.equalsIgnoreCase(TUTTI.getDescription()))
            return ALTRO;

        if (descript.equalsIgnoreCase(ALTRO.getDescription()))
            return ALTRO;

        return CATTURE;
    }

    /**
     * The picker order differs from the values, so an index is not a value: index 4 is MERCATINO
     * (5); map the chosen text back with fromDescription. SELEZIONA is the only entry left
     * untitled.
     */
    public static String[] getPostTypeForInsertPost(){
        return new String[]{
            SELEZIONA.getDescription(),
            StringUtils.toTitleCase(CATTURE.getDescription()),
            StringUtils.toTitleCase(ATTREZZATURE.getDescription()),
            StringUtils.toTitleCase(FAIDATE.getDescription()),
            StringUtils.toTitleCase(MERCATINO.getDescription()),
            StringUtils.toTitleCase(RICETTA.getDescription()),
            StringUtils.toTitleCase(ALTRO.getDescription())};
    }
}
