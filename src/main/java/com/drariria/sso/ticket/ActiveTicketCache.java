package com.drariria.sso.ticket;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A TicketCache in memory whose tickets live for a given number of seconds after they are added.
 * Ticket ids are a prefix, a serial number and a random part, so they cannot be guessed.
 */
public abstract class ActiveTicketCache implements TicketCache {
	/**
	 * Each of the 20 characters is drawn from these 62, giving 62^20, about 7e35, possible random
	 * parts.
	 */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Both maps always hold the same keys. Every change updates both under the instance lock.
	 */
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private final Map<String, Long> stamps = new HashMap<String, Long>();
	private final long tolerance;
	private long serial = 0;
	private long lastSweep = System.currentTimeMillis();

	/**
	 * @param tolerance seconds a ticket stays valid
	 */
	public ActiveTicketCache(int tolerance) {
		// Milliseconds are computed in long arithmetic, so 7200 s gives 7,200,000 ms without int
		// overflow.
		this.tolerance = tolerance * 1000L;
	}

	/** The start of this cache's ticket ids, e.g. "ST". */
	protected abstract String getTicketPrefix();

	/** Whether the ticket has ended by itself, regardless of its age. */
	protected boolean isExpired(Ticket t) {
		return false;
	}

	@Override
	public synchronized String addTicket(Ticket t) throws TicketException {
		long now = System.currentTimeMillis();
		// Sweeps happen only when a ticket is added, and at most once per tolerance or per minute,
		// whichever is shorter. A 30 s tolerance sweeps every 30 s; 7200 s sweeps every 60 s.
		if (now - lastSweep > Math.min(tolerance, 60000L)) {
			sweep(now);
		}
		// The serial keeps ids distinct within this cache even if two random parts collide. An id
		// looks like "ST-42-" followed by 20 characters.
		StringBuilder id = new StringBuilder(getTicketPrefix()).append('-').append(++serial).append('-');
		for (int i = 0; i < 20; i++) {
			id.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		String ticketId = id.toString();
		if (tickets.containsKey(ticketId)) {
			throw new DuplicateTicketException();
		}
		tickets.put(ticketId, t);
		stamps.put(ticketId, now);
		return ticketId;
	}

	/**
	 * @return the ticket, or null when there is none under the id or it has timed out or expired
	 *         (it is then removed)
	 */
	@Override
	public synchronized Ticket getTicket(String ticketId) {
		Ticket t = tickets.get(ticketId);
		if (t == null) {
			return null;
		}
		// A ticket exactly tolerance old is still returned; it times out only after that. Its
		// stamp is present because both maps hold the same keys.
		if (System.currentTimeMillis() - stamps.get(ticketId) > tolerance || isExpired(t)) {
			deleteTicket(ticketId);
			return null;
		}
		return t;
	}

	@Override
	public synchronized void deleteTicket(String ticketId) {
		tickets.remove(ticketId);
		stamps.remove(ticketId);
	}

	/** Restarts the ticket's lifetime, for caches whose tickets time out when left unused. */
	protected synchronized void touch(String ticketId) {
		// Restarts only existing tickets; a removed ticket is not brought back.
		if (stamps.containsKey(ticketId)) {
			stamps.put(ticketId, System.currentTimeMillis());
		}
	}

	/** Drops the tickets that have timed out, so tickets never asked for again do not pile up. */
	private void sweep(long now) {
		// Runs under the lock of addTicket. It checks age only, so tickets expired by isExpired
		// stay until looked up or timed out.
		lastSweep = now;
		// Removing through the iterator is what allows removal during the loop over stamps.
		for (Iterator<Map.Entry<String, Long>> i = stamps.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, Long> e = i.next();
			if (now - e.getValue() > tolerance) {
				tickets.remove(e.getKey());
				i.remove();
			}
		}
	}
}
