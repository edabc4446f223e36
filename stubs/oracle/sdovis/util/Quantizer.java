// Stand-in for Oracle MapViewer's colour quantizer (oracle.sdovis.util.Quantizer), which no
// registry serves; java.awt does the reduction to an 8-bit indexed image.
package oracle.sdovis.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class Quantizer {

	/**
	 * Draws the 24-bit image into an 8-bit indexed one; with opaque set, the background colour
	 * (white when null) is painted first.
	 */
	public static Image rgb24to8(BufferedImage img, Color background, boolean opaque) {
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
		Graphics2D g = out.createGraphics();
		try {
			if (opaque) {
				g.setColor(background != null ? background : Color.WHITE);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
			}
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}
		return out;
	}
}
