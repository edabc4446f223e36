// Stand-in for electric.xml.Document (Electric XML, not served by Maven Central): parses with the JDK's
// DOM parser, drops whitespace-only text nodes as Electric XML did, and hands out the root as an
// electric.xml.Element.
package electric.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class Document {

	private final org.w3c.dom.Document dom;

	public Document(String xml) throws ParseException {
		this(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public Document(File file) throws ParseException {
		this(open(file));
	}

	public Document(InputStream in) throws ParseException {
		try {
			dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new ParseException(e.getMessage());
		}
		strip(dom.getDocumentElement());
	}

	private static InputStream open(File file) throws ParseException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new ParseException(e.getMessage());
		}
	}

	private static void strip(Node n) {
		Node c = n.getFirstChild();
		while (c != null) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
				n.removeChild(c);
			else if (c.getNodeType() == Node.ELEMENT_NODE)
				strip(c);
			c = next;
		}
	}

	public Element getRoot() {
		return new Element(dom.getDocumentElement());
	}
}
