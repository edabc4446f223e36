/*
 * Keeps one process-wide cache of QualityDBLink objects keyed by link id, created lazily by the
 * synchronized getInstance. Lookups read the map first and, on a miss, recheck and build under the
 * lock. remove and clear take the same lock. A cached link is never reloaded until it is removed
 * or the cache is cleared.
 */
package com.drariria.workbench.quality;

import com.drariria.Connection;

import java.util.HashMap;

public class QualityDbLinkFactory {
	public static QualityDbLinkFactory instance = null;

	private final HashMap<String,QualityDBLink> qualityCache = new HashMap<String,QualityDBLink>();
	private final Object lock = new Object();

	public static synchronized QualityDbLinkFactory getInstance() {
		if (QualityDbLinkFactory.instance == null) {
			QualityDbLinkFactory.instance = new QualityDbLinkFactory();
		}
		return QualityDbLinkFactory.instance;
	}

	private QualityDbLinkFactory() {
	}

	public QualityDBLink getQualityDBLink(Connection con, String linkId) {
		
		QualityDBLink qualityDBLink = this.qualityCache.get(linkId);
		if (qualityDBLink != null) {
			return qualityDBLink;
		} else {
			synchronized (this.lock) {
				// Checks again because another thread may have stored this id between the first
				// read and taking the lock.
				qualityDBLink = this.qualityCache.get(linkId);
				if (qualityDBLink != null) {
					return qualityDBLink;
				}
				// If construction throws, nothing is cached. A link id with no row is still
				// cached, with default fields.
				qualityDBLink = new QualityDBLink(con, linkId);
				this.qualityCache.put(linkId, qualityDBLink);
				return qualityDBLink;
			}
		}

	}


	/**
	 * The argument is used as the link-id key of the cache.
	 */
	public void remove(String objectId) {
		synchronized (this.lock) {
			qualityCache.remove(objectId);
		}
	}

	public void clear() {
		synchronized (this.lock) {
			if (!this.qualityCache.isEmpty()) {
				this.qualityCache.clear();
			}
		}
	}

}
