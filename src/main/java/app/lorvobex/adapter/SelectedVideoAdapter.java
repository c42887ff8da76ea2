/*
 * Behaves exactly like VideoListAdapter, with the same rows, selection handling and tap reporting,
 * and adds nothing to it.
 */
package app.lorvobex.adapter;

import android.content.Context;

/**
 * The right pane of the video picker: the chosen videos, in the order they were chosen.
 */
public class SelectedVideoAdapter extends VideoListAdapter {

    public SelectedVideoAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
    }
}
