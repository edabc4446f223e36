package com.drariria.scraper.runtime.web;

import com.drariria.scraper.utils.KeyValuePair;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;

/**
 * Holds the most recent HTTP response's fields plus running totals over every response passed to
 * setResponse.
 */
public class HttpInfo{
	public long contentLength = 0;           // A long specifying the length of the reply content
	public String charset = "";              // A string containing the charset of the response
	public String mimeType = "";             // A string containing the MIME type of the response
	public KeyValuePair<String>[] headers = null;          // An array of KeyValuePair objects containing the HTTP headers
	public int statusCode = 0;               // An int containing the HTTP status code of the response
	public String statusText = "";           // A string containing the HTTP status message of the response
	public long totalLength = 0;             // A long indicating the accumulated length of HTTP responses
	public int totalResponses = 0;           // An int containing the number of HTTP responses received
	public HttpClient client;
	
	public HttpInfo(HttpClient client){
		this.client = client;
	}
	/**
	 * Per-response fields are overwritten on each call while the totals accumulate; responses of
	 * 100 and 250 bytes give totalLength 350 and totalResponses 2.
	 */
	public void setResponse(HttpResponseWrapper response){
		contentLength = response.getContentLength();          
		charset = response.getCharset();              
		mimeType = response.getMimeType();             
		headers = response.getHeaders();          
		statusCode = response.getStatusCode();               
		statusText = response.getStatusText();           
		totalLength += contentLength;             
		totalResponses++;
	}
	
	/**
	 * Names match case-insensitively and the first match wins; null when nothing matches or no
	 * response has been set yet.
	 */
	public String getHeader(String key){
		if(this.headers != null){
			for(KeyValuePair<String> pair: this.headers){
				if(pair.getKey().equalsIgnoreCase(key))
					return pair.getValue();
			}
			return null;
		}
		else
			return null;
	}
	
	/**
	 * Returns every matching value in header order; an empty array, never null, when nothing
	 * matches.
	 */
	public String[] getHeaders(String key){
		List<String> result = new LinkedList<String>();
		if(this.headers != null){
			for(KeyValuePair<String> pair: this.headers){
				if(pair.getKey().equalsIgnoreCase(key))
					result.add(pair.getValue());
			}
		}
		return result.toArray(new String[result.size()]);
	}
}
