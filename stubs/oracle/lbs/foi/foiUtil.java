// Stand-in for Oracle MapViewer's FOI helpers (oracle.lbs.foi.foiUtil), which no registry serves.
package oracle.lbs.foi;

public class foiUtil {

	/** Wraps an XML answer as a call of the JavaScript callback: id("xml"). */
	public static String getJSWrapper(String xml, String callBackId) {
		StringBuilder sb = new StringBuilder(callBackId).append("(\"");
		for (char c : xml.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.append("\")").toString();
	}
}
