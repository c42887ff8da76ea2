package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import app.lorvobex.host.AppTest;
import app.lorvobex.host.Media;
import app.lorvobex.ui.TrimVideoFragment;

import dev.video.mixer.edito.cutter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class TrimTest extends AppTest {

    @Test
    public void trimFastCopiesTheRangeIntoTheOutputFolder() {
        addVideo("clip.mp4", 4, "320x240", true);
        start();
        click(R.id.iv_video_editor);
        RecyclerView list = view(R.id.rv_list);
        System.out.println("children " + list.getChildCount());
        idle();
        System.out.println("children " + list.getChildCount());
        list.getChildAt(0).performClick();
        idle();
        assertTrue(top() instanceof TrimVideoFragment);
        click(R.id.tv_trim);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();
        runConvertService();
        System.out.println("toast " + toast());
        File dir = new File(Environment.getExternalStorageDirectory(), "SampleClips");
        System.out.println(java.util.Arrays.toString(dir.list()));
        File out = dir.listFiles()[0];
        Media.Info info = Media.probe(out.getPath());
        assertEquals(4000, info.durationMs, 300);
    }
}
