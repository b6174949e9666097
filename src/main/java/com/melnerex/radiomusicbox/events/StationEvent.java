/*
 * Names which action (create, delete or update) applies to which Station; both fields are final
 * and set together in the constructor.
 */
package com.melnerex.radiomusicbox.events;

import com.melnerex.radiomusicbox.model.Station;

public class StationEvent {

    public enum StationAction {
        CREATE_STATION,
        DELETE_STATION,
        UPDATE_STATION
    }

    public final Station station;
    public final StationAction action;

    public StationEvent(StationAction action, Station station) {
        this.action = action;
        this.station = station;
    }
}
