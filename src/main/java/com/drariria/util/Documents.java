package com.drariria.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.drariria.KingleException;

/**
 * XML 文档工具
 */
public final class Documents {

	/**
	 * 从输入流解析XML文档, 流读完后关闭
	 * @param in 输入流
	 * @return Document
	 */
	public static final Document newDocument(InputStream in) {
		// Any parse or I/O failure, including one from closing the stream, surfaces as an
		// unchecked KingleException.
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			try {
				return builder.parse(in);
			} finally {
				// The stream is closed in finally, even when parsing fails, so callers must not
				// reuse it.
				in.close();
			}
		} catch (Exception e) {
			throw new KingleException("XML文档解析错误", e);
		}
	}

	/**
	 * 从字符串解析XML文档
	 * @param xml XML文本
	 * @return Document
	 */
	public static final Document newDocument(String xml) {
		// The string is encoded as UTF-8 bytes before parsing.
		return newDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 取得第一个指定名称的子元素
	 * @param parent 父元素
	 * @param name 子元素标签名
	 * @return Element 没有时返回null
	 */
	public static final Element getElement(Element parent, String name) {
		// Only direct children are searched, not deeper descendants. Text and comment nodes are
		// skipped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
