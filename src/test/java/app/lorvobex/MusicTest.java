/*
 * Covers adding music from the editor's third tab. The chooser lists seeded audio, a tapped song
 * plays, and the range bar sets the part to keep. Done cuts that part to temp1.m4a and returns to
 * the trim screen, which plays music and video together. Saving mixes both audio tracks through
 * the convert service into a VA_ file in SampleClips recorded as DbHelper type 0. The chooser
 * loads its list on an AsyncTask, so openChooser must run before any row is tapped.
 */
package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvobex.common.AppFiles;
import app.lorvobex.database.DbHelper;
import app.lorvobex.host.AppTest;
import app.lorvobex.host.Media;
import app.lorvobex.ui.ChooseMusicFragment;
import app.lorvobex.ui.TrimVideoFragment;

import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.view.RangeSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MusicTest extends AppTest {

    private void openMusicTab(boolean withAudio) {
        // Seeds one 4 s 320x240 clip, with or without an audio track, opens the video editor on it
        // and selects tab index 2.
        addVideo(withAudio ? "clip.mp4" : "silent.mp4", 4, "320x240", withAudio);
        start();
        openVideo(R.id.iv_video_editor, 0);
        ((TabLayout) view(R.id.tabLayout)).getTabAt(2).select();
        idle();
    }

    // Waits for the chooser's list: AsyncTask.execute runs tasks one after another.
    private void openChooser() throws Exception {
        click(R.id.view_choose_music);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute().get();
        // The awaited task only ensures the background work is done; idling then delivers the
        // chooser's result on the main thread.
        idle();
    }

    private String song() {
        return ((TextView) view(R.id.tv_name_song)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private void save() {
        menu(R.id.item_save);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String output() {
        return new File(Environment.getExternalStorageDirectory(), "SampleClips")
                .listFiles((d, n) -> n.startsWith("VA_"))[0].getPath();
    }

    @SuppressWarnings("unchecked")
    private void range(int min, int max) {
        // Values act as milliseconds: 1000 to 4000 yields a 3000 ms cut.
        RangeSeekBar<Integer> bar = view(R.id.rangeSeekbar);
        bar.setSelectedMinValue(min);
        bar.setSelectedMaxValue(max);
    }

    @Test
    public void musicTabMixesACutSongIntoTheVideo() throws Exception {
        addAudio("song.m4a", 6);
        openMusicTab(true);
        openChooser();
        tapRow(R.id.rvMusicList, 0);
        // 1000 to 4000 ms of the 6 s song gives a 3 s cut, checked within 300 ms.
        range(1000, 4000);
        menu(R.id.item_done);
        assertTrue(top() instanceof TrimVideoFragment);
        waitFfmpeg();
        File cut = new File(AppFiles.OUTPUT_DIR, "temp1.m4a");
        assertEquals(3000, Media.probe(cut.getPath()).durationMs, 300);
        // mediaPlayer is read by reflection from the top fragment; both players start on arrival
        // and iv_play pauses and resumes them together.
        MediaPlayer music = ReflectionHelpers.getField(top(), "mediaPlayer");
        BetterVideoPlayer video = view(R.id.bvp);
        assertTrue(music.isPlaying() && video.isPlaying());
        click(R.id.iv_play);
        assertFalse(music.isPlaying() || video.isPlaying());
        click(R.id.iv_play);
        assertTrue(music.isPlaying());
        ((SeekBar) view(R.id.seekbar_volume)).setProgress(50);
        ((SeekBar) view(R.id.seekbar_music)).setProgress(80);
        assertEquals(0.8f, shadowOf(music).getLeftVolume(), 0.001f);
        SeekBar progress = view(R.id.seekBar);
        // Dragging the progress bar seeks both players to about the same point, within 100 ms.
        drag(progress, progress.getWidth() / 2f, progress.getWidth() / 4f);
        assertEquals(music.getCurrentPosition(), video.getCurrentPosition(), 100);
        save();
        String[] command = shadowOf(app).peekNextStartedService().getStringArrayExtra("extra_command_execute");
        assertTrue(Arrays.asList(command).contains(
                "[0:a]volume=0.5[a0];[1:a]volume=0.8[a1];[a0][a1]amix=inputs=2[a]"));
        runConvertService();
        assertEquals(str(R.string.save_video_success), toast());
        Media.Info info = Media.probe(output());
        assertEquals("aac", info.audioCodec);
        // The mix lasts 4000 ms, the video's length, not the 3 s cut.
        assertEquals(4000, info.durationMs, 300);
        try (Cursor c = DbHelper.getInstance(app).getRecords(0)) {
            assertTrue(c.moveToFirst());
            assertEquals(output(), c.getString(c.getColumnIndexOrThrow(DbHelper.COLUMN_PATH)));
        }
    }

    @Test
    public void aSilentVideoTakesTheMusicAlone() throws Exception {
        addAudio("song.m4a", 6);
        // With no audio track in the video, the song alone gives the output an aac track, still
        // 4000 ms long.
        openMusicTab(false);
        openChooser();
        tapRow(R.id.rvMusicList, 0);
        menu(R.id.item_done);
        waitFfmpeg();
        save();
        runConvertService();
        assertEquals(str(R.string.save_video_success), toast());
        Media.Info info = Media.probe(output());
        assertEquals("aac", info.audioCodec);
        assertEquals(4000, info.durationMs, 300);
    }

    @Test
    public void searchFiltersByNameAndNextPreviousStepThroughTheList() throws Exception {
        addAudio("rock one.m4a", 3);
        addAudio("jazz two.m4a", 3);
        addAudio("rock three.m4a", 3);
        openMusicTab(true);
        openChooser();
        SearchView search = (SearchView) ((ChooseMusicFragment) top()).getToolbar().getMenu()
                .findItem(R.id.item_search).getActionView();
        // The query matches regardless of case, leaving the two rock songs, with rock three in row
        // 1.
        search.setQuery("ROCK", true);
        idle();
        assertEquals(2, ((RecyclerView) view(R.id.rvMusicList)).getAdapter().getItemCount());
        tapRow(R.id.rvMusicList, 1);
        assertEquals("rock three", song());
        // Next on the last row wraps to the first, while previous on the first row stays there.
        click(R.id.iv_next);
        assertEquals("rock one", song());
        click(R.id.iv_previous);
        assertEquals("rock one", song());
        click(R.id.iv_next);
        assertEquals("rock three", song());
        // Once a song has ended, play loads the list's song again, and Done cuts that song.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(top(), "mediaPlayer")).invokeCompletionListener();
        // With the query none the list is empty, so the first play loads nothing; after filtering
        // to jazz, play loads jazz two.
        search.setQuery("none", true);
        click(R.id.iv_play);
        search.setQuery("jazz", true);
        click(R.id.iv_play);
        assertEquals("jazz two", song());
        menu(R.id.item_done);
        waitFfmpeg();
        // The last broadcast carries the cut command, whose element 1 must end with the chosen
        // file's name.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 1).getStringArrayExtra("command")[1].endsWith("jazz two.m4a"));
    }

    @Test
    public void errorPathsRefuseTheMix() throws Exception {
        openMusicTab(false);
        // With no music added, save is refused before any dialog opens.
        menu(R.id.item_save);
        assertEquals(str(R.string.you_not_add_music), toast());
        openChooser();
        assertEquals(View.VISIBLE, view(R.id.tv_no_audio).getVisibility());
        back();
        File bad = addAudio("bad.m4a", 3);
        addAudio("good.m4a", 3);
        // Setting bad.m4a as a data source now throws IOException, so tapping it shows
        // can_not_play_this_file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException());
        openChooser();
        // Done with no song tapped is refused; a 700 ms range on good.m4a in row 1 gives
        // time_fail.
        menu(R.id.item_done);
        assertEquals(str(R.string.you_not_add_music), toast());
        tapRow(R.id.rvMusicList, 1);
        range(1200, 1900);
        menu(R.id.item_done);
        assertEquals(str(R.string.time_fail), toast());
        tapRow(R.id.rvMusicList, 0);
        assertEquals(str(R.string.can_not_play_this_file), toast());
        // After the failing row is tapped, Done keeps the chooser on top and shows
        // msg_file_failed.
        menu(R.id.item_done);
        assertTrue(top() instanceof ChooseMusicFragment);
        assertEquals(str(R.string.msg_file_failed), toast());
    }
}
