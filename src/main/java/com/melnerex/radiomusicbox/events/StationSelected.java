/*
 * Carries a single Station, fixed at construction, as a selection event.
 */
package com.melnerex.radiomusicbox.events;

import com.melnerex.radiomusicbox.model.Station;

public class StationSelected {

    public final Station station;

    public StationSelected(Station station) {
        this.station = station;
    }
}
