/*
 * Reads the chosen tool from the arguments in setupToolbar, which BaseFragment runs before
 * initViews, so the title and the tap handling always agree. A tap builds a bundle for the next
 * screen and adds that screen over this one.
 */
package app.lorvobex.ui;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import app.lorvobex.util.MediaUtils;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;

import java.util.List;
import java.util.Locale;

/**
 * Lists the device's videos; a tap opens the tool chosen on the home screen ("actrion"): the
 * converter opens VideoToMp3Fragment, the editor and speed open TrimVideoFragment.
 */
public class VideoToolFragment extends VideoListFragment {
    private int action;

    public static VideoToolFragment newInstance(Bundle arguments) {
        VideoToolFragment fragment = new VideoToolFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // Read here because setupToolbar runs first; openVideo relies on this field being set.
        action = getArguments().getInt("actrion");
        // Any value other than converter or speed gets the editor title.
        setupBackToolbar(action == HomeFragment.OPEN_CONVERTER ? R.string.video_to_mp3
                : action == HomeFragment.OPEN_SPEED ? R.string.speed : R.string.video_editor);
    }

    @Override
    public void initViews() {
        List<VideoModel> videos = MediaUtils.getVideos(getContext(), 0, null, true);
        showVideos(videos, position -> openVideo(videos.get(position)));
    }

    private void openVideo(VideoModel video) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("video_model", video);
        // Lowercased with a fixed locale, so ".MP4" and ".3GP" still match.
        String path = video.getPath().toLowerCase(Locale.US);
        if (action == HomeFragment.OPEN_CONVERTER) {
            // The converter only needs the video and whether it is an MP4.
            bundle.putBoolean("extra_is_mp4_video", path.endsWith(".mp4"));
            navigateTo(VideoToMp3Fragment.newInstance(bundle), containerId);
            return;
        }
        bundle.putInt("actrion", action);
        bundle.putString("video_resolution", video.getResolution());
        bundle.putBoolean("extra_is_silent_video",
                MediaUtils.getMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null);
        // The stored string of milliseconds is parsed here; a non-numeric value throws
        // NumberFormatException.
        bundle.putLong("extra_duration", Long.parseLong(video.getDuration()));
        bundle.putBoolean("extra_is_3gp_video", path.endsWith(".3gp"));
        navigateTo(TrimVideoFragment.newInstance(bundle), containerId);
    }
}
