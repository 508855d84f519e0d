/*
 * Asks the user whether to overwrite a named file and sends the answer back by starting the
 * service class named in the extras. onCreate checks the extras, reuses a dialog restored after
 * recreation or builds a new one, and attaches a listener. That listener passes the choice to
 * returnResult, which sends overwrite and do-all as 1 or 0 along with the original key, then
 * finishes.
 */
package com.torlemex.musicbox.FileManager;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.dialogs.YesNoCheckDialog;

public class FileOverwriteDialogActivity extends FragmentActivity {
    private static final String TAG = "FileOverwriteDialog";
    public static final String
            EXTRA_TITLE = "Title",
            EXTRA_SOURCE_CLASS = "SourceClass",
            EXTRA_FILENAME = "Filename",
            EXTRA_OVERWRITE = "Overwrite",
            EXTRA_DO_ALL = "DoAll",
            EXTRA_FILE_MANAGER_KEY = "FileManagerKey";
    private String sourceClass;


    private void returnResult(boolean overwrite, boolean doAll, String fileManagerKey) {
        Log.v(TAG, "returnResult " + overwrite + ", " + doAll);

        // ComponentName with a context takes that context's package, so sourceClass must name a
        // service in this app.
        ComponentName comp = new ComponentName(getApplicationContext(), sourceClass);
        Intent service = new Intent();
        service.setComponent(comp);

        // Sent as ints, 1 or 0, rather than booleans, so the receiver must read them with
        // getIntExtra.
        service.putExtra(EXTRA_OVERWRITE, overwrite ? 1 : 0);
        service.putExtra(EXTRA_DO_ALL, doAll ? 1 : 0);
        service.putExtra(EXTRA_FILE_MANAGER_KEY, fileManagerKey);

        service.setAction("ActionOverwriteDialog");

        startService(service);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e(TAG, "getExtras is null");
            finish();
            return;
        }

        String title = null;
        sourceClass = extras.getString(EXTRA_SOURCE_CLASS);
        String fileName = extras.getString(EXTRA_FILENAME);
        if(sourceClass == null || fileName == null) {
            Log.e(TAG, "extras are null: className " + sourceClass + ", filename " + fileName);
            finish();
            return;
        }

        YesNoCheckDialog dialog = YesNoCheckDialog.newInstance();
        Bundle args = new Bundle();
        title = getResources().getString(R.string.dialog_overwrite) + " " + fileName + "?";
        args.putString("dlgTitle", title);
        dialog.setArguments(args);
        // After recreation the existing dialog fragment is reused, and the listener below is set
        // on whichever instance is kept, so a restored dialog still reaches this activity.
        YesNoCheckDialog restored = (YesNoCheckDialog) getSupportFragmentManager().findFragmentByTag("YesNoCheckDialog");
        if (restored != null) {
            dialog = restored;
        }

        dialog.setListener(new YesNoCheckDialog.YesNoCheckListener() {
            @Override
            public void onChoice(boolean res, boolean check, String key) {
                // The key passed to onChoice is not used; the key from this activity's extras is
                // sent back.
                returnResult(res, check, extras.getString(EXTRA_FILE_MANAGER_KEY));
            }
        });

        // Showing only a new dialog avoids adding a second copy over a restored one.
        if (restored == null) {
            dialog.show(getSupportFragmentManager(), "YesNoCheckDialog");
        }
    }
}
