/*
 * Fills a text field with the current output folder. The toolbar save item trims the input, adds
 * the trailing "/", stores it through PrefsHelper and shows a toast. VideoMergerFragment also
 * calls getSaveFolder statically to build its output paths.
 */
package app.lorvobex.ui;

import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import app.lorvobex.util.PrefsHelper;

import dev.video.mixer.edito.cutter.R;

/**
 * Shows and saves the output folder ("local_save_file") that the editor and the converter write
 * to. The folder is used as a path prefix, so it is saved with a trailing "/".
 */
public class SettingsFragment extends BaseFragment {
    private EditText folderEdit;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setupBackToolbar(R.string.setting);
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
            saveFolder();
            return true;
        });
    }

    @Override
    public void initViews() {
        folderEdit = findView(R.id.edt_save_folder);
        // Shows the fallback path when no folder is saved, so saving the field unchanged stores
        // the fallback explicitly.
        folderEdit.setText(getSaveFolder());
    }

    /**
     * The saved output folder, or the editor's own fallback when none is saved.
     */
    static String getSaveFolder() {
        String folder = PrefsHelper.getInstance().get("local_save_file", String.class, "");
        // An empty stored value means unset, for example after a blank field was saved.
        return folder.isEmpty()
                ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/SampleClips/" : folder;
    }

    private void saveFolder() {
        String folder = folderEdit.getText().toString().trim();
        // "/sdcard/Out" is saved as "/sdcard/Out/"; an empty input stays empty, so the fallback
        // applies again.
        if (!folder.isEmpty() && !folder.endsWith("/")) {
            folder += "/";
        }
        PrefsHelper.getInstance().put("local_save_file", folder);
        folderEdit.setText(folder);
        Toast.makeText(getContext(), getString(R.string.save_video_success), Toast.LENGTH_SHORT).show();
    }
}
