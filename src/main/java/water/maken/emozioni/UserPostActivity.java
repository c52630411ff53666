/*
 * Hosts a UserFragment that lists every post of one user and puts that user's name in the toolbar
 * title. It reads "idUser" and "userName" from the launching intent's extras, so it has to be
 * started with both; ViewUserActivity starts it that way.
 */
package water.maken.emozioni;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import water.maken.enums.PostType;
import water.maken.fragments.SectionFragment;
import water.maken.fragments.UserFragment;
import water.maken.tools.StringUtils;

public class UserPostActivity extends AppCompatActivity {

    private String userName;
    private int idUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_post);

        Bundle extras = getIntent().getExtras();
        idUser = extras.getInt("idUser");
        userName = extras.getString("userName");
        SectionFragment sectionFragment = new UserFragment();
        Bundle data = new Bundle();
        // The fragment gets its section type and user id through its arguments bundle before it is
        // attached.
        data.putInt("section_type", PostType.TUTTI.getValue());
        data.putInt("userId", idUser);
        sectionFragment.setArguments(data);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is added to the main_layout container under the tag "user_fragment".
        fragmentTransaction.add(findViewById(R.id.main_layout).getId(),
                sectionFragment, "user_fragment").commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The name is wrapped in an HTML font tag so that StringUtils.fromHtml colours it with the
        // action_bar_title_color string.
        String colored_name = String.format("<font color=%s>%s</font>",
                getString(R.string.action_bar_title_color), userName);
        setTitle(StringUtils.fromHtml(colored_name));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow just finishes, which returns to the previous activity on the back
            // stack.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
