/*
 * Drives the editor's trim screen end to end through AppTest: each test lists ffmpeg-made clips in
 * the media provider, starts MainActivity, opens a clip from the editor tile and sets the timeline
 * range by dragging its handles. Saving goes through the save dialog, and runConvertService then
 * runs the ConvertService that the dialog started and waits for its ffmpeg job. Each result is
 * checked three ways: ffprobe on the output file, the DbHelper record of its type, and the row
 * added to the media provider. Clips must be added before start() so the list shows them, and
 * runConvertService is only called after the action that starts the service.
 */
package app.lorvobex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.lorvobex.database.DbHelper;
import app.lorvobex.host.AppTest;
import app.lorvobex.host.Media;
import app.lorvobex.ui.TrimVideoFragment;

import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.video.VideoTimelineView;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

public class TrimTest extends AppTest {

    /**
     * Path column of the first DbHelper record of a type, or null when there is none; the tests
     * read type 0 after a trim and type 2 after a GIF save.
     */
    private String saved(int type) {
        Cursor records = DbHelper.getInstance(app).getRecords(type);
        return records.moveToFirst() ? records.getString(records.getColumnIndex("path")) : null;
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void trimFastCopiesTheRangeIntoTheOutputFolder() {
        // A 4 s 320x240 clip with sound; the file is made once per run and reused by name.
        addVideo("clip.mp4", 4, "320x240", true);
        start();
        openVideo(R.id.iv_video_editor, 0);
        assertTrue(top() instanceof TrimVideoFragment);
        // The 0.25 to 0.75 range of the 4 s clip runs from 1 s to 3 s, so the output should last
        // about 2000 ms; the 600 ms delta below leaves room for where the cut lands.
        setRange(view(R.id.video_timeline), 0.25f, 0.75f);
        click(R.id.tv_trim);
        // Confirms with the dialog's defaults, so the fast option and the source size apply.
        dialog().findViewById(R.id.tv_ok).performClick();
        // Runs the work the click posted before the started service is fetched.
        idle();
        runConvertService();
        assertEquals("Saved", toast());
        // Takes the folder's first entry, so the folder must hold only this test's output.
        File out = new File(Environment.getExternalStorageDirectory(), "SampleClips").listFiles()[0];
        // Default names are VC_, eight digits, an underscore, six digits and the source's
        // extension.
        assertTrue(out.getName().matches("VC_\\d{8}_\\d{6}\\.mp4"));
        Media.Info info = Media.probe(out.getPath());
        assertEquals(2000, info.durationMs, 600);
        assertEquals("320x240", info.width + "x" + info.height);
        // The same path must be recorded as a type 0 record and also inserted into the provider's
        // video collection.
        assertEquals(out.getPath(), saved(0));
        assertTrue(media.paths("video").contains(out.getPath()));
    }

    @Test
    public void trimSlowScalesToThePickedSize() {
        addVideo("clip.mp4", 4, "320x240", true);
        start();
        openVideo(R.id.iv_video_editor, 0);
        click(R.id.tv_trim);
        Dialog save = dialog();
        Spinner sizes = save.findViewById(R.id.spinner);
        // The size spinner stays disabled until the slow option is chosen.
        assertFalse(sizes.isEnabled());
        save.findViewById(R.id.view_slow_convert).performClick();
        assertTrue(sizes.isEnabled());
        sizes.setSelection(1);
        // Spinner selection reaches its listener through a posted message, so the looper is idled
        // before OK.
        idle();
        save.findViewById(R.id.tv_ok).performClick();
        idle();
        runConvertService();
        Media.Info info = Media.probe(saved(0));
        // Entry 1 of the spinner for a 320x240 source gives 192x144, which is 0.6 of each side.
        assertEquals("192x144", info.width + "x" + info.height);
    }

    @Test
    public void gifTabSaves480WideGif() {
        addVideo("clip.mp4", 4, "320x240", true);
        start();
        openVideo(R.id.iv_video_editor, 0);
        TabLayout tabs = view(R.id.tabLayout);
        // Tab labels in order: trim, GIF, add music; index 1, selected below, is the GIF tab.
        int[] words = {R.string.trim_video, R.string.gif, R.string.add_music};
        for (int i = 0; i < words.length; i++) {
            assertEquals(text(words[i]), tabs.getTabAt(i).getText().toString());
        }
        tabs.getTabAt(1).select();
        idle();
        // The GIF save dialog is an AlertDialog, so it is confirmed with its positive button
        // rather than tv_ok.
        click(R.id.tv_trim);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        runConvertService();
        assertEquals("Saved", toast());
        // GIFs are recorded as type 2 and saved in the same SampleClips folder under a GIF_
        // prefix.
        String gif = saved(2);
        assertTrue(gif.matches(".*/SampleClips/GIF_\\d{8}_\\d{6}\\.gif"));
        Media.Info info = Media.probe(gif);
        // Info keeps sizes as ffprobe's text, so the width is compared as a string.
        assertEquals("480", info.width);
        // The record's duration column must match the probed length of the GIF within 600 ms; the
        // try block closes this cursor.
        try (Cursor records = DbHelper.getInstance(app).getRecords(2)) {
            records.moveToFirst();
            assertEquals(info.durationMs, records.getLong(records.getColumnIndex(DbHelper.COLUMN_DURATION)), 600);
        }
        // The GIF goes into the provider's images collection, not its video one.
        assertTrue(media.paths("images").contains(gif));
    }

    @Test
    public void previewPlaysUpToTheRightEdge() {
        addVideo("clip.mp4", 4, "320x240", true);
        start();
        openVideo(R.id.iv_video_editor, 0);
        VideoTimelineView timeline = view(R.id.video_timeline);
        assertEquals(4000, timeline.getVideoLength(), 100);
        // Moves only the right handle, to 0.75 of 4 s, so the preview should stop near 3000 ms.
        setRange(timeline, 0, 0.75f);
        BetterVideoPlayer player = view(R.id.bvp);
        View play = view(R.id.iv_play);
        click(R.id.iv_play);
        assertTrue(player.isPlaying());
        // idleFor moves the looper's clock, which the shadow player's position follows; at 2500 ms
        // playback is still short of the 3000 ms edge.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, play.getVisibility());
        // At 3500 ms the edge has passed, so playback must have stopped and rewound to 0, and the
        // play button must be shown again at full alpha.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertTrue(play.isShown() && play.getAlpha() == 1);
    }

    @Test
    public void refusalsAndAFailedRunLeaveNoOutput() throws Exception {
        // A 25 s silent clip; its parent is the shared media folder, where the second clip is made
        // as well.
        File dir = addVideo("long.mp4", 25, "160x120", false).getParentFile();
        // ffmpeg picks the Matroska container from the .mkv name, and the file is then renamed to
        // .webm, so addVideo below finds it and only probes and lists it.
        Media.video(dir, "h264.mkv", 4, "176x144", true).renameTo(new File(dir, "h264.webm"));
        addVideo("h264.webm", 4, "176x144", true);
        start();
        // The provider answers in insertion order and ignores any sort order it is asked for.
        openVideo(R.id.iv_video_editor, 1);
        click(R.id.tv_trim);
        Dialog save = dialog();
        EditText name = save.findViewById(R.id.edt_file_name);
        // Each name is paired with the toast it must raise: a blank name and a name holding a
        // colon.
        String[][] refused = {{" ", text(R.string.name_file_can_not_empty)},
                {"a:b", text(R.string.name_file_can_not_contain_character)}};
        for (String[] row : refused) {
            name.setText(row[0]);
            save.findViewById(R.id.tv_ok).performClick();
            assertEquals(row[1], toast());
            // A refused name keeps the dialog open for another try.
            assertTrue(save.isShowing());
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "SampleClips");
        folder.mkdirs();
        // An existing taken.webm makes the name taken collide, because the output keeps the
        // source's .webm extension.
        new File(folder, "taken.webm").createNewFile();
        name.setText("taken");
        save.findViewById(R.id.tv_ok).performClick();
        assertEquals(text(R.string.name_file_exist), toast());
        // None of the refusals above started a ConvertService.
        assertNull(shadowOf(app).getNextStartedService());

        // A second try with the dialog's default name starts the service, but its ffmpeg run
        // fails.
        click(R.id.tv_trim);
        dialog().findViewById(R.id.tv_ok).performClick();
        idle();
        runConvertService();
        assertEquals(text(R.string.can_not_create_file), toast());
        // The failed run leaves only taken.webm in the folder and writes no record.
        assertEquals(1, folder.list().length);
        assertNull(saved(0));

        // 0.5 to 0.6 of the 4 s clip is a 0.4 s range, which is refused with time_fail before any
        // dialog opens.
        setRange(view(R.id.video_timeline), 0.5f, 0.6f);
        click(R.id.tv_trim);
        assertEquals(text(R.string.time_fail), toast());
        // Back on the list, row 0 is opened and its GIF tab is selected.
        back();
        tapRow(R.id.rv_list, 0);
        ((TabLayout) view(R.id.tabLayout)).getTabAt(1).select();
        idle();
        click(R.id.tv_trim);
        // Over the clip's whole range the GIF save is refused; the half range set next opens the
        // GIF dialog.
        assertEquals(text(R.string.not_convert_to_gif), toast());
        setRange(view(R.id.video_timeline), 0, 0.5f);
        click(R.id.tv_trim);
        // The dialog's focused view is its name field, which is emptied to check the blank-name
        // refusal there too.
        AlertDialog gif = (AlertDialog) dialog();
        ((EditText) gif.getCurrentFocus()).setText("");
        gif.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.name_file_can_not_empty), toast());
        assertTrue(gif.isShowing());
        // The GIF refusals started no service either.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
