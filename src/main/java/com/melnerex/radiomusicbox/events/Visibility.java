/*
 * Two states, show and hide, held in a single enum.
 */
package com.melnerex.radiomusicbox.events;

public enum Visibility {SHOW,HIDE};
