// Stand-in for Oracle MapViewer's PNG encoder (oracle.sdovis.util.PNGMaker), which no registry
// serves; the encoding is handed on to javax.imageio.
package oracle.sdovis.util;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PNGMaker {

	private final OutputStream out;

	public PNGMaker(OutputStream out) {
		this.out = out;
	}

	public void encode(RenderedImage img) throws IOException {
		ImageIO.write(img, "png", out);
	}
}
