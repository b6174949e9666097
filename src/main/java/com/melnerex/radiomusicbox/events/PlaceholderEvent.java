/*
 * Event type without fields; instances differ only by their class.
 */
package com.melnerex.radiomusicbox.events;

public class PlaceholderEvent {
}
