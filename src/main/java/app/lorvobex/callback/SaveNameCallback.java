/*
 * Receives the outcome of SaveTask's name dialog: an accepted name, a cancel, or a rejected name.
 */
package app.lorvobex.callback;

/**
 * Answers of the name dialog (SaveTask).
 */
public interface SaveNameCallback {
    void onSaveName(String name, String ext);

    void cancelSave();

    void onInvalidCharacter();

    void onEmptyName();
}
