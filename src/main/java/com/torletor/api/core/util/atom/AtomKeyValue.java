package com.torletor.api.core.util.atom;

import java.util.Map;

/**
 * Key and value of a single map entry.
 */
public class AtomKeyValue {
  private Object key;
  private Object value;

  /**
   * Key and value are copied here, so later changes to the map entry do not reach this object.
   */
  public AtomKeyValue(Map.Entry<?, ?> e) {
    this.key = e.getKey();
    this.value = e.getValue();
  }
}
