/*
 * Asks the user to confirm signing out of a service, showing the account name and a forget option.
 * newInstance stores the service and username in the arguments, and onCreate reads them and takes
 * the target fragment as the LogoutListener. Either button reports the outcome to that listener:
 * confirm passes the checkbox state, and cancel passes false for both values.
 */
package com.torlemex.musicbox.externalServices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class LogoutUserDialog extends DialogFragment {
    private static final String ARG_SERVICE = "service";
    private static final String ARG_USERNAME = "username";

    private LogoutListener listener;
    private String serviceName;
    private String username;

    /**
     * Both values go into the arguments even when null; onCreate requires the arguments, so the
     * dialog must be built through this method.
     */
    public static LogoutUserDialog newInstance(String serviceName, String username) {
        LogoutUserDialog fragment = new LogoutUserDialog();

        Bundle args = new Bundle();
        args.putString(ARG_SERVICE, serviceName );
        args.putString(ARG_USERNAME, username );
        fragment.setArguments(args);

        return fragment;
    }

    public interface LogoutListener {
        void onLogoutConfirmed(boolean confirmed, boolean forget);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is non-null only when the dialog was made by newInstance.
        serviceName = getArguments().getString(ARG_SERVICE);
        username = getArguments().getString(ARG_USERNAME);

        try {
            // The target fragment must implement LogoutListener; any other type is rethrown as a
            // ClassCastException with a clearer message.
            listener = (LogoutUserDialog.LogoutListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated without a parent because the AlertDialog hosts it through
        // setView.
        View view = inflater.inflate(R.layout.logout_user, null);

        TextView tv = (TextView)view.findViewById(R.id.logout_user_name);

        tv.setText(username);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());


        // The title resource is formatted with the service name from the arguments.
        builder.setTitle(getString(R.string.service_logout_user_title, serviceName));
        builder.setView(view);
        builder.setCancelable(false).setPositiveButton(R.string.tidal_user_logout, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The checkbox is read at click time, so its state when the button is pressed is
                // what gets reported.
                CheckBox cb = (CheckBox) view.findViewById(R.id.logout_user_forget);

                boolean forget = cb.isChecked();
                listener.onLogoutConfirmed(true, forget);
            }
        });
        // Declining always reports forget as false, whatever the checkbox shows.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onLogoutConfirmed(false, false);
            }
        });

        return builder.create();
    }
}
