/*
 * Extends Post with marketplace fields (reason, display price, raw price and info), parsed after
 * the base fields. The price is turned into a display string built from the reason's localised
 * description.
 */
package water.maken.model;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.EmozioniApplication;
import water.maken.enums.MercatinoReason;

public class PostMercatino extends Post {
    private MercatinoReason reason;

    public MercatinoReason getReason() {
        return reason;
    }

    public void setReason(MercatinoReason reason) {
        this.reason = reason;
    }

    private String prezzo;
    private String info;
    private String prezzoRaw;

    public String getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(String prezzo) {
        this.prezzo = prezzo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean hasPrezzo() {
        return (prezzo != null && prezzo.length() > 0);
    }

   /**
    * Empty strings make hasPrezzo false until a price is set.
    */
   public PostMercatino() {
       super();
       prezzo = "";
       info = "";
   }

    public String getPrezzoRaw() {
        return prezzoRaw;
    }

    public PostMercatino(JSONObject post)
    {
        // Base parsing runs first; a missing marketplace key then stops here and leaves the later
        // fields null.
        super(post);

        try {
            prezzo = post.getString("MercatinoPrezzo");
            info = post.getString("MercatinoInfo");
            reason = MercatinoReason.valueOf(post.getInt("MercatinoReason"));
            prezzoRaw = post.getString("MercatinoPrezzo");
            // For a non-exchange reason and a price without €, price 10 becomes the reason
            // description followed by " €<b>10</b>". In every other case prezzo is the description
            // alone, while prezzoRaw keeps the server value.
            if (reason != MercatinoReason.EXCHANGE && hasPrezzo() && !prezzo.contains("€"))
                prezzo = String.format("%s" + " €<b>%s</b>",
                        EmozioniApplication.getContext().getString(MercatinoReason.getStringIdDescription(reason)),
                        prezzo);
            else
            prezzo = String.format("%s", EmozioniApplication.getContext().getString(MercatinoReason.getStringIdDescription(reason)));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
