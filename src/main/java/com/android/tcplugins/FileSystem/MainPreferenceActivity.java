/*
 * Shows the plugin's settings screen from an XML preference resource and reports changes back to
 * the caller through the activity result. onCreate applies the theme, loads the preferences,
 * writes the current choice of each of four document-type lists into its summary and attaches
 * change listeners, then ties the file-type text field to the conversion checkbox. Clicks on three
 * info entries open read-only dialogs built from raw resources or package data. finishWithResult
 * combines the changed and reloadRequired fields into the result flags.
 */
package com.android.tcplugins.FileSystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.dravero.tcplugins.drive.R;

import java.io.InputStream;

public class MainPreferenceActivity
	extends
		android.preference.PreferenceActivity
{
	/**
	 * Bit 1 of the result code; finishWithResult adds bit 2 when a reload is required.
	 */
	public static final int FLAG_CHANGED = 1; // something changed
	boolean changed = false;
	boolean reloadRequired = false;

	/**
	 * Reads the raw licenses resource in chunks of up to 1024 bytes, decoding each chunk and
	 * appending it; if a read throws, the text keeps whatever was read so far, possibly empty, and
	 * the dialog is still shown.
	 */
	private void showLicenses()
	{
		DialogInterface.OnClickListener positiveListener = new ApacheLicenseListener(this);
		DialogInterface.OnClickListener closeListener = new NoOpDialogClickListener(this);
		InputStream is = getResources().openRawResource(R.raw.licenses);
		byte[] b = new byte[1024];
		String text = "";
		int n;
		try
		{
			while ((n = is.read(b)) > 0)
			{
				text = text + Utilities.bytesToString(b, 0, n, "UTF-8");
			}
			is.close();
		}
		catch (Exception e)
		{
		}
		Dialog infoPage = new AlertDialog.Builder(this).setTitle(getString(R.string.licenses_title)).setMessage(text)
				.setPositiveButton("Apache License 2.0", positiveListener).setNegativeButton(getString(R.string.dialog_close), closeListener).show();
		// The message view lookup or cast may fail, in which case the dialog keeps its default
		// text size.
		try
		{
			((TextView)infoPage.findViewById(android.R.id.message)).setTextSize(14);
		}
		catch (Throwable e)
		{}
	}

	/**
	 * Builds the same kind of dialog as showLicenses from the privacy policy resource, with a
	 * positive button handled by the terms-of-service listener.
	 */
	private void showPrivacyPolicy()
	{
		DialogInterface.OnClickListener positiveListener = new TermsOfServiceListener(this);
		DialogInterface.OnClickListener closeListener = new NoOpDialogClickListener(this);
		InputStream is = getResources().openRawResource(R.raw.privacy_policy);
		byte[] b = new byte[1024];
		String text = "";
		int n;
		try
		{
			while ((n = is.read(b)) > 0)
			{
				text = text + Utilities.bytesToString(b, 0, n, "UTF-8");
			}
			is.close();
		}
		catch (Exception e)
		{
		}
		Dialog infoPage = new AlertDialog.Builder(this).setTitle("Privacy Policy").setMessage(text)
				.setPositiveButton("Google Drive Terms of Service", positiveListener).setNegativeButton(getString(R.string.dialog_close), closeListener)
				.show();
		try
		{
			((TextView)infoPage.findViewById(android.R.id.message)).setTextSize(14);
		}
		catch (Throwable e)
		{}
	}

	private void showVersionInfo()
	{
		DialogInterface.OnClickListener closeListener = new NoOpDialogClickListener(this);
		// Stays empty if the package lookup throws, so the label is then shown with nothing after
		// it.
		String versionName = "";
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			versionName = info.versionName;
		}
		catch (Exception e)
		{
		}
		// The shared title and label strings contain "LAN", which is replaced so this plugin shows
		// "Drive".
		String title = getString(R.string.about_title).replace("LAN", "Drive");
		String versionLabel = getString(R.string.version_label).replace("LAN", "Drive");

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(
						versionLabel
								+ " "
								+ versionName
								+ "\nCopyright \u00a9\n2011-2022 J. Doe,\nDoe Tools Ltd\nhttp://www.doe.example")
				.setNegativeButton(getString(R.string.dialog_close), closeListener).show();
	}

	/**
	 * Sets the result only; it does not finish the activity. For example, changed and
	 * reloadRequired both true give 1 | 2 = 3, only reloadRequired gives 2, and neither gives 0.
	 */
	protected void finishWithResult()
	{
		// tell Total Commander which settings changed
		Intent resultIntent = new Intent();
		int flags = changed ? FLAG_CHANGED : 0;
		setResult(reloadRequired ? flags | 2 : flags, resultIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		PluginService.getInstance().applyTheme(this);
		super.onCreate(savedInstanceState);
		// Default result 0, so leaving without finishWithResult reports that nothing changed.
		setResult(0);
		addPreferencesFromResource(R.xml.preferences);
		// Each list shows its stored choice as its summary. findIndexOfValue returns -1 when the
		// stored value is not among the list's values, and the summary from the XML is kept. The
		// same pattern repeats for the next three lists.
		ListPreference wordProcessing = (ListPreference)findPreference("wordProcessing");
		{
			if (wordProcessing != null)
			{
				int index = wordProcessing.findIndexOfValue(wordProcessing.getValue());
				if (index >= 0)
					wordProcessing.setSummary(wordProcessing.getEntries()[index]);
				Preference.OnPreferenceChangeListener listener = new WordProcessingChangeListener(this);
				wordProcessing.setOnPreferenceChangeListener(listener);
			}
		}
		ListPreference spreadsheet = (ListPreference)findPreference("spreadsheet");
		{
			if (spreadsheet != null)
			{
				int index = spreadsheet.findIndexOfValue(spreadsheet.getValue());
				if (index >= 0)
					spreadsheet.setSummary(spreadsheet.getEntries()[index]);
				Preference.OnPreferenceChangeListener listener = new SpreadsheetChangeListener(this);
				spreadsheet.setOnPreferenceChangeListener(listener);
			}
		}
		ListPreference presentation = (ListPreference)findPreference("presentation");
		{
			if (presentation != null)
			{
				int index = presentation.findIndexOfValue(presentation.getValue());
				if (index >= 0)
					presentation.setSummary(presentation.getEntries()[index]);
				Preference.OnPreferenceChangeListener listener = new PresentationChangeListener(this);
				presentation.setOnPreferenceChangeListener(listener);
			}
		}
		ListPreference drawings = (ListPreference)findPreference("drawing");
		{
			if (drawings != null)
			{
				int index = drawings.findIndexOfValue(drawings.getValue());
				if (index >= 0)
					drawings.setSummary(drawings.getEntries()[index]);
				Preference.OnPreferenceChangeListener listener = new DrawingChangeListener(this);
				drawings.setOnPreferenceChangeListener(listener);
			}
		}
		final CheckBoxPreference convertFiles = (CheckBoxPreference)findPreference("convert");
		EditTextPreference convertTypes = (EditTextPreference)findPreference("convertTypes");
		if (drawings != null)
		{
			// With conversion unchecked, the file-type field starts out disabled.
			if (!convertFiles.isChecked())
				convertTypes.setEnabled(false);
			Preference.OnPreferenceChangeListener listener = new ConvertTypesToggleListener(this);
			convertFiles.setOnPreferenceChangeListener(listener);
		}
		if (convertTypes != null)
		{
			// show the current file types as summary
			convertTypes.setSummary(convertTypes.getText());
			Preference.OnPreferenceChangeListener listener = new SummaryUpdateListener(this);
			convertTypes.setOnPreferenceChangeListener(listener);
		}
	}

	/**
	 * Compares the clicked entry by identity with the preferences found for the keys version_info,
	 * privacy and licenses; any other entry only gets the default handling.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Called when the user clicks on a preference entry
		if (preference == findPreference("version_info"))
			showVersionInfo();
		else if (preference == findPreference("privacy"))
			showPrivacyPolicy();
		else if (preference == findPreference("licenses"))
			showLicenses();
		// The default handling still runs for every click, including the three entries above.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
