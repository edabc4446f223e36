/*
 * Serves map tile JPEGs over HTTP. doGet turns x, y and an inverted zoom into a Part, then asks
 * the per-tile MapWrapper for its bytes. The wrapper serves from the PageFileCache by key;
 * otherwise it reads the tile file under cachePath, downloading it first through a pooled
 * HttpClient when needed, and then stores the bytes back in the cache. All servlet instances share
 * the static client pool: getClient blocks while it is empty and releaseClient refills it.
 */
package com.evdedex.map;

import com.evdedex.core.PageFileCache;
import com.evdedex.util.CacheTimer;
import com.drariria.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * 卫星图片服务
 * 
 */
public class SatelliteCacheServer extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final long expires = Timestamp.valueOf("2020-08-08 00:00:00.0").getTime();

	private String cachePath = "";

	/** 缓存文件 */
	private PageFileCache cacheFile;

	/**
	 * Holds one MapWrapper per mapID, created lazily in getWrapper; entries are not removed here,
	 * so each tile keeps its lock and cache key.
	 */
	private HashMap<String, MapWrapper> keyMapping = new HashMap<String, MapWrapper>();

	/**
	 * Idle clients; all access synchronizes on this list, which is also the monitor getClient
	 * waits on.
	 */
	private static LinkedList<HttpClient> pool = new LinkedList<HttpClient>();

	private static MultiThreadedHttpConnectionManager mthcm = new MultiThreadedHttpConnectionManager();

	/**
	 * Parses "host" or "host:port", e.g. "tiles:8080" gives host "tiles" and port 8080, and no
	 * colon gives port 80; a non-numeric port throws NumberFormatException.
	 */
	private static void addHost(String host) {
		HttpClient client = new HttpClient(mthcm);
		int colon = host.indexOf(':');
		client.getHostConfiguration().setHost(colon < 0 ? host : host.substring(0, colon),
				colon < 0 ? 80 : Integer.parseInt(host.substring(colon + 1)), "http");
		pool.add(client);
	}

	private static String[] hosts = new String[] { "khm0.google.com", "khm1.google.com", "khm2.google.com",
			"khm3.google.com", };

	/**
	 * Each entry is four times the previous plus one (e.g. 21 = 4*5+1), the tile count of all
	 * levels below that index; getGroup uses it as a per-level offset.
	 */
	private static long[] _LENGTH = new long[] { 0, 1, 5, 21, 85, 341, 1365, 5461, 21845, 87381, 349525, 1398101, 5592405,
			22369621, 89478485, 357913941, 1431655765, 5726623061L, 22906492245L, };

	/**
	 * Tiles per row at each level (2 to the level); levels outside 0..17 overflow these arrays in
	 * getGroup.
	 */
	public static int[] _WIDTH = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
			65536, 131072 };

	static {
		HttpConnectionManagerParams hcmp = mthcm.getParams();
		hcmp.setMaxTotalConnections(500);
		hcmp.setDefaultMaxConnectionsPerHost(15);
		hcmp.setSoTimeout(60000);
		hcmp.setConnectionTimeout(60000);
		// Seven clients per host, so the pool size, not the connection manager limits, caps
		// concurrent downloads.
		for (int i = 0; i < hosts.length; i++) {
			addHost(hosts[i]);
			addHost(hosts[i]);
			addHost(hosts[i]);
			addHost(hosts[i]);
			addHost(hosts[i]);
			addHost(hosts[i]);
			addHost(hosts[i]);
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		cachePath = getInitParameter("file-path");
		File pageFile = new File(getInitParameter("page-file"));
		// page-size must be numeric, otherwise parseLong throws and init fails.
		long pageSize = Long.parseLong(getInitParameter("page-size"));
		// tile-host (host or host:port) replaces the tile hosts the pool was built for
		String tileHost = getInitParameter("tile-host");
		if (tileHost != null && !tileHost.equals("")) {
			// Rebuilt under the pool lock so getClient never sees the pool half replaced.
			synchronized (pool) {
				pool.clear();
				for (int i = 0; i < 7; i++) {
					addHost(tileHost);
				}
			}
		}

		try {
			cacheFile = new PageFileCache(pageFile, pageSize);
		} catch (FileNotFoundException e) {
		}

		System.out.println(new StringBuilder("SatelliteCacheServer 初始化: ").append(cachePath).toString());

	}

	public void destroy() {
	}

	/**
	 * HEAD runs the full GET path, including any download.
	 */
	public void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// SYNC=1 skips the 304 shortcut and the cache, forcing the tile to be reread or fetched.
		boolean sync = "1".equals(request.getParameter("SYNC"));
		long headerValue = -1;
		try {
			// getDateHeader returns -1 when the header is absent and throws when it is unparsable;
			// the catch keeps -1.
			headerValue = request.getDateHeader("If-Modified-Since");
		} catch (Exception e) {
		}
		// The date is not compared with the tile; any parsed date above 100000 ms gets a 304.
		if (!sync && headerValue > 100000) {
			response.setContentType("image/jpeg");
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		int x = Integer.parseInt(request.getParameter("x"));
		int y = Integer.parseInt(request.getParameter("y"));
		int zoom = Integer.parseInt(request.getParameter("zoom"));
		// Inverts the level: request zoom 17 becomes level 0 (a single tile), zoom 15 becomes
		// level 2.
		zoom = 17 - zoom;
		Part part = new Part(x, y, zoom);

		// E.g. level 2, x=1, y=3: getGroup is (1*4+5+3)/10000 = 0, so mapID is "0" + separator +
		// "2-1-3".
		String dir = new StringBuilder().append(part.getGroup()).toString();
		String mapID = new StringBuilder().append(dir).append(File.separator).append(zoom).append("-").append(x).append(
				"-").append(y).toString();

		// The shared wrapper makes concurrent requests for one tile run getBuffer one at a time.
		MapWrapper wrapper = getWrapper(mapID);
		ByteBuffer buffer = wrapper.getBuffer(request, mapID, part, sync);

		if (buffer == null) {
			response.setContentType("text/html");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// clear sets position 0 and limit to capacity, so the whole buffer is copied.
		buffer.clear();
		byte[] buf = new byte[buffer.remaining()];
		buffer.get(buf);
		response.setContentType("image/jpeg");
		response.setContentLength(buf.length);
		response.addDateHeader("Last-Modified", CacheTimer.currentTime - 10000L);
		response.addDateHeader("Expires", expires);
		response.getOutputStream().write(buf);
	}

	/**
	 * Synchronized so lookup and insert are atomic and two requests for one id get the same
	 * wrapper.
	 */
	private synchronized MapWrapper getWrapper(String id) {
		MapWrapper wrapper = keyMapping.get(id);
		if (wrapper == null) {
			keyMapping.put(id, wrapper = new MapWrapper());
		}
		return wrapper;
	}

	/**
	 * key is the cache id of this tile's bytes, or -1 when none; errorTime is the CacheTimer time
	 * of the last exception, 0 when none.
	 */
	private class MapWrapper {
		long key = -1;
		long errorTime = 0;

		synchronized ByteBuffer getBuffer(HttpServletRequest request, String id, Part part, boolean sync) {
			// If the cache has evicted the bytes, key is reset so the tile file is reread below.
			if (key != -1 && !sync) {
				ByteBuffer bb = cacheFile.getCache(key);
				if (bb != null) {
					return bb;
				}
				key = -1;
			}

			// after a failure, retry only once five minutes have passed
			if (errorTime != 0 && CacheTimer.currentTime - errorTime < 300000) {
				return null;
			}

			try {
				byte[] buf = null;
				boolean shutdown = false;
				File file = new File(new StringBuilder().append(cachePath).append(File.separator).append(id).append(
						".jpg").toString());
				// Downloads when there is neither cache key nor file, or on sync.
				if ((key == -1 && !file.exists()) || sync) {
					// Status 2 is retried once; any other result ends the loop, and 3 also sets
					// shutdown. E.g. 2 then 0 reads the new file, while 2 twice leaves buf null
					// and returns null without starting the back-off.
					int status = 3;
					for (int i = 0; i < 2; i++) {
						if (!shutdown) {
							status = download(part);
						}

						if (status == 2) {
							continue;
						} else if (status == 3 || shutdown) {
							shutdown = true;
						}
						break;
					}

					// Only "downloaded" (0) or "already on disk" (-1) leave a file at this path to
					// read.
					if (status == 0 || status == -1) {
						FileInputStream fin = null;
						try {
							buf = new byte[(int) file.length()];
							fin = new FileInputStream(file);
							fin.read(buf, 0, buf.length);
						} finally {
							if (fin != null) {
								fin.close();
							}
						}
					}
				} else if (key == -1) {
					FileInputStream fin = null;
					try {
						buf = new byte[(int) file.length()];
						fin = new FileInputStream(file);
						fin.read(buf, 0, buf.length);
					} finally {
						if (fin != null) {
							fin.close();
						}
					}
				}
				// Reached with a key only on sync, so the old entry is dropped before the new
				// bytes are stored.
				if (key != -1) {
					cacheFile.removeCahce(key);
				}
				if (buf == null) {
					return null;
				}
				// The key is derived from the bytes; setCache stores them and returns the buffer
				// sent to the client.
				this.key = PageFileCache.getCacheID(buf);

				errorTime = 0L;
				return cacheFile.setCache(key, buf);

			} catch (Exception e) {
				// Any exception starts the five-minute back-off checked above.
				errorTime = CacheTimer.currentTime;
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Returns -1 if the tile already exists, 0 when downloaded, 1 on 404,
		 * 2 on other errors (retryable) and 3 on a redirect.
		 */
		private int download(Part part) {
			File done = getFile(new StringBuilder().append(part.getGroup()).append("/").append(part).append(".jpg")
					.toString());

			// An existing file skips the network even on sync, so sync then just rereads the file.
			if (done.exists()) {
				return -1;
			}

			HttpClient client = SatelliteCacheServer.this.getClient();

			// The t parameter carries the tile's quadtree code from getEncode.
			GetMethod get = new GetMethod(new StringBuilder().append(
					"/kh?v=33&hl=en&cookie=COOKIE_PLACEHOLDER&t=").append(part.getCode())
					.toString());
			// Redirects are not followed, so a 302 reaches the status checks and yields 3.
			get.setFollowRedirects(false);
			try {
				client.executeMethod(get);

				if (SatelliteCacheServer.isImage(get)) {
					checkDir(new StringBuilder().append(part.getGroup()).toString());
					// Written to .tmp and renamed, so the .jpg path only appears once the body is
					// fully copied.
					File temp = getFile(new StringBuilder().append(part.getGroup()).append("/").append(part).append(
							".tmp").toString());
					FileOutputStream fos = new FileOutputStream(temp);
					try {
						Files.copyRange(get.getResponseBodyAsStream(), fos, 8 * 1024);
					} finally {
						fos.close();
					}
					temp.renameTo(done);
					return 0;
				} else if (get.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
					return 1;
				} else if (get.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
					return 2;
				}
			} catch (Throwable e) {
				System.out.println(e);
				return 2;
			} finally {
				// The connection is released before the client goes back to the pool.
				get.releaseConnection();
				SatelliteCacheServer.this.releaseClient(client);
			}

			return 3;
		}

		private File getFile(String name) {
			return new File(new StringBuilder().append(cachePath).append(File.separator).append(name).toString());
		}

		/**
		 * Per wrapper, so it only saves repeated mkdir calls for this one tile.
		 */
		private HashSet<String> groupSet = new HashSet<String>();

		private synchronized void checkDir(String group) {
			if (!groupSet.contains(group)) {
				getFile(group).mkdir();
			}
			groupSet.add(group);
		}
	}

	private String getInitParameter(String name, String def) {
		String m = getInitParameter(name);
		if (m == null || m.equals("")) {
			return def;
		}
		return m;
	}

	/** Builds the quadtree key of a tile. */
	private static String getEncode(int x, int y, int zoom) {
		// Halves the span once per level and appends a quadrant letter: q top-left, r top-right, t
		// bottom-left, s bottom-right. E.g. x=1, y=3, zoom=2 gives "t", then 't' (y becomes 1),
		// then 's', so "tts".
		double max = Math.pow(2, zoom);
		StringBuffer sb = new StringBuffer();
		sb.append('t');
		for (int i = 0; i < zoom; i++) {
			max = max / 2;
			if (y < max) {
				if (x < max) {
					sb.append('q');
				} else {
					sb.append('r');
					x = (int) (x - max);
				}
			} else {
				if (x < max) {
					sb.append('t');
					y = (int) (y - max);
				} else {
					sb.append('s');
					x = (int) (x - max);
					y = (int) (y - max);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * When the pool is empty, waits for releaseClient's notify and then recurses to retry; an
	 * interrupt just loops again.
	 */
	private HttpClient getClient() {
		synchronized (pool) {
			if (!pool.isEmpty()) {
				return pool.removeFirst();
			}
			try {
				System.out.println("连接池已满...");
				pool.wait();
			} catch (Exception e) {
			}
		}
		return getClient();
	}

	private void releaseClient(HttpClient client) {
		synchronized (pool) {
			pool.add(client);
			// notifyAll wakes every waiter; each rechecks the pool on its recursive call.
			pool.notifyAll();
		}
	}

	private static boolean isImage(GetMethod method) {
		if (method.getStatusCode() != HttpStatus.SC_OK) {
			return false;
		}
		Header header = method.getResponseHeader("Content-Type");
		if (header == null || !header.getValue().startsWith("image")) {
			return false;
		}
		return true;
	}

	private static class Part {

		final int x;
		final int y;
		final int zoom;

		Part(int x, int y, int zoom) {
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}

		/**
		 * Gives "level-x-y", the file name used in mapID and by download.
		 */
		public String toString() {
			return new StringBuilder().append(zoom).append("-").append(x).append("-").append(y).toString();
		}

		String getCode() {
			return getEncode(x, y, zoom);
		}

		long getGroup() {
			// A linear index of the tile across all levels (x times row width, plus the level
			// offset, plus y), divided by 10000 to pick a directory; values above 186 are grouped
			// ten times coarser and offset by 1000.
			long m = ((long) x * _WIDTH[zoom] + _LENGTH[zoom] + y) / 10000L;
			if (m > 186) {
				return m / 10 + 1000L;
			}
			return m;

		}
	}

}
