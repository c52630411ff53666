/*
 * Keeps the chosen ad provider and whether the user may pick it, persisted in Settings and
 * optionally overridden by a server response. getInstance creates the single instance on first use
 * and loads the stored values. Each setter saves all three values at once. syncWithCommandServer
 * reloads the stored state before it applies the response, so unsaved in-memory changes are
 * dropped.
 */
package water.maken.tools.ads;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;

import org.json.JSONObject;

import water.maken.tools.Settings;

public class AdsProvider {
    private static final String providerKey = "ads_providerKey";
    private static final String userChoiceKey = "userChoiceKey";
    private static final String userChoiceDoneKey = "userChoiceDoneKey";

    private  static AdsProvider ourInstance = null;

    public static AdsProvider getInstance() {

        if (ourInstance == null) {
            ourInstance = new AdsProvider();
            ourInstance.load();
        }

        return ourInstance;
    }

    public void save() {
        Settings.getIstance().setInt(providerKey, provider.getId());
        Settings.getIstance().setInt(userChoiceKey, userChoice.getId());
        Settings.getIstance().setBoolean(userChoiceDoneKey, userChoiceDone);

    }

    private void load() {
        // Missing keys fall back to AdMob, a user choice and not done. Unknown stored ids fall
        // back the same way through fromId.
        ourInstance.provider = EAdsProvider.fromId(Settings.getIstance().getInt(providerKey, EAdsProvider.AdMob.getId()));
        ourInstance.userChoice = EAdsUserChoice.fromId(Settings.getIstance().getInt(userChoiceKey, EAdsUserChoice.User.getId()));
        userChoiceDone = Settings.getIstance().getBoolean(userChoiceDoneKey, false);
    }


    private EAdsProvider provider;
    private EAdsUserChoice userChoice;
    private boolean userChoiceDone;

    private AdsProvider() {

    }

    public void setProvider(EAdsProvider p) {
        provider = p;
        save();
    }

    public void setUserChoice(EAdsUserChoice c) {
        userChoice = c;
        save();
    }

    public boolean isProviderAdbMob() {
        return provider == EAdsProvider.AdMob;
    }

    public boolean isProviderZenveBex() {
        return provider == EAdsProvider.ZenveBex;
    }

    /**
     * True only when the user may choose and has not yet confirmed a choice; under Mandatory it is
     * always false.
     */
    public boolean hasUserTakeChoice() {
        return userChoice == EAdsUserChoice.User && !userChoiceDone;
    }

    public boolean isUserChoiceMandatory() {
        return userChoice == EAdsUserChoice.Mandatory;
    }

    public void setUserChoiceDone() {
        userChoiceDone = true;
        save();
    }

    /**
     * Runs asynchronously and applies the result in the callback; on an error response nothing
     * changes.
     */
    public void syncWithCommandServer() {
        RestController.executeRestRequest(RestController.getRestRequest("get_ads_provider"), new IRestRequestListener() {
            @Override
            public void onPostExecute(JSONObject jObject, boolean isError) {
                if(!isError) {
                    try {
                        load();
                        // The server decides the choice mode. Its provider is taken only under
                        // Mandatory, so under User the user's stored provider is kept.
                        userChoice = EAdsUserChoice.fromId(jObject.getInt("user_choice"));
                        if(userChoice == EAdsUserChoice.Mandatory)
                            provider = EAdsProvider.fromId(jObject.getInt("provider"));
                        // If a field is missing or not an integer, the exception skips this save,
                        // so the stored values stay unchanged and are loaded back into memory.
                        save();
                    } catch (Exception exc) {
                        // Restores memory from the last saved values when parsing fails partway
                        // through.
                        load();
                    }
                }
            }
        });
    }

}
