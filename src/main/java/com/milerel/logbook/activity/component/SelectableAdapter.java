package com.milerel.logbook.activity.component;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final String TAG = "d";

    /**
     * Adapter positions in selection order, each held at most once.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    private int selectionMode = 1;

    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public boolean isSelected(int position) {
        // position is boxed, so this compares values rather than using an index.
        return selectedPositions.contains(position);
    }

    /**
     * With notify false the caller must refresh the row itself.
     */
    public void toggleSelection(int position, boolean notify) {
        // early return if not a valid position
        if (position < 0) return;

        // find (if any) index (not position) of entry in Positions list
        int itemPosIndex = selectedPositions.indexOf(position);

        // if position is not already selected, add it to selection
        if (itemPosIndex == -1) {
            selectedPositions.add(position);
        }
        // it was already selected so remove it from selection
        else {
            selectedPositions.remove(itemPosIndex);
        }

        if (notify) notifyItemChanged(position);
    }

    public void clearSelection() {
        Iterator<Integer> selectedIterator = selectedPositions.iterator();

        while (selectedIterator.hasNext()) {
            int position = selectedIterator.next();
            // Removing through the iterator avoids ConcurrentModificationException while each
            // cleared row is notified.
            selectedIterator.remove();  // modifies the Positions ArrayList
            notifyItemChanged(position);
        }
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        // Returns the live list, so changes made by the caller alter the selection.
        return selectedPositions;
    }
}
