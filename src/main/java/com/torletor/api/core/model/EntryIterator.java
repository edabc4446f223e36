/*
 * Adapts an Entry chain to Iterable, and each iterator walks from the seed node to the null tail.
 */
package com.torletor.api.core.model;

import java.util.Iterator;

public class EntryIterator<V> implements Iterable<V> {
	Entry<V> seed;
	
	public EntryIterator(Entry<V> seed){
		this.seed = seed;
	}
	
	public EntryIterator<V>.Itr<V> iterator() {
		return new Itr<V>(seed);
	}
	
	private class Itr<E> implements Iterator<E> {
		Entry<E> point;
		
		public Itr(Entry<E> point){
			this.point = point;			
		}
		
		public boolean hasNext() {
			if(point!=null){
				return true;
			}
			return false;
		}

		/**
		 * Callers must check hasNext first. remove drops the rest of the traversal without
		 * changing the chain.
		 */
		public E next() {
			Entry<E> cur = point;
			if(point!=null){
			   point = point.next();
			}
			return cur.getValue();
		}

		public void remove() {
			point = null;
		}
		
	}
}
