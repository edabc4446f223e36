// Stand-in for Oracle MapViewer's XML helpers (oracle.mapviewer.share.XMLUtil), which no registry
// serves.
package oracle.mapviewer.share;

public class XMLUtil {

	/** Replaces the XML special characters by their entities. */
	public static String replaceXMLEntities(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
