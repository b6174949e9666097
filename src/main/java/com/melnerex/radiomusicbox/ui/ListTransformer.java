package com.melnerex.radiomusicbox.ui;

import io.reactivex.functions.Function;

import java.util.List;

// Hands the received list to DiscoverFragment and returns it unchanged
public final class ListTransformer implements Function {

  public static final ListTransformer INSTANCE = new ListTransformer();

  private ListTransformer() {
  }

  @Override
  public final Object apply(Object it) {
    List list = (List) it;
    // Passes the list on as a side effect; the same list instance is returned.
    DiscoverFragment.setSearchResult(list);
    return list;
  }
}
