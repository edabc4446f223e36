/*
 * Exercises the ticket caches directly, with timeouts in seconds. The login cache issues its own
 * ids, grantor caches hold granting tickets, and the service cache holds service tickets built on
 * a granting ticket. The tests check one-time takes, expiry passing from a granting ticket to what
 * was made from it, the proxy chain, and each cache's class check.
 */
package com.drariria.sso.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The ticket caches as KingleServer sets them up: granting tickets live while used, service and
 * login tickets can be taken once.
 */
public class TicketCacheTest {

	@Test
	public void loginTicketIsAcceptedOnce() throws Exception {
		LoginTicketCache lt = new LoginTicketCache(60);
		String id = lt.addTicket();
		assertTrue(id.startsWith("LT-"));
		assertNotNull(lt.getTicket(id));
		// A second take of the same id returns null, as does an id the cache never issued.
		assertNull(lt.getTicket(id));
		assertNull(lt.getTicket("LT-1-forged"));
	}

	@Test
	public void serviceTicketDiesWithItsGrantor() throws Exception {
		GrantorCache tgcCache = new GrantorCache(TicketGrantingTicket.class, 60);
		ServiceTicketCache stCache = new ServiceTicketCache(ServiceTicket.class, 60);
		TicketGrantingTicket tgt = new TicketGrantingTicket("alice");
		String tgc = tgcCache.addTicket(tgt);
		String st1 = stCache.addTicket(new ServiceTicket(tgt, "http://127.0.0.1/app", true));
		String st2 = stCache.addTicket(new ServiceTicket(tgt, "http://127.0.0.1/app", false));
		assertEquals("alice", stCache.getTicket(st1).getUsername());
		// Expiring the granting ticket makes both the unread service ticket and the granting
		// ticket itself unreadable from their caches.
		tgt.expire();
		assertNull(stCache.getTicket(st2));
		assertNull(tgcCache.getTicket(tgc));
	}

	@Test
	public void proxyTicketsCarryTheProxyChain() throws Exception {
		TicketGrantingTicket tgt = new TicketGrantingTicket("bob");
		ServiceTicket st = new ServiceTicket(tgt, "http://127.0.0.1/a", false);
		ProxyGrantingTicket pgt = new ProxyGrantingTicket(st, "http://127.0.0.1/a/proxy");
		GrantorCache pgtCache = new GrantorCache(ProxyGrantingTicket.class, 60);
		String id = pgtCache.addTicket(pgt);
		assertSame(pgt, pgtCache.getTicket(id));
		ProxyTicket pt = new ProxyTicket(pgt, "http://127.0.0.1/b");
		ProxyGrantingTicket pgt2 = new ProxyGrantingTicket(pt, "http://127.0.0.1/b/proxy");
		// The chain holds both proxy URLs, newest first, with b's proxy at index 0.
		assertEquals(2, pgt2.getProxies().size());
		assertEquals("http://127.0.0.1/b/proxy", pgt2.getProxies().get(0));
		tgt.expire();
		// Expiring the root granting ticket reaches a proxy granting ticket two links away.
		assertTrue(pgt2.isExpired());
	}

	@Test
	public void cachesTakeOnlyTheirOwnTicketClass() throws Exception {
		TicketGrantingTicket tgt = new TicketGrantingTicket("carol");
		ServiceTicket st = new ServiceTicket(tgt, "s", false);
		try {
			// Each cache is built for one ticket class and throws TicketException for any other,
			// even a related one.
			new GrantorCache(TicketGrantingTicket.class, 60).addTicket(new ProxyGrantingTicket(st, "p"));
			fail("a proxy granting ticket went into the TGT cache");
		} catch (TicketException expected) {
		}
		try {
			new ServiceTicketCache(ServiceTicket.class, 60).addTicket(new ProxyTicket(new ProxyGrantingTicket(st, "p"), "s"));
			fail("a proxy ticket went into the service ticket cache");
		} catch (TicketException expected) {
		}
	}

	@Test
	public void timeoutIsInSecondsAndRestartsOnUseForGrantors() throws Exception {
		GrantorCache tgcCache = new GrantorCache(TicketGrantingTicket.class, 1);
		ServiceTicketCache stCache = new ServiceTicketCache(ServiceTicket.class, 1);
		TicketGrantingTicket tgt = new TicketGrantingTicket("dave");
		String tgc = tgcCache.addTicket(tgt);
		String st = stCache.addTicket(new ServiceTicket(tgt, "s", true));
		// At 0.7 s the granting ticket is read, which restarts its 1 s timeout.
		Thread.sleep(700);
		assertNotNull(tgcCache.getTicket(tgc));
		Thread.sleep(700);
		// At about 1.4 s the granting ticket is still present, 0.7 s after its last use, while the
		// service ticket, never read, is past its 1 s.
		assertNotNull(tgcCache.getTicket(tgc));
		assertNull(stCache.getTicket(st));
	}
}
