/*
 * Post-list sections, each with an id and a localized label that toString returns, so list widgets
 * show the label. Labels are read from string resources when the enum is first used, which needs
 * the application context.
 */
package water.maken.enums;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;

public enum SectionType {
    ULTIMI(1,  EmozioniApplication.getContext().getString(R.string.post_ultimi)),
    ULTIMI_MERCATINO(2, EmozioniApplication.getContext().getString(R.string.post_mercatino)),
    ULTIMI_ATTREZZATURE(3, EmozioniApplication.getContext().getString(R.string.post_attrezzature)),
    ULTIMI_FAIDATE(4,  EmozioniApplication.getContext().getString(R.string.post_faidate)),
    VISTI(5, EmozioniApplication.getContext().getString(R.string.post_piu_visti)),
    VOTATI(6, EmozioniApplication.getContext().getString(R.string.post_piu_votati)),
    COMMENTATI(7, EmozioniApplication.getContext().getString(R.string.post_commentati)),
    ULTIMI_VOTATI(8, EmozioniApplication.getContext().getString(R.string.post_ultimi_votati)),
    ULTIMI_ALTRO(9, EmozioniApplication.getContext().getString(R.string.post_altro)),
    FOUND(10, EmozioniApplication.getContext().getString(R.string.post_consigliati)),
    RICETTE(11, EmozioniApplication.getContext().getString(R.string.post_ricette)),
    CATTURE(12, EmozioniApplication.getContext().getString(R.string.post_catture));

    /**
     * Display order of the sections, which is not id order: position 1 is CATTURE (id 12).
     */
    private static final SectionType[] sections_for_posts = new SectionType[]{
            SectionType.ULTIMI, SectionType.CATTURE, SectionType.COMMENTATI, SectionType.ULTIMI_VOTATI,
            SectionType.ULTIMI_MERCATINO, SectionType.ULTIMI_ALTRO, SectionType.VISTI, SectionType.VOTATI,
            SectionType.ULTIMI_ATTREZZATURE, SectionType.ULTIMI_FAIDATE, SectionType.RICETTE,
            SectionType.FOUND};

    /**
     * Returns the shared array itself, so a caller that writes into it changes the order for every
     * other caller.
     */
    public static SectionType[] getSectionForPostList(){
        return sections_for_posts;
    }

    private final int ID;
    private final String Description;

    private SectionType(int id, String description) {
        this.ID = id;
        this.Description = description;
    }

    /**
     * Ids outside 1 to 12 fall back to ULTIMI.
     */
    public static SectionType getFromInt(int value){
        switch (value){
            case 1:
                return ULTIMI;
            case 2:
                return ULTIMI_MERCATINO;
            case 3:
                return ULTIMI_ATTREZZATURE;
            case 4:
                return ULTIMI_FAIDATE;
            case 5:
                return VISTI;
            case 6:
                return  VOTATI;
            case 7:
                return COMMENTATI;
            case 8:
                return ULTIMI_VOTATI;
            case 9:
                return ULTIMI_ALTRO;
            case 10:
                return FOUND;
            case 11:
                return RICETTE;
            case 12:
                return CATTURE;
        }
        return ULTIMI;
    }

    public String getDescription(){
        return Description;
    }

    public String toString() {
        return this.Description;
    }

    public int getId(){return this.ID;}
}
