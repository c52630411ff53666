/*
 * Help screen that explains how to insert a post. The app name is filled into the HTML text and
 * its links are made tappable; a button opens registration.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class HowToInsertPostActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howtoinserpost);
        setTitle(getString(R.string.insert_post_it));
        TextView tv = (TextView)findViewById(R.id.tv_text);
        // Without LinkMovementMethod, links in the HTML text would not react to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(Html.fromHtml(String.format(getString(R.string.how_to_insert_post_it),getString(R.string.app_name))));
    }

    public void doRegister(View v){
        startActivity(new Intent(this,RegisterActivity.class));
    }
}
