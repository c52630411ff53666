/*
 * Info screen with a toolbar that has an up arrow and a coloured title made of the info label and
 * the app version. It shows two pictures from drawable resources, with their heights tied to the
 * screen's [1] size.
 */
package water.maken.emozioni;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.facebook.drawee.view.SimpleDraweeView;

import water.maken.tools.DeviceTools;
import water.maken.tools.StringUtils;

public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        Toolbar toolBar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The title is the info label followed by " v." and the version, wrapped in a font tag
        // with the colour from resources.
        String title = String.format("<font color=%s>%s v.%s</font>",getString(R.string.action_bar_title_color),getString(R.string.info), DeviceTools.AppVersion(this));
        getSupportActionBar().setTitle(StringUtils.fromHtml(title));

        SimpleDraweeView authorImage = (SimpleDraweeView) findViewById(R.id.author_image);
        // Max and min are both 20% of the screen's [1] size, which fixes the height; 1920 px gives
        // 384 px.
        authorImage.setMaxHeight((int) (DeviceTools.getScreenSizeInPixel()[1] * 0.2));
        authorImage.setMinimumHeight((int) (DeviceTools.getScreenSizeInPixel()[1] * 0.2));
        authorImage.setImageURI("res:///"+R.drawable.andrea);

        SimpleDraweeView criImage = (SimpleDraweeView) findViewById(R.id.cri);
        // Max and min are both 15% of the screen's [1] size, which fixes the height; 1920 px gives
        // 288 px.
        criImage.setMaxHeight((int) (DeviceTools.getScreenSizeInPixel()[1] * 0.15));
        criImage.setMinimumHeight((int)(DeviceTools.getScreenSizeInPixel()[1] * 0.15));
        criImage.setImageURI("res:///"+R.drawable.cri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen instead of navigating up.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
