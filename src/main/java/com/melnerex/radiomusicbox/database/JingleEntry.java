/*
 * Marker object built for each jingle row; its constructor keeps no state.
 */
package com.melnerex.radiomusicbox.database;

class JingleEntry {
    JingleEntry(long id){

    }
}
