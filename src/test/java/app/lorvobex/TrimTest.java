package app.lorvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.lorvobex.host.AppTest;
import app.lorvobex.host.Media;
import app.lorvobex.ui.TrimVideoFragment;

import dev.video.mixer.edito.cutter.R;

import org.junit.Test;

import java.io.File;

public class TrimTest extends AppTest {

    @Test
    public void trimFastCopiesTheRangeIntoTheOutputFolder() {
        addVideo("clip.mp4", 4, "320x240", true);
        start();
        openVideo(R.id.iv_video_editor, 0);
        assertTrue(top() instanceof TrimVideoFragment);
        setRange(view(R.id.video_timeline), 0.25f, 0.75f);
        click(R.id.tv_trim);
        dialog().findViewById(R.id.tv_ok).performClick();
        idle();
        runConvertService();
        assertEquals("Saved", toast());
        File out = new File(Environment.getExternalStorageDirectory(), "SampleClips").listFiles()[0];
        assertEquals(2000, Media.probe(out.getPath()).durationMs, 600);
    }
}
