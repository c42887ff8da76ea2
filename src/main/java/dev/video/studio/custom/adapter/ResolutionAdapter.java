/*
 * Passes its items straight to ArrayAdapter, which shows each one through toString in the given
 * row layout.
 */
package dev.video.studio.custom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The sizes of the save dialog's resolution spinner.
 */
public class ResolutionAdapter<T> extends ArrayAdapter<T> {

    public ResolutionAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }
}
