/*
 * Binds a list of MusicModel into the same row layout and holder as VideoListAdapter, showing each
 * song's name and formatted length. A row tap forwards the holder's current adapter position to
 * the MusicClickListener, and setData swaps in a new list and redraws every row.
 */
package app.lorvobex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvobex.util.MediaUtils;

import dev.video.mixer.edito.cutter.R;
import dev.video.studio.model.MusicModel;

import java.util.List;

/**
 * Rows of the device's songs (name and length); a tap reports the row's position.
 */
public class MusicAdapter extends RecyclerView.Adapter<VideoListAdapter.Holder> {

    /**
     * Receives the tapped row's position; the caller looks the song up in its own list.
     */
    public interface MusicClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final MusicClickListener listener;
    /**
     * Not final because setData replaces it; the adapter reads it directly, so it must not be
     * null.
     */
    private List<MusicModel> data;

    public MusicAdapter(Context context, List<MusicModel> data, MusicClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.listener = listener;
    }

    public void setData(List<MusicModel> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VideoListAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VideoListAdapter.Holder holder = new VideoListAdapter.Holder(inflater.inflate(R.layout.item_video, parent, false));
        // The position is read at tap time, not at creation, because the holder is recycled across
        // rows.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoListAdapter.Holder holder, int position) {
        MusicModel music = data.get(position);
        holder.name.setText(music.getName());
        holder.info.setText(MediaUtils.formatDuration(music.getDuration()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
