/*
 * Shows the passed list in the shared list screen. A tap broadcasts the chosen path under "model"
 * and pops this screen's back-stack entry, returning to the screen that opened it; that screen
 * stayed added beneath and can receive the broadcast.
 */
package app.lorvobex.ui;

import android.content.Intent;
import android.os.Bundle;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;

import java.util.List;

/**
 * Lists the videos not chosen yet ("list_video"); a tap hands the video's path to
 * ChooseVideoFragment with the "update_choose_video" broadcast and goes back.
 */
public class VideoPickerFragment extends VideoListFragment {

    public static VideoPickerFragment newInstance(Bundle arguments) {
        VideoPickerFragment fragment = new VideoPickerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setupBackToolbar(R.string.select_file);
    }

    @Override
    public void initViews() {
        List<VideoModel> videos = getArguments().getParcelableArrayList("list_video");
        showVideos(videos, position -> {
            // The intent names no package or component, so every receiver registered for this
            // action gets it.
            requireContext().sendBroadcast(new Intent("update_choose_video")
                    .putExtra("model", videos.get(position).getPath()));
            getParentFragmentManager().popBackStack();
        });
    }
}
