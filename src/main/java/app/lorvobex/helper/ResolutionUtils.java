/*
 * Builds the list of output sizes offered for a video from its height, width and container type,
 * returned as one string of "WxH" entries separated by spaces.
 */
package app.lorvobex.helper;

public class ResolutionUtils {
    private static final int[] STANDARD_SIZES = {1080, 720, 480, 360, 240, 144};
    private static final int[][] H263_SIZES = {{1408, 1152}, {704, 576}, {352, 288}, {176, 144}, {128, 96}};

    /**
     * Space-separated "WxH" sizes the video can be scaled to. Other than 3gp: the source size, then
     * each standard size below the source's shorter side, keeping the aspect on even numbers. 3gp:
     * the H.263 sizes that fit inside the source, largest first (128x96 when none fits).
     */
    public static String getResolutions(int height, int width, boolean is3gp) {
        StringBuilder sb = new StringBuilder();
        if (is3gp) {
            for (int[] size : H263_SIZES) {
                if (size[0] <= width && size[1] <= height) {
                    append(sb, size[0], size[1]);
                }
            }
            if (sb.length() == 0) {
                append(sb, 128, 96);
            }
            return sb.toString();
        }
        append(sb, width, height);
        boolean portrait = height > width;
        int shorter = Math.min(width, height);
        int longer = Math.max(width, height);
        for (int size : STANDARD_SIZES) {
            if (size < shorter) {
                // For a 1920x1080 source, shorter is 1080 and longer is 1920; for 480 the other
                // side is 1920*480/1080 = 853.3, which becomes 854, so the list reads "1920x1080
                // 1280x720 854x480 640x360 426x240 256x144".
                int scaled = toEven((double) longer * size / shorter);
                int even = toEven(size);
                // Portrait sources put the standard size on the width, so the long side stays
                // vertical.
                if (portrait) {
                    append(sb, even, scaled);
                } else {
                    append(sb, scaled, even);
                }
            }
        }
        return sb.toString();
    }

    private static int toEven(double value) {
        // Halves the value, rounds to the nearest whole number and doubles it, so 853.3 becomes
        // 854 and 426.7 becomes 426.
        return (int) Math.round(value / 2) * 2;
    }

    private static void append(StringBuilder sb, int w, int h) {
        // Adds a separator only between entries, never before the first.
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(w).append('x').append(h);
    }
}
