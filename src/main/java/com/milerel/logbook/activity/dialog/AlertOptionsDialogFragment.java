/*
 * Builds an AlertDialog from arguments written by a set of static factories, so the same
 * configuration is available whenever the fragment builds its dialog. Each factory writes a subset
 * of keys ("title", "message", "positive", "negative", "items" and the checkbox keys). buildDialog
 * reads them back with 0 or false defaults and adds only the parts whose value is set. Clicks are
 * not handled here but passed to the host activity: list items go to it as a
 * DialogInterface.OnClickListener, and the buttons call its DialogButtonListener methods. The
 * optional checkbox writes its state straight into UiSettings on every toggle.
 */
package com.milerel.logbook.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.util.Logger;

import java.util.Arrays;
import java.util.List;

public class AlertOptionsDialogFragment extends DialogFragment {

    /**
     * Title and items only. With no "positive" or "negative" key the dialog has no buttons, so the
     * user either taps an item or dismisses the dialog.
     */
    public static AlertOptionsDialogFragment newInstance(int title, CharSequence[] opt) {
        AlertOptionsDialogFragment f = new AlertOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putCharSequenceArray("items", opt);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the item labels from a string-array resource id through the given Context. The
     * String[] is converted to CharSequence[] because the arguments Bundle stores the items as a
     * CharSequence array.
     */
    public static AlertOptionsDialogFragment newInstance(Context ctx, int title, int opt) {
        AlertOptionsDialogFragment f = new AlertOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        List<String> asList = Arrays.asList(ctx.getResources().getStringArray(opt));
        CharSequence[] list = asList.toArray(new CharSequence[asList.size()]);
        args.putCharSequenceArray("items", list);
        f.setArguments(args);
        return f;
    }

    /**
     * Adds only a negative button. Its text id goes under "negative", which buildDialog wires to
     * onNegativeClick on the host.
     */
    public static AlertOptionsDialogFragment newInstance(int title, CharSequence[] opt, int cancelBtnText) {
        AlertOptionsDialogFragment f = new AlertOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("negative", cancelBtnText);
        args.putCharSequenceArray("items", opt);
        f.setArguments(args);
        return f;
    }

    /**
     * Both button text ids are stored, so the dialog gets a negative button wired to
     * onNegativeClick and a positive one wired to onPositiveClick.
     */
    public static AlertOptionsDialogFragment newInstance(int title, CharSequence[] opt, int okBtnText, int cancelBtnText) {
        AlertOptionsDialogFragment f = new AlertOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("negative", cancelBtnText);
        args.putInt("positive", okBtnText);
        args.putCharSequenceArray("items", opt);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the two-button form plus a message string id, which buildDialog sets only when the
     * id is greater than 0.
     */
    public static AlertOptionsDialogFragment newInstance(int title, int message, CharSequence[] opt, int okBtnText, int cancelBtnText) {
        AlertOptionsDialogFragment f = new AlertOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("negative", cancelBtnText);
        args.putInt("positive", okBtnText);
        args.putCharSequenceArray("items", opt);
        f.setArguments(args);
        return f;
    }

    /**
     * The only factory that turns the checkbox on. checkboxFunction picks the setting the checkbox
     * writes: 1 for UiSettings.setAutoStart and 2 for UiSettings.setShowHints; any other value
     * only logs a warning when toggled. state is the initial checked value.
     */
    public static AlertOptionsDialogFragment newInstance(int title, int message, CharSequence[] opt,
                                                         int okBtnText, int cancelBtnText, int checkboxTxt, int checkboxFunction, boolean state) {
        AlertOptionsDialogFragment f = new AlertOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("negative", cancelBtnText);
        args.putInt("positive", okBtnText);

        // has_checkbox is the flag buildDialog tests; without it the other checkbox keys are
        // ignored.
        args.putBoolean("has_checkbox", true);
        args.putBoolean("checkbox_value", state);
        args.putInt("checkbox_text", checkboxTxt);
        args.putInt("checkbox_function", checkboxFunction);

        args.putCharSequenceArray("items", opt);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    /**
     * Returns null when no arguments were set or the fragment has no activity. Otherwise it builds
     * a new dialog from the stored keys each time it is called.
     */
    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        final int title = getArguments().getInt("title");
        // A stored 0 and a missing key read the same, so 0 means "absent" for every resource id
        // here.
        final int message = getArguments().getInt("message", 0);
        final int okText = getArguments().getInt("positive", 0);
        final int cancelText = getArguments().getInt("negative", 0);
        final boolean hasCheckbox = getArguments().getBoolean("has_checkbox", false);
        final boolean checkboxState = getArguments().getBoolean("checkbox_value", false);
        final int checkboxTxt = getArguments().getInt("checkbox_text", 0);
        final int checkboxFunction = getArguments().getInt("checkbox_function", 0);
        final CharSequence[] list = getArguments().getCharSequenceArray("items");

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Example: newInstance(title, opt) leaves "message" unset, so message reads 0 and the
            // dialog gets no message. The title is set only for a positive id.
            if (title > 0)
                builder.setTitle(title);
            if (message > 0)
                builder.setMessage(message);

            if (hasCheckbox) {
                // The checkbox layout becomes the dialog's custom view. It must contain a CheckBox
                // with id checkbox, because the result of findViewById is used directly.
                View view = View.inflate(activity, R.layout.fragment_checkbox_dialog, null);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                // The initial state is set before the listener is attached, so restoring it does
                // not write the setting back.
                checkBox.setChecked(checkboxState);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The setting is saved on each toggle, whichever button later closes the
                        // dialog, so cancelling does not undo a change.
                        switch (checkboxFunction) {
                            case 1:
                                UiSettings.setAutoStart(activity.getApplicationContext(), isChecked);
                                break;
                            case 2:
                                UiSettings.setShowHints(activity.getApplicationContext(), isChecked);
                                break;
                            default:
                                Logger.logWarning("Incorrect checkbox function used!");
                                break;
                        }
                    }
                });
                checkBox.setText(getText(checkboxTxt));
                builder.setView(view);
            }

            // Items are added only when the host activity implements
            // DialogInterface.OnClickListener; the host then receives the dialog and the index of
            // the tapped item. Otherwise the list is left out and a warning is logged.
            if (list != null && list.length > 0) {
                FragmentActivity i = getActivity();
                if (i instanceof DialogInterface.OnClickListener) {
                    builder.setItems(list, (DialogInterface.OnClickListener) i);
                } else {
                    Logger.logWarning("Need implement OnClickListener to " + i);
                }
            }

            if (cancelText != 0) {
                builder.setNegativeButton(getText(cancelText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        // The dialog is cancelled before the host is notified. A host that does
                        // not implement DialogButtonListener gets only the logged warning.
                        d.cancel();

                        FragmentActivity i = getActivity();
                        if (i instanceof DialogButtonListener) {
                            ((DialogButtonListener) i).onNegativeClick();
                        } else {
                            Logger.logWarning("Need implement DialogButtonListener to " + i);
                        }
                    }
                });
            }
            if (okText != 0) {
                // This handler does not dismiss the dialog itself; it relies on AlertDialog
                // closing after a button click, then calls onPositiveClick.
                builder.setPositiveButton(getText(okText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        FragmentActivity i = getActivity();
                        if (i instanceof DialogButtonListener) {
                            ((DialogButtonListener) i).onPositiveClick();
                        } else {
                            Logger.logWarning("Need implement DialogButtonListener to " + i);
                        }
                    }
                });
            }

            return builder.create();
        }

        return null;
    }

    /**
     * Implemented by the host activity to receive button clicks. The host is looked up with
     * getActivity() at click time, so the current host is used.
     */
    public interface DialogButtonListener {
        void onPositiveClick();
        void onNegativeClick();
    }
}
