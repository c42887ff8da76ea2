/*
 * Checks navigation from home. Each tile or the settings item opens its screen and back returns
 * home, while the more-apps tile starts an ACTION_VIEW intent with a market link. The second test
 * opens seeded clips through each tool, and open returns the arguments the tool screen received
 * after backing out twice.
 */
package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import app.lorvobex.host.AppTest;
import app.lorvobex.host.Media;
import app.lorvobex.ui.ChooseVideoFragment;
import app.lorvobex.ui.MyStudioFragment;
import app.lorvobex.ui.SettingsFragment;
import app.lorvobex.ui.TrimVideoFragment;
import app.lorvobex.ui.VideoToMp3Fragment;
import app.lorvobex.ui.VideoToolFragment;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;

import org.junit.Test;

public class NavTest extends AppTest {

    @Test
    public void homeTilesAndItemsOpenTheirScreens() {
        start();
        int[] ids = {R.id.iv_video_editor, R.id.iv_speed, R.id.iv_mp3_convert, R.id.iv_my_studio, R.id.iv_merger,
                R.id.item_setting};
        Class<?>[] screens = {VideoToolFragment.class, VideoToolFragment.class, VideoToolFragment.class,
                MyStudioFragment.class, ChooseVideoFragment.class, SettingsFragment.class};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertEquals(screens[i], top().getClass());
            if (i < 3) {
                // The first three tiles share VideoToolFragment and differ only by actrion, 0, 1
                // and 2 in tile order.
                assertEquals(i, top().requireArguments().getInt("actrion"));
            }
            back();
        }
        click(R.id.iv_more_app);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=dev.photo.collage.frame", store.getDataString());
    }

    @Test
    public void aTapOpensTheToolWithTheArgumentsItReads() {
        String sound = addVideo("sound.mp4", 3, "320x240", true).getPath();
        String mute = addVideo("mute.3gp", 2, "176x144", false).getPath();
        start();
        // row doubles as the expected actrion, so row 0 goes with the editor and row 1 with the
        // speed tile; the convert tile marks only the mp4 as mp4.
        trim(R.id.iv_video_editor, 0, sound, "320x240", false);
        trim(R.id.iv_speed, 1, mute, "176x144", true);
        for (int row = 0; row < 2; row++) {
            Bundle args = open(R.id.iv_mp3_convert, row, row == 0 ? sound : mute, VideoToMp3Fragment.class);
            assertEquals(row == 0, args.getBoolean("extra_is_mp4_video"));
        }
    }

    private void trim(int tile, int row, String path, String size, boolean flag) {
        Bundle args = open(tile, row, path, TrimVideoFragment.class);
        assertEquals(row, args.getInt("actrion"));
        assertEquals(size, args.getString("video_resolution"));
        // The duration argument must equal the probed duration exactly.
        assertEquals(Media.probe(path).durationMs, args.getLong("extra_duration"));
        // flag is expected for both the silent and the 3gp argument, so only a clip that is both
        // or neither fits.
        assertEquals(flag, args.getBoolean("extra_is_silent_video"));
        assertEquals(flag, args.getBoolean("extra_is_3gp_video"));
    }

    private Bundle open(int tile, int row, String path, Class<?> screen) {
        openVideo(tile, row);
        assertEquals(screen, top().getClass());
        Bundle args = top().requireArguments();
        assertEquals(path, ((VideoModel) args.getParcelable("video_model")).getPath());
        // One back leaves the tool screen and the second leaves the video list that openVideo
        // passed through.
        back();
        back();
        return args;
    }
}
