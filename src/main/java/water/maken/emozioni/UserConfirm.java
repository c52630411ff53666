/*
 * Confirms a new account using the user id and confirm code from the launching intent, posting
 * them with the token as soon as the screen is created. The background callback stores the
 * returned user in shared settings. On the main thread, a confirmed reply clears the temporary
 * confirmation code and shows a dialog that greets the user and opens EmozioniInApneaActivity. A
 * failed first attempt shows a retry button that repeats the request, and an unconfirmed reply
 * shows an error dialog that also leads to the main screen.
 */
package water.maken.emozioni;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;
import water.maken.widget_ext.YesNoDialog;

public class UserConfirm extends AppCompatActivity {
	private String id_user;
	private String confermation_code;
	private User user_loaded;
	private LoadingView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_confirm);
		Bundle bundle = getIntent().getExtras();
		// Unlike the reset screen, the id here is read as a string extra.
		id_user = bundle.getString("id_user");
		confermation_code = bundle.getString("confirm_code");
		loadingView = new LoadingView(this, getString(R.string.convalidation_user));
		loadingView.setOnRetryClickListner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry resends the same request, and requestConfirm shows the loading state again
				// first.
				requestConfirm();
				
			}
		});
		requestConfirm();
	}
	
	private void requestConfirm(){
		loadingView.ShowLoading();
		RestRequest request = RestController.getRestRequest("confirm_user");
		request.addValue("id_user", String.valueOf(id_user));
		request.addValue("confirm_code", String.valueOf(confermation_code));
		request.addValue("token", Token.getToken());
		final UserConfirm context = this;
		RestController.executePostRequestWithParams(request, new IRestRequestListener() {

			@Override
			public void onInBackgound(JSONObject rdata) {
				// Builds and stores a user from every reply that reaches this callback, confirmed
				// or not; user_loaded supplies the username for the success dialog.
				user_loaded = new User(rdata);
				user_loaded.StoreUserInSharedSettings();
			}

			@Override
			public void onPostExecute(JSONObject rdata, boolean firtKODetected) {
				if (firtKODetected) {
					loadingView.ShowRetry(getString(R.string.retry_button_text));
					return;
				}
				try {
					// A missing confirmed key throws JSONException, which is only printed, so no
					// dialog appears and the loading view stays as it is.
					if (rdata.getBoolean("confirmed")){
						User.setTempConfermationCode(null);
						YesNoDialog.buildDialogOnlyYes(
								context,
								getString(R.string.confirmed),
								String.format(getString(R.string.confirmed_done), user_loaded.getUsername()),
								getString(R.string.go),
								android.R.drawable.ic_dialog_info,
								new YesNoDialog.onDismissDialog() {

									@Override
									public void onYes(DialogInterface dialog) {
										Intent i = new Intent (context, EmozioniInApneaActivity.class);
										context.startActivity(i);
										context.finish();
										dialog.dismiss();
									}
								}).show();
					} else {
						if (rdata.has("error")){
							ShowError(rdata.getString("error"));
						} else {
							// Fallback message, in Italian, used when an unconfirmed reply carries
							// no error text.
							ShowError("Rete non disponibile");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
	}
	
	private void ShowError(String errorMesage){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirmed_fail_title));
		// The server error is appended after an HTML line break, so any markup in it is rendered.
		builder.setMessage(StringUtils.fromHtml(getString(R.string.confirmed_fail) + "<br>" + errorMesage));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final UserConfirm context = this;
		// Leaving through the neutral button opens the main screen and finishes this activity, as
		// the success dialog does.
		builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent (context, EmozioniInApneaActivity.class);
				context.startActivity(i);
				context.finish();
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
