/*
 * Holds the state of one remote desktop client session: an RDPProxy created on first request and a
 * tunnel fixed at first use. SessionStore creates these and caches them by id, and access to the
 * proxy and tunnel is synchronized on the session itself.
 */
package com.drariria.rdpserver.rdplayer;

import com.drariria.rdpserver.RDPProxy;
import com.drariria.rdpserver.common.ConnectionOption;

import org.webbitserver.WebSocketConnection;

public final class RDPSession implements Cloneable {
	public String id;
	public String server;
	private boolean active = false;

	/**
	 * need lock
	 */
	private transient RDPProxy proxy;

	private transient IRDPTunnel tunnelPool;

	public RDPSession( ) {

	}

	/**
	 * Only id is copied; server, active, proxy and tunnel keep their defaults in the copy.
	 */
	public final Object clone( ) {

		RDPSession session = new RDPSession( );
		session.id = this.id;
		return session;
	}

	public synchronized final RDPProxy getProxy( ConnectionOption connectOption ) {
		if ( proxy == null ) {
			this.proxy = new RDPProxy( connectOption );
		}
		return proxy;
	}

	/**
	 * If dont exist , don't create proxy object
	 */
	public synchronized final RDPProxy getProxy( ) {
		return this.proxy;
	}

	/**
	 * An existing proxy is required; it is told to exit its remote side before a new one built
	 * from the option replaces it.
	 */
	public synchronized final RDPProxy replaceProxy( ConnectionOption connectOption ) {
		this.proxy.exitRemote( );
		this.proxy = new RDPProxy( connectOption );
		return this.proxy;
	}

	/**
	 * The first call fixes the tunnel type and connection; later calls return that same tunnel and
	 * ignore both arguments.
	 */
	public synchronized final IRDPTunnel getTurnnelPool( boolean binaryEnabled,
			WebSocketConnection conn ) {
		if ( tunnelPool == null ) {
			tunnelPool = binaryEnabled ? new RDPBinaryTurnnel( conn ) : new RDPTurnnel( conn );
		}
		return tunnelPool;
	}

	public boolean firstConnect( ) {
		return proxy == null;
	}

	public String getId( ) {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public String getServer( ) {
		return server;
	}

	public void setServer( String server ) {
		this.server = server;
	}

	public boolean isActive( ) {
		return active;
	}

	public void setActive( boolean active ) {
		this.active = active;
	}

}
