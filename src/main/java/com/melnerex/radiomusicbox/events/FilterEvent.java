package com.melnerex.radiomusicbox.events;

// Filter event
public enum FilterEvent {
    /**
     * Only value; it signals a change without carrying the filter.
     */
    FILTER_CHANGED
}
