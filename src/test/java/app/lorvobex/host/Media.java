/*
 * Every tool call goes through run, which returns the standard output of ffmpeg or ffprobe, or
 * null. probe asks ffprobe for the duration and for each stream's type, codec, size and bit rate,
 * then folds the lines into an Info. video and audio generate files from ffmpeg's lavfi sources
 * and throw when ffmpeg fails. pathOf turns the DataSource that Robolectric keeps for a player or
 * retriever back into a file path for probe.
 */
package app.lorvobex.host;

import android.net.Uri;

import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test media made and read with Debian's ffmpeg and ffprobe.
 */
public final class Media {

    /**
     * What ffprobe reports of a file: its length and the first video and audio stream.
     */
    public static class Info {
        /**
         * 0 when ffprobe reports no duration.
         */
        public long durationMs;
        /**
         * Sizes stay as ffprobe prints them; the size and codec fields are null when the matching
         * stream is missing.
         */
        public String width, height, videoCodec, audioCodec;
        /**
         * 0 when the audio stream has no bit rate.
         */
        public long audioBitrate;
    }

    private Media() {
    }

    /**
     * Runs a command; its standard output, or null when it fails.
     */
    public static byte[] run(boolean quiet, String... command) {
        try {
            // A quiet run discards standard error; otherwise it goes to the test's output.
            Process process = new ProcessBuilder(command).redirectError(quiet
                    ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.INHERIT).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                // Standard output is read to the end before waitFor, so a long output can't block
                // the process on a full pipe.
                in.transferTo(out);
            }
            // A non-zero exit gives null, as does any exception, such as the tool missing from
            // PATH.
            return process.waitFor() == 0 ? out.toByteArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static Info probe(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        // compact=p=0 prints one line per section as key=value pairs split by '|', e.g.
        // codec_name=h264|codec_type=video|width=320|height=240|bit_rate=... for a stream and
        // duration=4.000000 for the format.
        byte[] out = run(true, "ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,codec_name,width,height,bit_rate", "-of", "compact=p=0", path);
        if (out == null) {
            return null;
        }
        Info info = new Info();
        for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
            String codec = field(line, "codec_name");
            // The null checks keep only the first video stream and the first audio stream.
            if (line.contains("codec_type=video") && info.videoCodec == null) {
                info.videoCodec = codec;
                info.width = field(line, "width");
                info.height = field(line, "height");
            } else if (line.contains("codec_type=audio") && info.audioCodec == null) {
                info.audioCodec = codec;
                String bitrate = field(line, "bit_rate");
                // ffprobe prints N/A where it knows no bit rate.
                info.audioBitrate = bitrate == null || bitrate.equals("N/A") ? 0 : Long.parseLong(bitrate);
            } else if (line.startsWith("duration=") && !line.contains("N/A")) {
                // Seconds to milliseconds: 4.000000 gives 4000.
                info.durationMs = Math.round(Double.parseDouble(field(line, "duration")) * 1000);
            }
        }
        return info;
    }

    private static String field(String line, String key) {
        // The value after key= in the first matching pair, or null.
        for (String part : line.split("\\|")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return null;
    }

    /**
     * The file path behind a MediaPlayer or MediaMetadataRetriever data source.
     */
    public static String pathOf(DataSource dataSource) {
        // Robolectric's DataSource keeps its source in a private field; a file: URI is cut down to
        // its path, and anything else is returned as is.
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        return source.startsWith("file:") ? Uri.parse(source).getPath() : source;
    }

    /**
     * A test-pattern video of the given length and size (a key frame each second), with a tone
     * unless silent.
     */
    public static File video(File dir, String name, int seconds, String size, boolean withAudio) {
        File file = new File(dir, name);
        String length = String.valueOf(seconds);
        // testsrc at 10 frames a second with -g 10 puts a key frame every second, and yuv420p
        // keeps the video playable by common decoders. -t sets the length and -shortest stops the
        // endless sine input with the picture. The container follows the file name's extension.
        byte[] done = withAudio
                ? run(false, "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", length,
                "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.getPath())
                : run(false, "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10",
                "-t", length, "-g", "10", "-pix_fmt", "yuv420p", file.getPath());
        if (done == null) {
            throw new IllegalStateException("ffmpeg could not make " + file);
        }
        return file;
    }

    /**
     * A tone of the given length; the extension picks the format.
     */
    public static File audio(File dir, String name, int seconds) {
        File file = new File(dir, name);
        if (run(false, "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=660:sample_rate=44100",
                "-t", String.valueOf(seconds), file.getPath()) == null) {
            throw new IllegalStateException("ffmpeg could not make " + file);
        }
        return file;
    }
}
