/*
 * Decides on each launch whether to hand off to the host file manager or to act as a relay. A
 * launch from the app launcher opens the host app's activity on a content URI and finishes. If
 * that start throws, the activity stays open and shows the main layout with a notice and a
 * download button. Any other launch passes an optional "extra" string to the plugin service's
 * notification, shows a short message, waits one second and finishes.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravero.tcplugins.drive.R;

public class LoadingActivity extends Activity
{

	static final String TOTAL_COMMANDER_PACKAGE = "com.dravero.android.TotalCommander";
	static final String TOTAL_COMMANDER_SUFFIX = ".TotalCommander";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String extraPathParameter = null;
		boolean launchedFromDrawer = false;
		if (intent != null)
		{
			extraPathParameter = intent.getStringExtra("extra");
		}
		// Only a launcher-category intent counts as a drawer launch; a null intent or any other
		// start falls through to the relay branch below.
		if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER))
		{
			launchedFromDrawer = true;
			// launched from Drawer => start Total Commander with Drive
			boolean isTotalCommanderInstalled = true;
			if (isTotalCommanderInstalled)
			{
				Intent intent_new = new Intent();
				// The target class name is the package name plus the suffix, so both constants
				// must stay in step.
				intent_new.setClassName(TOTAL_COMMANDER_PACKAGE, TOTAL_COMMANDER_PACKAGE + TOTAL_COMMANDER_SUFFIX);
				intent_new.setData(Uri.parse("content://///drive"));
				try
				{
					startActivity(intent_new);
					finish();
					return;
				}
				catch (Exception e)
				{
					// Any exception from the start is taken to mean the host app is absent, which
					// leads to the fallback screen below.
					isTotalCommanderInstalled = false;
				}
			}
			if (!isTotalCommanderInstalled)
			{
				Button btn;
				try
				{
					setTheme(R.style.plugin_theme);
				}
				catch (Throwable ignored)
				{
				}
				setContentView(R.layout.main);
				setTitle("Drive Plugin for Total Commander");
				TextView tv = findViewById(R.id.message);
				if (tv != null)
					tv.setText("This is an addon for the file mananger \"Total Commander\".\n\nTotal Commander is not installed!");
				btn = findViewById(R.id.button);
				if (btn != null)
				{
					btn.setText("Download Total Commander");
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new DownloadButtonListener(this));
				}
			}
		}
		if (!launchedFromDrawer)
		{
			// not launched from the drawer => pass on the "extra" parameter if set, and quit
			if (extraPathParameter != null)
			{
				// Without an "extra" string the notification is left as it is, and only the
				// message and the delay follow.
				PluginService.getInstance().updateNotification(this, 1, extraPathParameter);
			}
			Utilities.showMessage(this, "Plugin CloudDrive starting...");
			try
			{
				Thread.sleep(1000);
			}
			catch (Throwable e)
			{}
			finish();
			return;
		}
	}

}
