// Stand-in for com.bignerdranch.android.multiselector.SwappingHolder (recyclerview-multiselect),
// which no registry here serves: only the members StationListAdapter calls.
package com.bignerdranch.android.multiselector;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder that shows its MultiSelector's state: the selection-mode background while the selector
 * is selectable (the default one otherwise), and itemView activated while its position is selected.
 */
public class SwappingHolder extends RecyclerView.ViewHolder {

    private final MultiSelector selector;
    private Drawable selectionModeBackground;
    /**
     * Null until set here, so a refresh outside selection mode clears itemView's own background;
     * the library starts from the background itemView already has.
     */
    private Drawable defaultModeBackground;

    public SwappingHolder(View itemView, MultiSelector selector) {
        super(itemView);
        this.selector = selector;
        selector.bindHolder(this);
        // A holder bound to another position is laid out again, so its state is read again then.
        itemView.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> refresh());
    }

    public void setSelectionModeBackgroundDrawable(Drawable drawable) {
        selectionModeBackground = drawable;
        refresh();
    }

    public void setDefaultModeBackgroundDrawable(Drawable drawable) {
        defaultModeBackground = drawable;
        refresh();
    }

    void refresh() {
        Drawable background = selector.isSelectable() ? selectionModeBackground : defaultModeBackground;
        if (itemView.getBackground() != background) {
            itemView.setBackground(background);
        }
        itemView.setActivated(selector.isSelected(getLayoutPosition()));
    }
}
