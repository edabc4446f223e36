package com.drariria.scraper.runtime.web;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Stand-in for Web-Harvest's HttpClientManager (the scraping engine is served by no registry):
 * one commons-httpclient client per scraper (cookies kept between requests), with an optional
 * proxy.
 */
public class HttpClientManager implements IHttpManager {
	private final HttpClient client = new HttpClient();
	private final HttpInfo httpInfo = new HttpInfo(client);

	public void setHttpProxy(String host, int port) {
		client.getHostConfiguration().setProxy(host, port);
	}

	public void setHttpProxy(String host) {
		client.getHostConfiguration().setProxy(host, 80);
	}

	/** Executes a GET or POST (method name, case ignored) and records the answer in the HttpInfo. */
	public HttpResponseWrapper execute(String methodName, String url, String charset) throws IOException {
		HttpMethodBase method = "post".equalsIgnoreCase(methodName) ? new PostMethod(url) : new GetMethod(url);
		try {
			client.executeMethod(method);
			HttpResponseWrapper response = new HttpResponseWrapper(method, charset);
			httpInfo.setResponse(response);
			return response;
		} finally {
			method.releaseConnection();
		}
	}
}
