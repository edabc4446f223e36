// Stand-in for the Oracle XML parser's DOM element (oracle.xml.parser.v2.XMLElement), which no
// registry serves; the project reads it through the org.w3c.dom.Element methods.
package oracle.xml.parser.v2;

import org.w3c.dom.Element;

public abstract class XMLElement implements Element {
}
