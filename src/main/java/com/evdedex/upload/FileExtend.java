package com.evdedex.upload;

import com.drariria.ui.core.utils.Param;
import com.evdedex.KingleServletRequest;

import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Upload and download helpers for the pages: parsing a multipart request into a Param, and ids
 * under which a stored file (the first column of a query on a connection) is fetched later by the
 * download page.
 */
public final class FileExtend {

	/**
	 * The most recent ids handed out; older ones are dropped.
	 */
	private static final int MAX_IDS = 10000;

	/**
	 * Insertion order (access order false), so the eldest is the oldest id handed out and getFile
	 * does not keep an id alive. Not thread-safe by itself; every access locks files.
	 */
	private static final Map<String, String[]> files = new LinkedHashMap<String, String[]>(16, .75f, false) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String[]> eldest) {
			return size() > MAX_IDS;
		}
	};

	/**
	 * Parses a multipart request once: its form fields and files are added to param, and the
	 * upload is kept in param under "upload". Returns null when the request is not multipart.
	 */
	public static FileUpload getFileUpload(Param param) throws Exception {
		Object o = param.get("upload");
		// Parsed at most once per Param: later calls return the stored upload, since the request
		// body can be read only once.
		if (o instanceof FileUpload)
			return (FileUpload) o;
		KingleServletRequest req = param.getRequest();
		// Non-multipart requests and a Param without a request give null.
		if (req == null || !FileUpload.isMultipartContent(req.getContentType()))
			return null;
		FileUpload upload = new FileUpload();
		upload.parseRequest(req);
		upload.appendParamToMap(param);
		param.put("upload", upload);
		return upload;
	}

	/**
	 * Id of the file that the query's first column holds on the named connection.
	 */
	public static String getId(String sql, String conName) {
		// Name, type and size are left empty.
		return getId(sql, conName, "", "", "");
	}

	public static String getId(String sql, String conName, String fileName, String fileType, String fileSize) {
		// Random UUIDs, so ids do not follow one from another.
		String id = UUID.randomUUID().toString();
		synchronized (files) {
			files.put(id, new String[] { sql, conName, fileName, fileType, fileSize });
		}
		return id;
	}

	/**
	 * What an id stands for: query, connection name, file name, file type and size; null when the
	 * id is unknown or expired.
	 */
	public static String[] getFile(String id) {
		synchronized (files) {
			return files.get(id);
		}
	}

	/**
	 * MIME type of a file extension such as "jpg"; application/octet-stream when unknown.
	 */
	public static String getContentType(String postfix) {
		// The "f." prefix lets the extension be judged as a file name; lowercase so "JPG" matches
		// "jpg". A null postfix throws.
		String type = URLConnection.guessContentTypeFromName("f." + postfix.toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}
}
