/*
 * Keeps the process-wide registry of remote desktop sessions: one map links a server to a session
 * id, and the other links an id to its RDPSession. Every map access runs under one private lock,
 * and getInstance creates the single shared store on first use.
 */
package com.drariria.rdpserver.rdplayer;

import java.util.HashMap;

public class SessionStore {

	private HashMap< String , String > serverCache;

	private HashMap< String , RDPSession > sessionCache = new HashMap< String , RDPSession >( );


	public static SessionStore instance = null;

	public synchronized static SessionStore getInstance( ) {
		if ( instance == null ) {
			instance = new SessionStore( );
		}
		return instance;
	}

	private final Object lock;

	private SessionStore( ) {
		serverCache = new HashMap< String , String >( );
		lock = new Object( );
	}

	public boolean haveSession( String server ) {
		synchronized ( lock ) {
			return serverCache.containsKey( server );
		}
	}

	public String getSessionId( String server ) {
		synchronized ( lock ) {
			return serverCache.get( server );
		}
	}

	/**
	 * Writes to serverCache under the lock, as removeServer does.
	 */
	public void addServer( String server, String id ) {
		synchronized ( lock ) {
			// A second id for the same server replaces the first.
			serverCache.put( server, id );
		}
	}

	public void removeServer( String server ) {
		synchronized ( lock ) {
			serverCache.remove( server );
		}
	}

	public RDPSession getSession( String id ) {
		// This first lookup takes the lock on the plain HashMap, so it cannot race with
		// writers.
		RDPSession session;
		synchronized ( lock ) {
			session = sessionCache.get( id );
		}
		if ( session != null )
			return session;
		// The map is checked again under the lock because another thread may have created the
		// session between the two blocks. A miss here builds and stores a new empty session, so
		// this method never returns null.
		synchronized ( lock ) {
			session = sessionCache.get( id );
			if ( session != null )
				return session;
			session = new RDPSession( );
			sessionCache.put( id, session );
			return session;
		}

	}

	public void remove( String sessionId ) {
		synchronized ( lock ) {
			sessionCache.remove( sessionId );
		}
	}
}
