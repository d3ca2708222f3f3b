/*
 * Shows a text-entry dialog and reports the result to its host activity, which must implement
 * EditDialogListener. newInstance stores the title, hint, initial content and outside-touch flag
 * in the arguments, always with the edit flag on and the common OK/Cancel labels. onAttach keeps
 * the host as the listener, and buildDialog inflates the edit layout and wires both buttons to
 * that listener. Dismissal is also passed to the host when it implements
 * DialogInterface.OnDismissListener.
 */
package com.milerel.logbook.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.milerel.logbook.R;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

public class EditDialogFragment extends DialogFragment {

    /**
     * Set in onAttach, which runs before onCreateDialog, so the button handlers can use it
     * directly.
     */
    private EditDialogListener listener;
    /**
     * Kept as a field so the OK handler reads the text present at click time, not the text present
     * at build time.
     */
    private EditText editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                // A host that does not implement EditDialogListener fails here with a
                // ClassCastException naming the host, not later at the first click.
                listener = (EditDialogListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement EditDialogListener");
            }
        } else {
            dismiss();
        }
    }

    public static EditDialogFragment newInstance(int title, int hint, String content, boolean canceledOnTouchOutside) {
        EditDialogFragment f = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("hint", hint);
        args.putBoolean("edit", true);
        args.putBoolean("cancel_outside", canceledOnTouchOutside);
        args.putInt("negative", R.string.common_cancel);
        args.putInt("positive", R.string.common_ok);
        // Content passes through AppUtils.nullToEmpty before it is stored, and buildDialog puts it
        // into the edit field as the initial text.
        args.putString("content", AppUtils.nullToEmpty(content));
        f.setArguments(args);
        return f;
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        final int title = getArguments().getInt("title");
        final int hint = getArguments().getInt("hint", 0);
        final int okText = getArguments().getInt("positive", 0);
        final int cancelText = getArguments().getInt("negative", 0);
        final boolean edit = getArguments().getBoolean("edit", false);
        final boolean canceledOnTouchOutside = getArguments().getBoolean("cancel_outside", false);
        final String content = getArguments().getString("content");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = View.inflate(getActivity(), R.layout.fragment_edit_dialog, null);
        builder.setView(view);
        builder.setTitle(title);
        // Returns null if the layout lacks this id; then no text is set and OK reports an empty
        // string.
        editText = (EditText) view.findViewById(R.id.editTextTripDescription);

        if (editText != null) {
            editText.setText(content);
            if (edit) {
                if (hint != 0) {
                    editText.setHint(hint);
                }

                if (!AppUtils.isNullOrEmpty(content)) {
                    // Puts the cursor after the prefilled text, for example after all 6 characters
                    // of "Work 1", so typing adds to the end.
                    editText.setSelection(content.length());
                }
            } else {
                // Read-only mode: with no key listener and no touch focus, the text is shown but
                // cannot be typed into. The shown factory always sets edit to true.
                editText.setKeyListener(null);
                editText.setFocusableInTouchMode(false);
            }
        }

        // First button will be always Ok button
        if (okText != 0) {
            builder.setPositiveButton(getText(okText), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int id) {
                    // Trims before reporting, so "  Home  " arrives as "Home".
                    listener.onEditConfirmed(editText == null ? "" : editText.getText().toString().trim());
                }
            });
        }

        // Second button will be always Cancel button
        if (cancelText != 0) {
            builder.setNegativeButton(getText(cancelText), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int id) {
                    // The listener is told before the dialog is cancelled.
                    listener.onEditCancelled();
                    d.cancel();
                }
            });
        }
        final AppCompatDialog dialog = builder.create();

        try {
            // A failure here is only logged, and the dialog is still returned.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Passing the event on lets a host react to every close: OK, Cancel, back, and outside
        // touch when that is allowed.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }

    public interface EditDialogListener {
        public void onEditConfirmed(String text);
        public void onEditCancelled();
    }
}
