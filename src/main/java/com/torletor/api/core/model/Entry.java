/*
 * Singly linked node holding one value; its constructor and fields are package-private, so chains
 * are built only within this package.
 */
package com.torletor.api.core.model;

import com.drariria.util.OneWayChain;

import java.io.Serializable;

public class Entry<V> implements OneWayChain,Serializable{
	V value;
	Entry<V> next = null;
	
	Entry(V v){
		value =v;
	}
	
	public V getValue(){
		return value;
	}

	public Entry<V> next() {
		return next;
	}

	public void setNext(Entry<V> next) {
		this.next = next;
	}
	
}
