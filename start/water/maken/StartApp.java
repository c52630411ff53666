package water.maken;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import testsupport.AppTestRunner;
import water.maken.emozioni.EmozioniInApneaActivity;
import water.maken.emozioni.SplashActivity;

/**
 * The start command: the host's part only. It launches the launcher activity, lets the app run
 * until its main screen shows, prints the texts on the screen and writes a PNG of it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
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
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Fresco fades each picture in over 300 ms from its view's first draw, and the host draws
        // no frames by itself: a first draw starts the fades, the clock runs past them, and the
        // second draw is the one kept.
        root.draw(new Canvas(bitmap));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** The texts of the views that lie on the screen (not those of the pages beside it). */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
