// Stand-in for electric.xml.Element (Electric XML, not served by Maven Central). Like the original it is a
// DOM element (callers hand it to code taking org.w3c.dom.Element); the DOM calls go to the JDK element it
// wraps. Electric XML's own calls: getElement(name), getElementAt(1-based index), and getAttribute, which
// gives null for a missing attribute.
package electric.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class Element implements org.w3c.dom.Element {

	private final org.w3c.dom.Element e;

	Element(org.w3c.dom.Element e) {
		this.e = e;
	}

	/** First child element with this tag name, or null. */
	public Element getElement(String name) {
		// Each call wraps the JDK node in a new Element, so two lookups of the same child give
		// different objects and == between them is false in this stub. In Electric XML the
		// returned elements are the tree's own nodes.
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name))
				return new Element((org.w3c.dom.Element) c);
		return null;
	}

	/** Child element at a 1-based position among the child elements, or null. */
	public Element getElementAt(int index) {
		int i = 0;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && ++i == index)
				return new Element((org.w3c.dom.Element) c);
		return null;
	}

	@Override
	public String getAttribute(String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	// org.w3c.dom.Element / Node, handed on to the wrapped element
	public String getTagName() { return e.getTagName(); }
	public void setAttribute(String n, String v) throws DOMException { e.setAttribute(n, v); }
	public void removeAttribute(String n) throws DOMException { e.removeAttribute(n); }
	public Attr getAttributeNode(String n) { return e.getAttributeNode(n); }
	public Attr setAttributeNode(Attr a) throws DOMException { return e.setAttributeNode(a); }
	public Attr removeAttributeNode(Attr a) throws DOMException { return e.removeAttributeNode(a); }
	public NodeList getElementsByTagName(String n) { return e.getElementsByTagName(n); }
	public String getAttributeNS(String ns, String n) throws DOMException { return e.getAttributeNS(ns, n); }
	public void setAttributeNS(String ns, String q, String v) throws DOMException { e.setAttributeNS(ns, q, v); }
	public void removeAttributeNS(String ns, String n) throws DOMException { e.removeAttributeNS(ns, n); }
	public Attr getAttributeNodeNS(String ns, String n) throws DOMException { return e.getAttributeNodeNS(ns, n); }
	public Attr setAttributeNodeNS(Attr a) throws DOMException { return e.setAttributeNodeNS(a); }
	public NodeList getElementsByTagNameNS(String ns, String n) throws DOMException { return e.getElementsByTagNameNS(ns, n); }
	public boolean hasAttribute(String n) { return e.hasAttribute(n); }
	public boolean hasAttributeNS(String ns, String n) throws DOMException { return e.hasAttributeNS(ns, n); }
	public TypeInfo getSchemaTypeInfo() { return e.getSchemaTypeInfo(); }
	public void setIdAttribute(String n, boolean id) throws DOMException { e.setIdAttribute(n, id); }
	public void setIdAttributeNS(String ns, String n, boolean id) throws DOMException { e.setIdAttributeNS(ns, n, id); }
	public void setIdAttributeNode(Attr a, boolean id) throws DOMException { e.setIdAttributeNode(a, id); }
	public String getNodeName() { return e.getNodeName(); }
	public String getNodeValue() throws DOMException { return e.getNodeValue(); }
	public void setNodeValue(String v) throws DOMException { e.setNodeValue(v); }
	public short getNodeType() { return e.getNodeType(); }
	/**
	 * These navigation calls return the wrapped JDK nodes, not electric.xml objects. Casting the
	 * result of getParentNode or getFirstChild to electric.xml.Element throws ClassCastException
	 * in this stub, whereas in Electric XML those nodes are its own Element objects.
	 */
	public Node getParentNode() { return e.getParentNode(); }
	public NodeList getChildNodes() { return e.getChildNodes(); }
	public Node getFirstChild() { return e.getFirstChild(); }
	public Node getLastChild() { return e.getLastChild(); }
	public Node getPreviousSibling() { return e.getPreviousSibling(); }
	public Node getNextSibling() { return e.getNextSibling(); }
	public NamedNodeMap getAttributes() { return e.getAttributes(); }
	public org.w3c.dom.Document getOwnerDocument() { return e.getOwnerDocument(); }
	public Node insertBefore(Node n, Node r) throws DOMException { return e.insertBefore(n, r); }
	public Node replaceChild(Node n, Node o) throws DOMException { return e.replaceChild(n, o); }
	public Node removeChild(Node o) throws DOMException { return e.removeChild(o); }
	public Node appendChild(Node n) throws DOMException { return e.appendChild(n); }
	public boolean hasChildNodes() { return e.hasChildNodes(); }
	public Node cloneNode(boolean deep) { return e.cloneNode(deep); }
	public void normalize() { e.normalize(); }
	public boolean isSupported(String f, String v) { return e.isSupported(f, v); }
	public String getNamespaceURI() { return e.getNamespaceURI(); }
	public String getPrefix() { return e.getPrefix(); }
	public void setPrefix(String p) throws DOMException { e.setPrefix(p); }
	public String getLocalName() { return e.getLocalName(); }
	public boolean hasAttributes() { return e.hasAttributes(); }
	public String getBaseURI() { return e.getBaseURI(); }
	public short compareDocumentPosition(Node o) throws DOMException { return e.compareDocumentPosition(unwrap(o)); }
	public String getTextContent() throws DOMException { return e.getTextContent(); }
	public void setTextContent(String t) throws DOMException { e.setTextContent(t); }
	public boolean isSameNode(Node o) { return e.isSameNode(unwrap(o)); }
	public String lookupPrefix(String ns) { return e.lookupPrefix(ns); }
	public boolean isDefaultNamespace(String ns) { return e.isDefaultNamespace(ns); }
	public String lookupNamespaceURI(String p) { return e.lookupNamespaceURI(p); }
	public boolean isEqualNode(Node o) { return e.isEqualNode(unwrap(o)); }
	public Object getFeature(String f, String v) { return e.getFeature(f, v); }
	public Object setUserData(String k, Object d, UserDataHandler h) { return e.setUserData(k, d, h); }
	public Object getUserData(String k) { return e.getUserData(k); }

	private static Node unwrap(Node n) {
		return n instanceof Element ? ((Element) n).e : n;
	}
}
