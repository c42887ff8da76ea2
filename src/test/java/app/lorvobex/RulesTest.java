/*
 * Unit checks of pure helpers without the Android runtime: resolution lists keep the source aspect
 * on even sizes, progress comes from the time field capped by the second argument, and the
 * extension comes from the file name alone.
 */
package app.lorvobex;

import static app.lorvobex.util.MediaUtils.getExtension;
import static app.lorvobex.util.MediaUtils.parseProgress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.lorvobex.helper.ResolutionUtils;

import org.junit.Test;

public class RulesTest {

    @Test
    public void resolutionsKeepTheAspectOnEvenSizes() {
        assertEquals("720x1280 480x854 360x640 240x426 144x256", ResolutionUtils.getResolutions(1280, 720, false));
        assertEquals("352x288 176x144 128x96", ResolutionUtils.getResolutions(480, 640, true));
    }

    @Test
    public void progressIsReadFromTheTimeAndCapped() {
        String line = "size=     512kB time=00:01:15.40 bitrate=  55.6kbits/s speed=50x";
        // time=00:01:15.40 is 75 s, giving 75 under a cap of 100 and 60 under a cap of 60; a line
        // without a time throws.
        assertEquals(75, parseProgress(line, 100));
        assertEquals(60, parseProgress(line, 60));
        assertThrows(IllegalArgumentException.class, () -> parseProgress("Press [q] to stop", 100));
    }

    @Test
    public void extensionIsTakenFromTheFileNameOnly() {
        assertEquals(".mp4", getExtension("/sdcard/a.b/clip.mp4"));
        // A dot in a folder name is ignored, and a name without a dot gives no extension.
        assertEquals("", getExtension("/sdcard/a.b/clip"));
    }
}
