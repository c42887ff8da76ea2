/*
 * Starts the app and checks that the home fragment is on top with its six tool tiles and two
 * toolbar items shown and laid out, the settings item reading Settings.
 */
package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.lorvobex.host.AppTest;
import app.lorvobex.ui.HomeFragment;

import dev.video.mixer.edito.cutter.R;

import org.junit.Test;

public class HomeTest extends AppTest {

    @Test
    public void homeShowsSixTilesAndTwoToolbarItems() {
        start();
        assertTrue(top() instanceof HomeFragment);
        int[] tiles = {R.id.iv_video_editor, R.id.iv_speed, R.id.iv_mp3_convert, R.id.iv_merger,
                R.id.iv_my_studio, R.id.iv_more_app};
        for (int id : tiles) {
            TextView tile = view(id);
            // A tile passes only if shown, measured wider than zero and labelled, so a tile that
            // is hidden or not laid out fails.
            assertTrue(tile.isShown() && tile.getWidth() > 0 && tile.getText().length() > 0);
        }
        for (int id : new int[]{R.id.item_ads, R.id.item_setting}) {
            View item = ((HomeFragment) top()).getToolbar().findViewById(id);
            assertTrue(item.isShown() && item.getWidth() > 0);
        }
        assertEquals("Settings", ((TextView) ((HomeFragment) top()).getToolbar().findViewById(R.id.item_setting)).getText().toString());
    }
}
