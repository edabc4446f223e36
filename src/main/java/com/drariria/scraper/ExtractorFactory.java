/*
 * Singleton that hands out one Extractor per report id, keeping them in a cache obtained from the
 * system cache provider under the name ExtractorCache.
 */
package com.drariria.scraper;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class ExtractorFactory {

	// Singleton
	private static ExtractorFactory instance = null;
	public static final String APPCache = "ExtractorCache";

	/**
	 * need lock
	 */
	private Cache< String , Extractor > extractorCache;

	public static synchronized ExtractorFactory getInstance( ) {
		if ( instance == null ) {
			instance = new ExtractorFactory( );
		}
		return instance;
	}

	private final Object lock;

	private ExtractorFactory( ) {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider( );
		extractorCache = cacheProvider.createCache( APPCache );
		lock = new Object( );
	}

	public Extractor getExtractor( Connection conPlat, String report_id ) {
		// The first lookup takes no lock; on a miss it is repeated under the lock, so two callers
		// racing here build and store only one Extractor for the same id.
		Extractor extractor = extractorCache.getElement( report_id );
		if ( extractor != null ) {
			return extractor;
		}
		synchronized ( lock ) {
			extractor = extractorCache.getElement( report_id );
			if ( extractor != null ) {
				return extractor;
			}
			// Building the Extractor queries the database and parses its configuration while the
			// lock is held.
			extractor = new Extractor( conPlat, report_id );
			extractorCache.addElement( report_id, extractor );
			return extractor;
		}
	}

	public void remove( String id ) {

		synchronized ( lock ) {
			extractorCache.removeElement( id );
		}
	}

	public void clear( ) {
		synchronized ( lock ) {
			if ( extractorCache.getSize( ) != 0 ) {
				extractorCache.clear( );
			}
		}
	}
}
