/*
 * Shows a progress dialog with a title id and a message passed as text. newInstance stores both in
 * the arguments, and buildDialog inflates the progress layout and puts the message into its
 * actionText view.
 */
package com.milerel.logbook.activity.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.milerel.logbook.R;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(int title, CharSequence message) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putCharSequence("message", message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        final int title = getArguments().getInt("title");
        final CharSequence message = getArguments().getCharSequence("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = View.inflate(getActivity(), R.layout.fragment_progress_dialog, null);
        builder.setView(view);
        builder.setTitle(title);
        // If the layout has no actionText view, the dialog shows only its title and layout.
        TextView messageView = (TextView) view.findViewById(R.id.actionText);
        if (messageView != null) {
            messageView.setText(message);
        }
        final AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, and it has no buttons. The builder keeps its
        // default cancelable setting, so the back key can still cancel it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
