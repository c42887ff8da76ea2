/*
 * Shows the VideoModel items held by the library's MultiSelectAdapter in item_video rows, filling
 * in the name and a line with the length and resolution. A tap reports the holder's current
 * adapter position to OnItemClickListener. Holder is shared with MusicAdapter, which uses the same
 * layout.
 */
package app.lorvobex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvobex.util.MediaUtils;

import com.yalantis.multiselection.lib.MultiSelectAdapter;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.VideoModel;

/**
 * Rows of videos (name, length and size in pixels); a tap reports the row's position.
 */
public class VideoListAdapter extends MultiSelectAdapter<VideoModel, VideoListAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener listener;

    public VideoListAdapter(Context context, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder holder = new Holder(inflater.inflate(R.layout.item_video, parent, false));
        // Read at tap time, so a recycled holder reports the row it now shows.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // getItemAt reads from the list the MultiSelectAdapter holds, which setItems fills.
        VideoModel video = getItemAt(position);
        holder.name.setText(video.getName());
        // The duration is held as a string of milliseconds and must parse as a long, or
        // NumberFormatException is thrown; a 1280x720 clip shows the formatted length, two spaces,
        // then "1280x720".
        holder.info.setText(MediaUtils.formatDuration(Long.parseLong(video.getDuration()))
                + "  " + video.getResolution());
    }

    /**
     * Finds the two text views once per inflated row, so binding does no view lookups.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView info;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_name);
            info = view.findViewById(R.id.tv_info);
        }
    }
}
