/*
 * Switches between a login form and the stored user's profile inside one screen. showUi picks
 * which half to show from the user saved in shared settings and runs on every resume, after a
 * login, after the profile picture download and after logout, so the screen follows the stored
 * state rather than a field. doLogin checks the fields and starts LoginUserTask, which answers
 * through LoginUser; that callback stores the user, starts the picture download, and either leaves
 * for the post named in the extras or shows the profile.
 */
package water.maken.emozioni;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import net_utils.maken.com.netutils.interfaces.IRestImageDownload;

import water.maken.intefaces.IUserLogin;
import water.maken.model.User;
import water.maken.task.LoginUserTask;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;

/**
 * Login form for a visitor (with registration, forgotten password and confirmation e-mail), and
 * profile hub for the stored user (edit profile, confirmation e-mail, logout). The optional extras
 * "id_post" and "comment" lead back to that post, or to its comments with the pending text, after
 * the login.
 */
public class LoginActivity extends AppCompatActivity implements IUserLogin {

    /**
     * After showUi has run, exactly one of these two layouts is visible.
     */
    private View layoutLogin;
    private View layoutProfile;
    private EditText etUsername;
    private EditText etPassword;
    private TextView tvError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        layoutLogin = findViewById(R.id.layout_login);
        layoutProfile = findViewById(R.id.layout_profile);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        tvError = (TextView) findViewById(R.id.tv_error);
        // Set only here, not in showUi, so text typed in the field survives a resume.
        etUsername.setText(User.getUsernameStored());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login, logout or deletion done in another screen shows up here.
        showUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the form when no user is stored, otherwise the profile of the stored user.
     */
    private void showUi() {
        // Read fresh on every call; null means no stored user and selects the form.
        User u = User.LoadUserInSharedSettings();
        layoutLogin.setVisibility(u == null ? View.VISIBLE : View.GONE);
        layoutProfile.setVisibility(u == null ? View.GONE : View.VISIBLE);
        String title = u == null ? getString(R.string.login) : u.getUsername();
        getSupportActionBar().setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>",
                getString(R.string.action_bar_title_color), title)));
        if (u == null)
            return;

        ((TextView) findViewById(R.id.tv_profile_username)).setText(u.getUsername());
        ((TextView) findViewById(R.id.tv_profile_email)).setText(u.getUserEmail());
        findViewById(R.id.layout_not_confirmed).setVisibility(u.isEnabled() ? View.GONE : View.VISIBLE);
        // Until the picture is on disk the default avatar is shown.
        Uri image = u.getProfileImageUri();
        ((SimpleDraweeView) findViewById(R.id.profile_image)).setImageURI(image != null ? image : Uri.parse("res:///" + R.drawable.default_user));
    }

    private void showError(String msg) {
        tvError.setText(StringUtils.fromHtml(msg));
        tvError.setVisibility(View.VISIBLE);
    }

    public void doLogin(View v) {
        Tools.closeKeyboard(this);
        tvError.setVisibility(View.GONE);
        String username = etUsername.getText().toString().trim();
        // Trimmed as RegisterActivity trims it before registering.
        String password = etPassword.getText().toString().trim();

        // Only the first failing check is shown, username before password.
        if (username.length() == 0) {
            showError(getString(R.string.error_username));
            return;
        }
        if (password.length() == 0) {
            showError(getString(R.string.error_password));
            return;
        }
        // This activity is both the context and the IUserLogin that receives LoginUser.
        new LoginUserTask(this, username, password, this).execute();
    }

    @Override
    public void LoginUser(boolean result, String msg, User u, boolean cancelUserFromDB) {
        // Runs before the result is checked, so a failed login can still clear the stored user.
        if (cancelUserFromDB)
            User.LogoutFromSharedSetting();
        if (!result) {
            showError(msg);
            return;
        }
        // Stored before the picture download starts, so the showUi in its callback finds the user.
        u.StoreUserInSharedSettings();
        u.SaveUserImageOnDisk(new IRestImageDownload() {
            @Override
            public void onDownload(boolean success, String filePath) {
                // The download may finish after the screen started closing, e.g. after the
                // redirect below, and then showUi is skipped. success is not checked, so the
                // profile is refreshed either way.
                if (!isFinishing())
                    showUi();
            }
        });
        // The password does not stay in the field after a successful login.
        etPassword.setText("");

        // Back to the post the user came from: its comments when a comment is pending.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("id_post")) {
            String comment = extras.getString("comment");
            // An empty comment counts as none and leads to the post itself.
            boolean toComments = comment != null && comment.length() > 0;
            Intent intent = new Intent(this, toComments ? CommentsActivity.class : ViewPostActivity.class);
            // Read with getInt, so the caller must have put id_post as an int.
            intent.putExtra("id_post", extras.getInt("id_post"));
            if (toComments)
                intent.putExtra("comment", comment);
            startActivity(intent);
            finish();
            return;
        }
        Toast.makeText(this, String.format(getString(R.string.login_welcome), u.getUsername()), Toast.LENGTH_SHORT).show();
        showUi();
    }

    public void Register(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void ForgetPassword(View v) {
        new DialogForgetPassword(this).show();
    }

    public void ResendConfirmCode(View v) {
        new DialogResendConfirmCode(this).show();
    }

    public void EditProfile(View v) {
        startActivity(new Intent(this, EditUserActivity.class));
    }

    public void Logout(View v) {
        // Only the stored user is cleared; the username field keeps its text and the form comes
        // back through showUi.
        User.LogoutFromSharedSetting();
        Toast.makeText(this, R.string.login_logout_done, Toast.LENGTH_SHORT).show();
        showUi();
    }
}
