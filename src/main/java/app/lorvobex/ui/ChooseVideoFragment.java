/*
 * Lets the user pick two or more device videos in a two-pane multi-select view and passes them to
 * the merge screen. initViews loads every video into the left adapter, makes taps in the left pane
 * select and in the right pane deselect, and registers a receiver that moves videos by path from
 * the left list into the right one. The select action sums the selected durations and opens
 * VideoMergerFragment. The search action opens VideoPickerFragment with the videos not yet
 * selected. The receiver is unregistered in onDestroy.
 */
package app.lorvobex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.lorvobex.adapter.SelectedVideoAdapter;
import app.lorvobex.adapter.VideoListAdapter;
import app.lorvobex.util.MediaUtils;
import app.lorvobex.util.toast.ToastUtils;

import com.yalantis.multiselection.lib.MultiSelect;
import com.yalantis.multiselection.lib.MultiSelectBuilder;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

public class ChooseVideoFragment extends BaseFragment {
    /**
     * Built in initViews; the adapter tap lambdas read it only when a tap happens, which is after
     * it has been assigned.
     */
    private MultiSelect<VideoModel> selector;
    private List<VideoModel> allVideos = new ArrayList<>();
    private TextView noVideoText;
    private VideoListAdapter videoAdapter;
    private SelectedVideoAdapter selectedAdapter;
    private View emptyLayout;
    /**
     * Copied from the selector just before it is used, so it can lag behind the panes between
     * actions.
     */
    private List<VideoModel> selectedVideos = new ArrayList<>();

    public ChooseVideoFragment() {
    }

    public static ChooseVideoFragment newInstance() {
        Bundle args = new Bundle();
        ChooseVideoFragment fragment = new ChooseVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_details_select_folder;
    }

    /**
     * Moves each left-pane entry whose path matches the broadcast "model" extra into the right
     * pane. After a removal, i-- makes the loop check the item that shifted into slot i, so
     * duplicates are all moved. The extras must be non-null.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "update_choose_video":
                        String path = intent.getExtras().getString("model");
                        for (int i = 0; i < videoAdapter.getDataSet().size(); i++) {
                            if (videoAdapter.getDataSet().get(i).getPath().equals(path)) {
                                VideoModel model = videoAdapter.getItemAt(i);
                                videoAdapter.removeItemAt(i);
                                selectedAdapter.addItem(model, false);
                                i--;
                            }
                        }
                        break;

                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when initViews did not run; the catch lets super.onDestroy still run.
        try {
            getContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.select_file));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_details_gallery_folder);
        getToolbar().setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_select_file:
                    saveSelection();
                    // Merging needs at least two clips; with fewer, only a warning is shown.
                    if(selectedVideos.size() < 2){
                        ToastUtils.makeText(getContext(), getString(R.string.you_need_to_have), ToastUtils.TYPE_WARNING, Toast.LENGTH_SHORT).show();
                    } else {
                        long duration = 0;
                        for (VideoModel videoModel: selectedVideos) {
                            // getDuration must hold a plain integer string, or parseLong
                            // throws NumberFormatException.
                            duration += Long.parseLong(videoModel.getDuration());
                        }
                        Bundle bundle = new Bundle();
                        // The cast requires the selector's list to be an ArrayList at runtime.
                        bundle.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) selectedVideos);
                        bundle.putLong("duration_video_merger", duration);
                        navigateForResult(VideoMergerFragment.newInstance(bundle), containerId);
                    }
                    break;
                case R.id.item_search:
                    // Reloads all videos and removes each selected one by path. The break right
                    // after remove leaves the inner for-each before its iterator can throw
                    // ConcurrentModificationException. This branch also refreshes selectedVideos
                    // as a side effect.
                    List<VideoModel> listVideo = MediaUtils.getVideos(getContext(),0, null, true);
                    if (selector.getSelectedItems().size() > 0) {
                        selectedVideos = selector.getSelectedItems();
                        for (VideoModel videoModel : selectedVideos) {
                            for (VideoModel model : listVideo) {
                                if (videoModel.getPath().equals(model.getPath())) {
                                    listVideo.remove(model);
                                    break;
                                }
                            }
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) listVideo);
                    navigateTo(VideoPickerFragment.newInstance(bundle), containerId);
                    break;
            }
            // Every menu click is reported as handled, including unmatched ids.
            return true;
        });
    }

    @Override
    public void initViews() {
        noVideoText = findView(R.id.tv_no_audio);
        emptyLayout = findView(R.id.viewDetailsSelectFolder);
        MultiSelectBuilder<VideoModel> builder = new MultiSelectBuilder<>(VideoModel.class)
                .withContext(getActivity())
                .mountOn(findView(R.id.viewDetailsSelectFolder))
                .withSidebarWidth(62);
        // The adapters must be attached to the builder before build creates the selector.
        setupAdapters(builder);
        selector = builder.build();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_choose_video");
        getContext().registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * The return value is always false and the toolbar handler ignores it.
     */
    public boolean saveSelection() {
        selectedVideos = selector.getSelectedItems();
        return false;
    }

    private void setupAdapters(MultiSelectBuilder<VideoModel> builder) {
        allVideos = MediaUtils.getVideos(getContext(),0, null, true);
        videoAdapter = new VideoListAdapter(getContext(), position -> selector.select(position));
        selectedAdapter = new SelectedVideoAdapter(getContext(), position -> selector.deselect(position));

        videoAdapter.setItems(allVideos);
        builder.withLeftAdapter(videoAdapter).withRightAdapter(selectedAdapter);
        // With no videos, only the no-video label is shown and the selection panes are hidden.
        if (allVideos.size() == 0) {
            noVideoText.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            noVideoText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
}
