// Stand-in for Oracle MapViewer's FOI request (oracle.lbs.foi), which no registry serves: the
// dynamic styles by name plus the public fields the project sets and reads.
package oracle.lbs.foi;

import java.awt.Color;
import java.util.Hashtable;

public class FoiRequest {

	/** Image format code; 26 asks for an 8-bit (quantized) PNG. */
	public int format;

	public Color backgroundColor;

	/** Id of the JavaScript callback an AJAX answer is wrapped for, or null. */
	public String jsCallBackId;

	/** Data source and theme of the layer whose features are drawn. */
	public String dataSource;

	public String theme;

	/** Image size in pixels. */
	public int width;

	public int height;

	private Hashtable dynamicStyles = new Hashtable();

	public Hashtable getDynamicStyles() {
		return dynamicStyles;
	}

	public void setDynamicStyles(Hashtable dynamicStyles) {
		this.dynamicStyles = dynamicStyles;
	}
}
