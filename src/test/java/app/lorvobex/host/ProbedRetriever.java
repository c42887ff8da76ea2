/*
 * Registered for every test through AppTest's @Config, so each MediaMetadataRetriever the app
 * makes uses it. setDataSource runs ffprobe once and stores the duration, size and stream flags
 * through the base shadow, which serves them to extractMetadata. It also keeps the path that
 * getFrameAtTime later hands to ffmpeg, so setDataSource must be called first.
 */
package app.lorvobex.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's MediaMetadataRetriever: reads each file's metadata with Debian's ffprobe and its
 * frames with ffmpeg, where the device would decode them itself.
 */
@Implements(MediaMetadataRetriever.class)
public class ProbedRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Override
    public void setDataSource(DataSource dataSource) {
        // The base shadow records the source first, because the metadata below is stored against
        // it.
        super.setDataSource(dataSource);
        path = Media.pathOf(dataSource);
        Media.Info info = Media.probe(path);
        if (info == null) {
            // An unreadable file makes setDataSource itself fail with IllegalArgumentException.
            throw new IllegalArgumentException("can't read " + path);
        }
        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info.durationMs));
        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.width);
        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.height);
        // As on Android, HAS_AUDIO and HAS_VIDEO read "yes" when the stream exists and null
        // otherwise.
        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, info.audioCodec == null ? null : "yes");
        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, info.videoCodec == null ? null : "yes");
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // Microseconds become seconds for -ss, so 1500000 gives 1.5. The frame is scaled to 64 px
        // wide with an even height that keeps the aspect, so 320x240 gives 64x48, and it is piped
        // out as PNG.
        byte[] png = Media.run(true, "ffmpeg", "-v", "error", "-ss", String.valueOf(timeUs / 1e6), "-i", path,
                "-frames:v", "1", "-vf", "scale=64:-2", "-f", "image2pipe", "-c:v", "png", "-");
        // A failed run, or one with no bytes, gives null.
        return png == null || png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
