/*
 * Exercises the merge flow: a chooser with two panes, where tapping a row moves that video to the
 * end of the other pane, and a merger screen that sums durations and saves through the convert
 * service. Tests seed clips with addVideo, tap rows through pane and tap, and read adapter data
 * through names. A saved merge is checked by probing the single file in SampleClips and by its
 * MediaStore video row and DbHelper type 0 record.
 */
package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvobex.adapter.VideoListAdapter;
import app.lorvobex.database.DbHelper;
import app.lorvobex.host.AppTest;
import app.lorvobex.host.Media;
import app.lorvobex.ui.ChooseVideoFragment;
import app.lorvobex.ui.VideoMergerFragment;
import app.lorvobex.ui.VideoPickerFragment;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MergeTest extends AppTest {

    /**
     * Side 0 is the left pane and side 1 the right, both children of the first child of
     * viewDetailsSelectFolder; the casts assume that nesting.
     */
    private RecyclerView pane(int side) {
        return (RecyclerView) ((ViewGroup) ((ViewGroup) view(R.id.viewDetailsSelectFolder)).getChildAt(0)).getChildAt(side);
    }

    private void tap(int side, int position) {
        // Needs a bound view holder at that position; if there is none, the lookup returns null
        // and this throws.
        pane(side).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads names from the adapter's data set rather than from views, so rows not yet bound
        // still count.
        for (Object video : ((VideoListAdapter) list.getAdapter()).getDataSet()) {
            names.add(((VideoModel) video).getName());
        }
        return names;
    }

    @Test
    public void mergeJoinsTheChosenVideosInOrderAtTheFirstOnesSize() {
        addVideo("a.mp4", 2, "320x240", true);
        addVideo("quiet.mp4", 3, "160x120", false);
        start();
        click(R.id.iv_merger);
        // a then quiet move to the right pane, tapping the right pane's first row sends a back,
        // and tapping it again appends it after quiet, giving quiet, a.
        tap(0, 0);
        tap(0, 0);
        tap(1, 0);
        tap(0, 0);
        assertEquals(List.of("quiet.mp4", "a.mp4"), names(pane(1)));
        menu(R.id.action_select_file);
        assertTrue(top() instanceof VideoMergerFragment);
        assertEquals(List.of("quiet.mp4", "a.mp4"), names(view(R.id.rv_list)));
        // The total is 2 s plus 3 s, shown as 00:05.
        assertEquals("00:05", ((TextView) view(R.id.tv_total)).getText().toString());
        menu(R.id.item_save);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runConvertService();
        assertEquals("Saved", toast());
        // Takes the first file in SampleClips, relying on the merge being the only file there.
        File out = new File(Environment.getExternalStorageDirectory(), "SampleClips").listFiles()[0];
        Media.Info info = Media.probe(out.getPath());
        assertEquals(5000, info.durationMs, 600);
        // The output takes quiet.mp4's 160x120, the size of the first video in the order, and has
        // an aac track although that clip had none.
        assertEquals("160x120", info.width + "x" + info.height);
        assertEquals("aac", info.audioCodec);
        assertTrue(media.paths("video").contains(out.getPath()));
        try (Cursor c = DbHelper.getInstance(app).getRecords(0)) {
            assertTrue(c.moveToFirst());
            assertEquals(out.getPath(), c.getString(c.getColumnIndex(DbHelper.COLUMN_PATH)));
        }
    }

    @Test
    public void pickerBroadcastMovesTheTappedVideoToTheChosenPane() {
        addVideo("a.mp4", 2, "320x240", true);
        addVideo("b.mp4", 3, "160x120", true);
        addVideo("c.mp4", 2, "320x240", true);
        start();
        click(R.id.iv_merger);
        tap(0, 0);
        // With a chosen, search opens the picker listing only b and c; tapping row 1 returns to
        // the chooser with c appended after a on the right.
        menu(R.id.item_search);
        assertTrue(top() instanceof VideoPickerFragment);
        assertEquals(List.of("b.mp4", "c.mp4"), names(view(R.id.rv_list)));
        tapRow(R.id.rv_list, 1);
        assertTrue(top() instanceof ChooseVideoFragment);
        assertEquals(List.of("b.mp4"), names(pane(0)));
        assertEquals(List.of("a.mp4", "c.mp4"), names(pane(1)));
    }

    @Test
    public void fewerThanTwoVideosAreRefused() {
        String refused = app.getString(R.string.you_need_to_have);
        start();
        click(R.id.iv_merger);
        // With no videos the empty label shows, the panes are gone, and moving on is refused.
        assertEquals(View.VISIBLE, view(R.id.tv_no_audio).getVisibility());
        assertEquals(View.GONE, view(R.id.viewDetailsSelectFolder).getVisibility());
        menu(R.id.action_select_file);
        assertEquals(refused, toast());
        back();
        addVideo("a.mp4", 2, "320x240", true);
        click(R.id.iv_merger);
        assertEquals(View.GONE, view(R.id.tv_no_audio).getVisibility());
        tap(0, 0);
        // The toast shadow is cleared so the second check cannot pass on the earlier toast; a
        // single chosen video is refused too and the chooser stays on top.
        ShadowToast.reset();
        menu(R.id.action_select_file);
        assertEquals(refused, toast());
        assertTrue(top() instanceof ChooseVideoFragment);
    }
}
