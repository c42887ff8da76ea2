/*
 * Builds an AlertDialog around a single-line EditText that is prefilled with a default name and
 * fully selected. show() wires the OK button to trim and check the name, reporting an empty or
 * invalid name through SaveNameCallback. A valid name is passed on only after the dialog is
 * dismissed.
 */
package app.lorvobex.task;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.lorvobex.callback.SaveNameCallback;
import app.lorvobex.util.MediaUtils;

/**
 * The name dialog. OK keeps it open while the name is empty or holds invalid characters.
 */
public class SaveTask {
    private final AlertDialog dialog;
    private final EditText nameEdit;
    private final SaveNameCallback callback;

    public SaveTask(Context context, SaveNameCallback callback, String defaultName, String title) {
        this.callback = callback;
        nameEdit = new EditText(context);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setText(defaultName);
        nameEdit.selectAll();
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.cancelSave())
                .create();
    }

    public void show() {
        dialog.show();
        // Set after show so a refused name leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Surrounding spaces are dropped before the checks, so "  " counts as empty.
            String name = nameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                callback.onEmptyName();
            } else if (MediaUtils.containsInvalidChars(name)) {
                callback.onInvalidCharacter();
            } else {
                dialog.dismiss();
                // The extension argument is always passed as an empty string here.
                callback.onSaveName(name, "");
            }
        });
    }

    /**
     * Lets the callback side close the dialog, for example after a cancel.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
