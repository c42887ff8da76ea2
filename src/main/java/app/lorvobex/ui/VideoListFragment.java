/*
 * Base for list screens that use fragment_list. showVideos builds a fresh VideoListAdapter for the
 * given list and listener, puts it on the RecyclerView, and shows the empty text only when the
 * list has no items.
 */
package app.lorvobex.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvobex.adapter.VideoListAdapter;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;

import java.util.List;

/**
 * A screen listing videos, with an empty text when there is none.
 */
public abstract class VideoListFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    protected void showVideos(List<VideoModel> videos, VideoListAdapter.OnItemClickListener listener) {
        VideoListAdapter adapter = new VideoListAdapter(getContext(), listener);
        adapter.setItems(videos);
        RecyclerView list = findView(R.id.rv_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // videos must not be null; an empty list shows tv_empty and leaves the list blank.
        findView(R.id.tv_empty).setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
