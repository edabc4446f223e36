package com.torletor.api.core.util.atom;

/**
 * An Atom link with its rel and href.
 */
public class AtomLink {
  private AtomAttribute rel;
  private AtomAttribute href;

  /**
   * Both strings are passed on unchecked; null or empty values are kept.
   */
  public AtomLink(String rel, String href) {
    this.rel = new AtomAttribute(rel);
    this.href = new AtomAttribute(href);
  }
}
