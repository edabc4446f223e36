package com.drariria.scraper.runtime.web;

import com.drariria.scraper.utils.KeyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Stand-in for Web-Harvest's HttpResponseWrapper (the scraping engine is served by no registry):
 * the status, headers and body of one answered request.
 */
public class HttpResponseWrapper {
	private final int statusCode;
	private final String statusText;
	private final String charset;
	private final String mimeType;
	private final byte[] body;
	private final KeyValuePair<String>[] headers;

	@SuppressWarnings("unchecked")
	public HttpResponseWrapper(HttpMethodBase method, String defaultCharset) throws IOException {
		statusCode = method.getStatusCode();
		statusText = method.getStatusText();
		byte[] b = method.getResponseBody();
		body = b == null ? new byte[0] : b;
		String cs = method.getResponseCharSet();
		Header type = method.getResponseHeader("Content-Type");
		charset = type != null && type.getValue().toLowerCase().contains("charset=") ? cs : defaultCharset;
		mimeType = type == null ? "" : type.getValue().split(";")[0].trim();
		List<KeyValuePair<String>> list = new ArrayList<KeyValuePair<String>>();
		for (Header h : method.getResponseHeaders())
			list.add(new KeyValuePair<String>(h.getName(), h.getValue()));
		headers = list.toArray(new KeyValuePair[list.size()]);
	}

	public long getContentLength() {
		return body.length;
	}

	public String getCharset() {
		return charset;
	}

	public String getMimeType() {
		return mimeType;
	}

	public KeyValuePair<String>[] getHeaders() {
		return headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	public byte[] getBody() {
		return body;
	}
}
