// Stand-in for com.dpro.widgets.WeekdaysPicker (WeekdaysPicker widget), which no registry here
// serves: a row of seven day toggles.
package com.dpro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Seven toggles, Sunday to Saturday; days are Calendar's numbers (Calendar.SUNDAY = 1 to
 * Calendar.SATURDAY = 7).
 */
public class WeekdaysPicker extends LinearLayout {

    private static final String LABELS = "SMTWTFS";

    private final ToggleButton[] days = new ToggleButton[7];
    private OnWeekdaysChangeListener listener;

    public WeekdaysPicker(Context context) {
        this(context, null);
    }

    public WeekdaysPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < days.length; i++) {
            final int day = i + 1;
            ToggleButton toggle = new ToggleButton(context);
            String label = String.valueOf(LABELS.charAt(i));
            toggle.setTextOn(label);
            toggle.setTextOff(label);
            toggle.setChecked(false);
            toggle.setMinWidth(0);
            toggle.setMinimumWidth(0);
            // A click has already toggled the button when the listener runs.
            toggle.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onChange(this, day, getSelectedDays());
                }
            });
            addView(toggle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            days[i] = toggle;
        }
    }

    /**
     * Checks exactly the given days; the listener is not called.
     */
    public void setSelectedDays(List<Integer> selectedDays) {
        for (int i = 0; i < days.length; i++) {
            days[i].setChecked(selectedDays.contains(i + 1));
        }
    }

    /**
     * The checked days in ascending order.
     */
    public List<Integer> getSelectedDays() {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            if (days[i].isChecked()) {
                selected.add(i + 1);
            }
        }
        return selected;
    }

    /**
     * A picker that is not editable ignores touches and passes them on (e.g. to its list row).
     */
    public void setEditable(boolean editable) {
        for (ToggleButton toggle : days) {
            toggle.setClickable(editable);
            toggle.setFocusable(editable);
        }
    }

    public void setOnWeekdaysChangeListener(OnWeekdaysChangeListener listener) {
        this.listener = listener;
    }

    public interface OnWeekdaysChangeListener {
        void onChange(View view, int clickedDayOfWeek, List<Integer> selectedDays);
    }
}
