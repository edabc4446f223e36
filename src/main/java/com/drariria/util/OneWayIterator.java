/*
 * Iterates a chain of OneWayChain nodes by following next() from a seed until it returns null.
 * Each iterator() call starts again at the seed.
 */
package com.drariria.util;

import java.util.Iterator;

/**
 * A simple one way iterator.
 */
public class OneWayIterator<T extends OneWayChain> implements Iterable<T> {

  private class Itr<E extends OneWayChain> implements Iterator<E> {

    E cur;
    E point;

    public Itr(E point) {
      this.point = point;
    }


    @Override
    public boolean hasNext() {
      if (point != null) {
        return true;
      }
      else {
        return false;
      }
    }


    @Override
    public E next() {
      // Past the end this returns null instead of throwing.
      cur = point;

      if (point != null) {
        point = (E) point.next();
      }

      return cur;
    }


    @Override
    public void remove() {
      // Clearing both references ends this iteration, and the chain itself is left unchanged.
      cur = null;
      point = null;
    }

  }

  T seed;


  public OneWayIterator(T seed) {
    this.seed = seed;
  }


  @Override
  public Iterator<T> iterator() {
    return new Itr<T>(seed);
  }


}
