/*
 * Receives the ordered videos and their total milliseconds in its arguments. The toolbar save item
 * opens SaveTask with a timestamped name, and this fragment, as SaveNameCallback, turns an
 * accepted name into an ffmpeg-style argument list. That list is sent to ConvertService together
 * with the output path and length. Empty or invalid names only show toasts, and the dialog stays
 * open.
 */
package app.lorvobex.ui;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.lorvobex.callback.SaveNameCallback;
import app.lorvobex.task.SaveTask;
import app.lorvobex.util.MediaUtils;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;
import dev.video.studio.service.ConvertService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows the chosen videos in order and their total length; save joins them, in that order and
 * scaled to the first one's size, through ConvertService.
 */
public class VideoMergerFragment extends VideoListFragment implements SaveNameCallback {
    private List<VideoModel> videos;
    private long totalDuration;
    /**
     * Kept so that cancelSave can close the dialog it opened; replaced on each save tap.
     */
    private SaveTask saveTask;

    public static VideoMergerFragment newInstance(Bundle arguments) {
        VideoMergerFragment fragment = new VideoMergerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setupBackToolbar(R.string.merger);
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
            // Gives "VM_" followed by the date and time as yyyyMMdd_HHmmss; Locale.US keeps the
            // digits plain ASCII whatever the device locale.
            String name = "VM_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
            saveTask = new SaveTask(getContext(), this, name, getString(R.string.save));
            saveTask.show();
            return true;
        });
    }

    @Override
    public void initViews() {
        videos = getArguments().getParcelableArrayList("list_video");
        totalDuration = getArguments().getLong("duration_video_merger");
        // Taps do nothing here; the list is only for review.
        showVideos(videos, position -> {
        });
        TextView total = findView(R.id.tv_total);
        total.setText(MediaUtils.formatDuration(totalDuration));
        total.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveName(String name, String ext) {
        // The same folder the settings screen shows; mkdirs creates any missing parent folders and
        // does nothing when the folder already exists.
        File folder = new File(SettingsFragment.getSaveFolder());
        folder.mkdirs();
        String outputPath = new File(folder, name + ".mp4").getAbsolutePath();
        // An existing file is never overwritten: the toast reports it, and because the dialog was
        // already dismissed, the user saves again under another name.
        if (new File(outputPath).exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each video is scaled to the first one's size and a silent one gets silence for its length,
        // then the video and audio streams are joined in order:
        // "[0:v]scale=W:H,setsar=1[v0];...anullsrc,atrim=duration=2.0[s1];[v0][0:a][v1][s1]concat=n=2:v=1:a=1[v][a]".
        String size = videos.get(0).getResolution().replace('x', ':');
        List<String> command = new ArrayList<>();
        StringBuilder scale = new StringBuilder();
        StringBuilder concat = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            command.add("-i");
            command.add(videos.get(i).getPath());
            scale.append("[").append(i).append(":v]scale=").append(size).append(",setsar=1[v").append(i).append("];");
            String audio = i + ":a";
            // A null HAS_AUDIO value marks a video with no audio track, whose [i:a] label would
            // not exist.
            if (MediaUtils.getMetadata(videos.get(i).getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null) {
                audio = "s" + i;
                // Durations are in milliseconds, so 2500 becomes 2.5 seconds of silence.
                scale.append("anullsrc,atrim=duration=").append(Long.parseLong(videos.get(i).getDuration()) / 1000.0)
                        .append("[").append(audio).append("];");
            }
            // Each segment contributes its video label and then its audio label, in list order,
            // which is the order concat joins them.
            concat.append("[v").append(i).append("][").append(audio).append("]");
        }
        // With three videos this ends "concat=n=3:v=1:a=1[v][a]", giving one video output and one
        // audio output.
        concat.append("concat=n=").append(videos.size()).append(":v=1:a=1[v][a]");
        // The scale chains come first in the filter graph, followed by the concat; both outputs
        // are mapped, and the ultrafast preset favours encode speed over file size.
        Collections.addAll(command, "-filter_complex", scale.toString() + concat, "-map", "[v]",
                "-map", "[a]", "-preset", "ultrafast", outputPath);
        // The first video's path is sent as the source, and totalDuration in milliseconds serves
        // as the job length; the last extra is whole seconds, truncated, so 61500 ms gives 61.
        requireContext().startService(new Intent(getContext(), ConvertService.class)
                .setAction("action_convert")
                .putExtra("extra_command_execute", command.toArray(new String[0]))
                .putExtra("extra_video_path", videos.get(0).getPath())
                .putExtra("extra_video_title", name)
                .putExtra("extra_new_video_path", outputPath)
                .putExtra("extra_duration", totalDuration)
                .putExtra("extra_type_convert", 0)
                .putExtra("extra_duration_destination_file", (int) (totalDuration / 1000)));
    }

    @Override
    public void cancelSave() {
        // Closes the name dialog that the save item opened.
        saveTask.dismiss();
    }

    @Override
    public void onInvalidCharacter() {
        // The dialog stays open, so the user can correct the name in place.
        Toast.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyName() {
        Toast.makeText(getContext(), getString(R.string.name_file_can_not_empty), Toast.LENGTH_SHORT).show();
    }
}
