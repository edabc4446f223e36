/*
 * Keeps one static owner object: lock polls every 100 ms until no owner is set and then stores its
 * argument, and unlock releases only that owner.
 */
package com.drariria.rdpserver;

public class CommunicationMonitor {
	public static volatile Object locker = null;

	public static boolean locked(){
		return locker != null ? true : false;
	}

	public static synchronized void lock(Object id){
		if(locker != null) {
			while (locker != null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					System.err.println("InterruptedException: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		locker = id;
	}

	public static boolean unlock(Object id){
		// Reference comparison, so unlock with any object other than the one passed to lock
		// returns false.
		if(locker == id){
			locker = null;
			return true;
		}
		return false;
	}
}
