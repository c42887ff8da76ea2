/*
 * Checks the studio screen and the save folder. Records inserted through DbHelper with type 0, 1
 * or 2 appear only under the tab of that index, and an open_fragment argument picks the tab on
 * arrival. The second test saves a new folder in settings and confirms that the next trim writes
 * its one file there.
 */
package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.lorvobex.database.DbHelper;
import app.lorvobex.host.AppTest;
import app.lorvobex.ui.BaseFragment;
import app.lorvobex.ui.MyStudioFragment;

import com.google.android.material.tabs.TabLayout;

import dev.video.mixer.edito.cutter.R;

import org.junit.Test;

import java.io.File;

public class StudioTest extends AppTest {

    @Test
    public void recordsLandInTheTabOfTheirType() {
        start();
        click(R.id.iv_my_studio);
        assertTrue(view(R.id.tv_empty).isShown());
        String[] rows = {"clip", "01:05", "song", "1:02:03", "loop", "00:00"};
        // 65000 ms shows as 01:05, 3723000 ms as 1:02:03 with hours only when non-zero, and 0 as
        // 00:00.
        long[] lengths = {65_000, 3_723_000, 0};
        for (int type = 0; type < 3; type++) {
            DbHelper.getInstance(app).insertRecord(rows[2 * type], "/sdcard/x", lengths[type], "2048", type, "", "");
        }
        // The tabs are visited in the order 1, 2, 0, so each check depends on the tab switch
        // reloading the list.
        for (int type : new int[]{1, 2, 0}) {
            ((TabLayout) view(R.id.tabLayout)).getTabAt(type).select();
            idle();
            checkOnlyRow(rows[2 * type], rows[2 * type + 1]);
        }
        Bundle args = new Bundle();
        args.putInt("open_fragment", 2);
        MyStudioFragment gifs = new MyStudioFragment();
        gifs.setArguments(args);
        ((BaseFragment) top()).navigateTo(gifs, R.id.fl_container);
        idle();
        checkOnlyRow("loop", rows[5]);
    }

    private void checkOnlyRow(String name, String length) {
        ListView list = view(R.id.lv_studio);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The size "2048" shows as 2.05 kB, i.e. divided by 1000, after the length and two spaces.
        assertEquals(length + "  2.05 kB", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        assertFalse(view(R.id.tv_empty).isShown());
    }

    @Test
    public void theFolderSavedInSettingsTakesTheNextTrim() {
        addVideo("clip.mp4", 4, "320x240", true);
        start();
        click(R.id.item_setting);
        EditText field = view(R.id.edt_save_folder);
        // The field defaults to SampleClips under external storage with a trailing slash; a folder
        // saved without one is shown with one.
        assertEquals(Environment.getExternalStorageDirectory() + "/SampleClips/", field.getText().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "Mine");
        field.setText(folder.getPath());
        menu(R.id.item_save);
        back();
        click(R.id.item_setting);
        assertEquals(folder + "/", ((EditText) view(R.id.edt_save_folder)).getText().toString());
        back();
        openVideo(R.id.iv_video_editor, 0);
        // Trims the middle half of the 4 s clip, 1 to 3 s, and confirms in the dialog; the new
        // folder must then hold exactly one file.
        setRange(view(R.id.video_timeline), 0.25f, 0.75f);
        click(R.id.tv_trim);
        dialog().findViewById(R.id.tv_ok).performClick();
        idle();
        runConvertService();
        assertEquals(1, folder.list().length);
    }
}
