/*
 * Drives the video-to-audio screen end to end under Robolectric. Each test seeds clips through the
 * AppTest helpers, opens the convert tile on a row, and picks format and bitrate from popup menus.
 * It then saves through the name dialog, keeps the argument array handed to the started service,
 * and runs that service. Finally it checks the toast, the DbHelper record of type 1, the
 * MediaStore audio rows and a probe of the written file. command is filled only by save, so a test
 * that reads it must call save first.
 */
package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.lorvobex.database.DbHelper;
import app.lorvobex.host.AppTest;
import app.lorvobex.host.Media;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.video.VideoTimelineView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class AudioTest extends AppTest {
    /**
     * Argument list of the last conversion, taken from the started service's extra before
     * runConvertService runs it; tests read encoder options such as the value after -b:a from it.
     */
    private List<String> command;

    /**
     * Seeds an mp4 and an mkv clip, both 4 s at 320x240 with audio, and opens the convert tile on
     * row 0, which the tests expect to be the mp4 because it defaults to the AAC copy format.
     */
    private void open() {
        addVideo("clip.mp4", 4, "320x240", true);
        addVideo("clip.mkv", 4, "320x240", true);
        start();
        openVideo(R.id.iv_mp3_convert, 0);
    }

    /**
     * Returns the popup's list only while it is showing, so null means the last click opened no
     * menu; the cast assumes the popup's content is a ListView.
     */
    private ListView popup() {
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        return window != null && window.isShowing() ? (ListView) window.getContentView() : null;
    }

    /**
     * Clicks every row whose MenuItem id matches, building the row view through the adapter
     * because performItemClick needs one; with no popup showing, popup returns null and this
     * throws.
     */
    private void pick(int itemId) {
        ListView list = popup();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
    }

    /**
     * The suggested-name field is the first child of the AlertDialog's custom frame, so any view
     * placed ahead of it in that frame breaks this lookup.
     */
    private EditText nameField() {
        return (EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's name check, toast and service start happen before the next
        // assertion.
        idle();
    }

    /**
     * Saves under the suggested name; checks the record and the MediaStore row.
     */
    private Media.Info save(String ext) {
        // The prefilled name must be AC_ followed by 8 digits, an underscore and 6 digits.
        menu(R.id.item_save);
        String name = nameField().getText().toString();
        assertTrue(name.matches("AC_\\d{8}_\\d{6}"));
        ok();
        // The service intent is peeked, not taken, so runConvertService can still start it
        // afterwards.
        command = Arrays.asList(shadowOf(app).peekNextStartedService().getStringArrayExtra("extra_command_execute"));
        runConvertService();
        assertEquals("Saved", toast());
        // The expected path joins external storage, BsVideoEditor, the suggested name and the
        // caller's extension, e.g. name AC_12345678_123456 with ".aac".
        String path = Environment.getExternalStorageDirectory() + "/BsVideoEditor/" + name + ext;
        // getRecords(1) reads type 1 records, and its first row must hold the path just written.
        try (Cursor c = DbHelper.getInstance(app).getRecords(1)) {
            assertTrue(c.moveToFirst());
            assertEquals(path, c.getString(c.getColumnIndexOrThrow(DbHelper.COLUMN_PATH)));
        }
        assertTrue(media.paths("audio").contains(path));
        return Media.probe(path);
    }

    @Test
    public void mp4CopiesItsAacTrack() {
        open();
        // The mp4 keeps the default AAC (Fast) format, so the file ends in .aac and, at 4000 ms
        // within 300 ms, covers the whole clip.
        Media.Info info = save(".aac");
        assertEquals("aac", info.audioCodec);
        assertEquals(4000, info.durationMs, 300);
    }

    @Test
    public void mp3AtTheChosenBitrate() {
        open();
        click(R.id.view_format);
        pick(R.id.item_mp3);
        click(R.id.view_bitrate);
        pick(R.id.item_192);
        assertEquals("192kbps", ((TextView) view(R.id.tv_show_bitrate)).getText().toString());
        Media.Info info = save(".mp3");
        assertEquals("mp3", info.audioCodec);
        assertEquals(192000, info.audioBitrate);
    }

    @Test
    public void aviToM4aIsAnM4aAtTheShownBitrate() {
        addVideo("clip.avi", 4, "320x240", true);
        start();
        openVideo(R.id.iv_mp3_convert, 0);
        click(R.id.view_bitrate);
        // 320 is picked while the format is still the default, then M4A resets the label to
        // 128kbps and the command carries 128k, so the format change overrides the earlier bitrate
        // choice.
        pick(R.id.item_320);
        click(R.id.view_format);
        pick(R.id.item_m4a);
        assertEquals("128kbps", ((TextView) view(R.id.tv_show_bitrate)).getText().toString());
        Media.Info info = save(".m4a");
        assertEquals("aac", info.audioCodec);
        // A null video codec in the probe means the output holds audio only.
        assertNull(info.videoCodec);
        assertEquals("128k", command.get(command.indexOf("-b:a") + 1));
    }

    @Test
    public void menusFollowTheSourceAndTheFormat() {
        open();
        TextView format = view(R.id.tv_show_format), bitrate = view(R.id.tv_show_bitrate);
        assertEquals("AAC (Fast)", format.getText().toString());
        // With the copy format the bitrate label is grey and its menu does not open.
        assertEquals(Color.GRAY, bitrate.getCurrentTextColor());
        click(R.id.view_bitrate);
        assertNull(popup());
        click(R.id.view_format);
        // The mp4 source offers five formats with the copy format last; M4A then offers three
        // bitrates.
        assertEquals(5, popup().getCount());
        assertEquals("AAC (Fast)", ((MenuItem) popup().getItemAtPosition(4)).getTitle().toString());
        pick(R.id.item_m4a);
        assertEquals("M4A", format.getText().toString());
        assertNotEquals(Color.GRAY, bitrate.getCurrentTextColor());
        click(R.id.view_bitrate);
        assertEquals(3, popup().getCount());
        pick(R.id.item_256);
        assertEquals("256kbps", bitrate.getText().toString());
        click(R.id.view_format);
        pick(R.id.item_aac_copy);
        assertEquals("AAC (Fast)", format.getText().toString());
        assertEquals(Color.GRAY, bitrate.getCurrentTextColor());
        // Back on the list, row 1 (the mkv) starts at MP3 and offers four formats, one fewer than
        // the mp4.
        back();
        tapRow(R.id.rv_list, 1);
        assertEquals("MP3", ((TextView) view(R.id.tv_show_format)).getText().toString());
        click(R.id.view_format);
        assertEquals(4, popup().getCount());
    }

    @Test
    public void previewStopsAtTheRangeEnd() {
        open();
        // The range runs from 0.25 to 0.5 of 4000 ms, that is 1000 to 2000 ms; after 2 s of looper
        // time playback has stopped at 1000 ms, the range start.
        setRange(view(R.id.video_timeline), 0.25f, 0.5f);
        click(R.id.iv_play);
        BetterVideoPlayer player = view(R.id.bvp);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());
    }

    @Test
    public void shortRangeAndBadNamesAreRefused() {
        open();
        VideoTimelineView timeline = view(R.id.video_timeline);
        // 0.5 to 0.6 of 4 s is 400 ms, which save refuses with time_fail before any dialog opens.
        setRange(timeline, 0.5f, 0.6f);
        menu(R.id.item_save);
        assertEquals(app.getString(R.string.time_fail), toast());
        assertNull(dialog());
        setRange(timeline, 0f, 1f);
        menu(R.id.item_save);
        // A blank name and one holding a slash each get their own toast while the dialog stays
        // open, and no service may have started afterwards.
        String[][] cases = {{" ", app.getString(R.string.name_file_can_not_empty)},
                {"a/b", app.getString(R.string.name_file_can_not_contain_character)}};
        for (String[] c : cases) {
            nameField().setText(c[0]);
            ok();
            assertEquals(c[1], toast());
            assertTrue(dialog().isShowing());
        }
        assertNull(shadowOf(app).getNextStartedService());
    }
}
