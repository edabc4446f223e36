// Stand-in for Oracle MapViewer's map response (oracle.lbs.mapcommon), which no registry serves:
// it carries the image the stand-in renderer drew.
package oracle.lbs.mapcommon;

import java.awt.Image;

public class MapResponse {

	private final Image image;

	public MapResponse(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}
}
