/*
 * Runs a small permission-request screen, but only when it is started with the action
 * "dravero.RequestPermission". It shows a lone Cancel button and asks for one group of
 * permissions. When PluginService.refCount is 1, that is notification permission on API 33 and
 * later, or storage permissions before that. Otherwise it asks for account permissions. The
 * outcome goes into the shared Utilities.permissionResult: 1 for granted, -1 for denied or left. A
 * value of 0 that is still in place at onStop is turned into -1.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public class PermissionRequestActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // -- check whether this activity was started correctly --
        Intent intent = getIntent();
        // Any other launch closes immediately, without setting a result or requesting anything.
        if ((intent == null) || (intent.getAction() == null) || !intent.getAction().equals("dravero.RequestPermission")) {
            finish();
            return;
        }

        // -- set default result --

        setResult(RESULT_CANCELED);

        // -- dynamically build the user interface --

        setTitle("Drive");

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        Button button = new Button(this);
        button.setText("Cancel");
        layout.addView(button, layoutParams);

        setContentView(layout);

        // The listener is handed this activity so the button can close it.
        button.setOnClickListener(new PermissionCloseListener(this));

        // -- request the necessary permissions --

        if (PluginService.refCount == 1) {
            if (Utilities.getApiLevel() >= 33)
                AndroidMFunctions.requestNotificationPermission(this);
            else
                AndroidMFunctions.requestStoragePermissions(this, 1);
        }
        else
            AndroidMFunctions.requestAccountPermissions(this, 1);

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onStop() {
        // Leaving the screen before any answer arrived is recorded as a refusal, but a result
        // already set is kept.
        if (Utilities.permissionResult == 0)
            Utilities.permissionResult = -1;
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            try {
                // Only the first permission's grant decides the result. An empty array throws, is
                // caught, and leaves the value unchanged.
                Utilities.permissionResult = (grantResults[0] == PackageManager.PERMISSION_GRANTED) ? 1 : -1;
            }
            catch (Throwable tr) {}
        }
        // Closes the screen after any permission reply, whatever the request code.
        finish();
    }

}
