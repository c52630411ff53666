/*
 * Supported video hosts with their ids and display names.
 */
package water.maken.enums;

public enum VideoType {
    YOUTUBE(1, "YouTube"),
    VIMEO(2, "Vimeo");

    private final int ID;
    private final String Description;

    private VideoType(int id, String description){
        this.ID = id;
        this.Description = description;
    }

    /**
     * Any id other than 1 or 2 falls back to YOUTUBE.
     */
    public static VideoType getVideoTypeFromId(int id){
        switch (id){
            case 1:
                return YOUTUBE;
            case 2:
                return VIMEO;
        }

        return YOUTUBE;
    }

    public String getDescription(){
        return Description;
    }

    public int getId(){
        return ID;
    }
}
