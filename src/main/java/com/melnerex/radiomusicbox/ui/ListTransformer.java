package com.melnerex.radiomusicbox.ui;

import java.util.List;

// Hands the received list to DiscoverFragment and returns it unchanged
public final class ListTransformer implements i.a.m.d {

  public static final ListTransformer INSTANCE = new ListTransformer();

  private ListTransformer() {
  }

  @Override
  public final Object a(Object it) {
    List list = (List) it;
    // Passes the list on as a side effect; the same list instance is returned.
    DiscoverFragment.access$300(list);
    return list;
  }
}
