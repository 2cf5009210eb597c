package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dravero.tcplugins.drive.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Random;

/**
 * Drives the Google sign-in flow and stores the resulting token in PluginService.authToken,
 * where an empty string means the login gave no token.
 */
public class LoginActivity extends Activity
{
	/**
	 * Random base in 1..1,000,000,000, so REQUEST_AUTH_TOKEN at most 1,000,000,001 still fits in
	 * an int.
	 */
	static final int REQUEST_SIGN_IN = new Random().nextInt(1000_000_000) + 1; // generate a random code for registering
																				// a callback when accessing the SignIn
																				// activity
	static final int REQUEST_AUTH_TOKEN = REQUEST_SIGN_IN + 1; // second activity for retrieving the authToken code
																// required by TC
	PluginService pluginService = null; // will point to the global singleton instance of the plugin
	Dialog errorDialog = null;
	int loginState = 0;

	GoogleSignInClient signInClient;

	@Override
	public void onStart()
	{
		super.onStart();

		loginState = 0;
		
		if (pluginService == null)
			pluginService = PluginService.getInstance();
		if (pluginService == null)
			return;

		// The initialized flag keeps a second instance from starting another login while one is
		// running; onActivityResult clears it again.
		if (pluginService.initialized) // second instance? just quit
		{
		}
		else
		{
			// start login process
			pluginService.initialized = true;
			if (pluginService.playServicesError != 0)
			{
				Log.d("TC:Drive", "Showing error for code " + pluginService.playServicesError);
				// A nonzero playServicesError is passed as the Play Services error code, so its
				// dialog is shown instead of a sign-in attempt.
				errorDialog = GooglePlayServicesUtil.getErrorDialog(pluginService.playServicesError, this, 1, new ErrorDialogCancelListener(this));
				errorDialog.setOnDismissListener(new ErrorDialogDismissListener(this));
				errorDialog.show();
			}
			else
			{
				// try it 'blind'
				new Handler().postDelayed(new LoginStarter(this), 1000);
			}
		}
	}

	public void clearErrorAndFinish()
	{
		if (pluginService != null)
			pluginService.playServicesError = 0;
		finish();
	}

	public void retryLogin()
	{
		if (pluginService != null && pluginService.consentIntent != null)
		{
			Log.d("TC:Drive", "Starting login activity");
			// Needs the plugin service and its consentIntent; without them nothing is retried.
			PluginService.mainHandler.postDelayed(new LoginRetryStarter(this), 1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (pluginService == null)
			pluginService = PluginService.getInstance();
		// Cleared before any result is handled, so a later onStart can begin a new login.
		pluginService.initialized = false;

		if (requestCode == REQUEST_AUTH_TOKEN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String authToken = data.getStringExtra("authtoken");
                pluginService.authToken = authToken;
            }
            // Both a cancelled token request and a null token extra end up as "" rather than null.
            if (pluginService.authToken == null)
                pluginService.authToken = "";
            clearErrorAndFinish();
        }
		else if (requestCode == REQUEST_SIGN_IN)
		{
			//data contains the result of the sign-in
			if (GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful()) //the login was successful, we can retrieve the authToken from background
            {
                // Fetching the token runs on its own thread because this callback arrives on the
                // main thread.
                new Thread(new AuthTokenFetcher(this)).start();
            }
            else
            {
            	if (pluginService.consentIntent != null)
                {
                    retryLogin();
                }
                else
                {
                    pluginService.authToken = "";
                    clearErrorAndFinish();
                }
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The first Back press after onStart goes to a retry and sets loginState to -1; only a
		// second press closes the activity.
		if (loginState == 0)
		{
			loginState = -1;
			retryLogin();
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			pluginService = PluginService.getInstance();
			if (pluginService != null)
				pluginService.applyTheme(this);
		}
		catch (Throwable e)
		{}
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Only the "doe.Login" action is accepted; any other launch closes right away without a
		// layout.
		if (intent == null || intent.getAction() == null || !intent.getAction().equals("doe.Login"))
		{
			finish();
			return;
		}
		setContentView(R.layout.main);
		setTitle("Google Drive Login");
		loginState = 0;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Makes sure authToken is never left null once the activity stops, so whoever waits for
		// the login always gets a value.
		if (pluginService != null && pluginService.authToken == null)
			pluginService.authToken = "";
	}
}
