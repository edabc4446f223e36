/*
 * Holds one string value that toString returns unchanged.
 */
package com.torletor.api.core.util.atom;

/**
 * An Atom attribute
 */
public class AtomAttribute {
  private String value;

  public AtomAttribute(String value) {
    this.value = value;
  }

  public String toString() {
    return value;
  }
}
