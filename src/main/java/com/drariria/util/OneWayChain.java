package com.drariria.util;

/**
 * next() returns the following link, or null at the end.
 */
public interface OneWayChain {

  /**
   * Get the next chain.
   */
  public OneWayChain next();

}
