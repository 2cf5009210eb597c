/*
 * Lets the user pick an account of type "com.google" through the system account chooser, behind a
 * screen with a Cancel button. The outcome goes into the shared Utilities.accountAddResult: 1 when
 * the chooser returns data, and -1 when it returns none or the activity stops while the value is
 * still 0. onCreate handles only the "dravero.AddAccount" action and finishes at once for any
 * other intent. A caller is expected to reset the value to 0 before starting it.
 */
package com.android.tcplugins.FileSystem;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Class to handle displaying a screen to allow choosing a Google account.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AccountAddActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onCreate passes when it starts the chooser.
        if (requestCode == 1) {
            // Only the presence of data counts, so resultCode is ignored, and a null intent is
            // taken as failure.
            if (data != null) {
                Utilities.accountAddResult = 1;
            } else {
                Utilities.accountAddResult = -1;
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals("dravero.AddAccount")) {
            // The reply stays RESULT_CANCELED because nothing here calls setResult again.
            setResult(RESULT_CANCELED);
            setTitle("Drive");
            LinearLayout containerLayout = new LinearLayout(this);
            containerLayout.setGravity(Gravity.CENTER);
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            Button button = new Button(this);
            button.setText("Cancel");
            containerLayout.addView(button, params);
            setContentView(containerLayout);
            button.setOnClickListener(new AccountAddCloseListener(this));

            String[] accountTypes = {"com.google"};
            try {

                Intent accountPickerIntent = AccountManager.newChooseAccountIntent(null, null,
                    accountTypes, null, null, null, null);
                startActivityForResult(accountPickerIntent, 1);
            }
            catch (Throwable e) {
                // Any failure, such as no chooser being available, closes the screen without
                // setting accountAddResult here.
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // A value of 0 still means pending, so leaving the screen marks it as -1, though a later
        // onActivityResult overwrites it.
        if (Utilities.accountAddResult == 0) Utilities.accountAddResult = -1;
        super.onStop();

    }
}
