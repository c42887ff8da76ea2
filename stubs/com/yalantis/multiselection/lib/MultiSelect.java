// Stand-in for the two-pane picker: moves items between the list and the picks.
package com.yalantis.multiselection.lib;

import java.util.ArrayList;

public class MultiSelect<T> {

    private final MultiSelectAdapter<T, ?> left;
    private final MultiSelectAdapter<T, ?> right;

    MultiSelect(MultiSelectAdapter<T, ?> left, MultiSelectAdapter<T, ?> right) {
        this.left = left;
        this.right = right;
    }

    /** Moves the left item at position to the end of the picks. */
    public void select(int position) {
        T item = left.getItemAt(position);
        left.removeItemAt(position);
        right.addItem(item, false);
    }

    /** Moves the picked item at position back to the end of the list. */
    public void deselect(int position) {
        T item = right.getItemAt(position);
        right.removeItemAt(position);
        left.addItem(item, false);
    }

    public ArrayList<T> getSelectedItems() {
        return new ArrayList<>(right.getDataSet());
    }
}
