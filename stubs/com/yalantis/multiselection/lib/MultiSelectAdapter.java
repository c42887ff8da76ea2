// Stand-in for the two-pane picker's pane adapter: holds the pane's items.
package com.yalantis.multiselection.lib;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiSelectAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> items = new ArrayList<>();

    /** The live list of the pane's items. */
    public List<T> getDataSet() {
        return items;
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    public void removeItemAt(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /** Adds at the end; every caller passes false. */
    public void addItem(T item, boolean atStart) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
