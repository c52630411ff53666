/*
 * Opens EmozioniInApneaActivity at once and finishes without showing a layout, so it never stays
 * in the back stack.
 */
package water.maken.emozioni;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, EmozioniInApneaActivity.class));
        finish();
    }

}
