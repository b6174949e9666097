/*
 * Two values, one for starting ads and one for stopping them.
 */
package com.melnerex.radiomusicbox.events;

public enum AdsEvent {
    ADS_START,
    ADS_STOP
}
