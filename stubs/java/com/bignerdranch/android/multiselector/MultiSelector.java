// Stand-in for com.bignerdranch.android.multiselector.MultiSelector (recyclerview-multiselect),
// which no registry here serves: only the members StationListAdapter calls.
package com.bignerdranch.android.multiselector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Keeps the selected adapter positions and tells the holders bound to it when they change.
 */
public class MultiSelector {

    private final Set<Integer> selectedPositions = new TreeSet<>();
    private final Set<SwappingHolder> holders = Collections.newSetFromMap(new WeakHashMap<>());
    private boolean selectable;

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        refreshHolders();
    }

    /**
     * The id is not kept: positions are the selection.
     */
    public void setSelected(int position, long id, boolean selected) {
        if (selected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
        refreshHolders();
    }

    public void clearSelections() {
        selectedPositions.clear();
        refreshHolders();
    }

    /**
     * The selected positions in ascending order, as a copy.
     */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    boolean isSelectable() {
        return selectable;
    }

    boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    void bindHolder(SwappingHolder holder) {
        holders.add(holder);
    }

    private void refreshHolders() {
        for (SwappingHolder holder : new ArrayList<>(holders)) {
            holder.refresh();
        }
    }
}
