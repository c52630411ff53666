package water.maken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.AppTestRunner;
import water.maken.emozioni.EmozioniInApneaActivity;
import water.maken.emozioni.SplashActivity;

/**
 * The start command: the host's part only. It launches the launcher activity, lets the app run
 * until its main screen shows, prints the texts on the screen and writes a PNG of it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        final Activity[] main = new Activity[1];
        AppTest.waitUntil(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && EmozioniInApneaActivity.class.getName().equals(next.getComponent().getClassName());
        });
        main[0] = AppTest.startNext(EmozioniInApneaActivity.class);
        // The system's permission dialog: the person allows what the app asks for.
        if (Shadows.shadowOf(main[0]).getLastRequestedPermission() != null) {
            AppTest.answerPermissions(main[0], true);
        }
        // Lets the app talk to the server for a few seconds.
        long end = System.currentTimeMillis() + 5000;
        AppTest.waitUntil(() -> System.currentTimeMillis() > end);

        View root = main[0].getWindow().getDecorView();
        System.out.println("---- " + main[0].getClass().getSimpleName() + " ----");
        System.out.println(AppTest.texts(root));
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
