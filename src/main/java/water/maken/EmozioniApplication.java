package water.maken;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.zenvebex.proximity.ProximitySDK;

import net_utils.maken.com.netutils.RestController;

import water.maken.constats.Constats;
import water.maken.emozioni.R;
import water.maken.tools.Settings;
import water.maken.tools.ads.AdMobUtils;
import water.maken.tools.ads.AdsProvider;

/**
 * Keeps the application context for static use and sets up what the app needs before any
 * activity: REST requests, Fresco, settings, ads and, with the ZenveBex provider, the proximity SDK.
 */
public class EmozioniApplication extends Application {

    /**
     * Java system property with another backend base url (e.g. http://127.0.0.1:8080/); unset,
     * the production hosts stay.
     */
    private static final String SERVER_PROPERTY = "emozioni.server";

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null)
            Constats.EMOZIONI_JSON = server;
        RestController.init(this, R.raw.rest, Constats.EMOZIONI_USER_AGENT);
        if (server != null)
            RestController.setRootUrl(server);

        initFresco();
        Settings.init(this);
        AdMobUtils.initialize(this);

        if (AdsProvider.getInstance().isProviderZenveBex())
            ProximitySDK.init(this, getString(R.string.zenvebex_api_key), getString(R.string.zenvebex_secret));
    }

    /**
     * Java-only pipeline (valid on devices too). SoLoader's test mode only where no native
     * library can load, i.e. on a plain JVM.
     */
    private void initFresco() {
        try {
            System.loadLibrary("imagepipeline");
        } catch (UnsatisfiedLinkError e) {
            SoLoader.setInTestMode();
        }
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
