/*
 * Reads a form-encoded body up to the declared length or to the end of the stream. It splits the
 * body on '&' and on the first '=' of each pair, then percent-decodes names and values with the
 * given charset.
 */
package com.drariria.ui.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * REST请求辅助：解析PUT、DELETE请求中application/x-www-form-urlencoded格式的数据部分
 */
public class RESTAid {

	/**
	 * 读取请求体并解析为名称-值对，例如"a=1&b=%E4%B8%AD"得到a=1、b=中；同名参数以最后一个为准。
	 * @param contentLength 请求体长度，未知时为-1，此时读到流结束
	 * @param in 请求体输入流
	 * @param charset 解码字符集
	 */
	public static HashMap<String, String> parsePostData(int contentLength, InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 256);
		byte[] buf = new byte[4096];
		int total = 0;
		while (contentLength < 0 || total < contentLength) {
			// Reads never ask for more than the bytes still owed: with contentLength 10 and 4
			// already read, at most 6 are requested.
			int n = in.read(buf, 0, contentLength < 0 ? buf.length : Math.min(buf.length, contentLength - total));
			if (n == -1)
				break;
			out.write(buf, 0, n);
			total += n;
		}
		HashMap<String, String> ret = new HashMap<String, String>();
		// ISO-8859-1 maps each byte to one char, so the raw bytes reach URLDecoder unchanged.
		for (String pair : out.toString("ISO-8859-1").split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = eq == -1 ? pair : pair.substring(0, eq);
			String value = eq == -1 ? "" : pair.substring(eq + 1);
			ret.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
		return ret;
	}
}
