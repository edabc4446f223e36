// Stand-in for Oracle MapViewer's map server (oracle.lbs.mapserver.oms), a map rendering engine
// that no registry serves. It draws no map data: it paints a plain tile of the requested device
// size (background, frame, base map name and query window) with java.awt, so that the map
// servlets answer with a real image.
package oracle.lbs.mapserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Locale;

import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapcommon.MapResponse;

public class oms {

	public static final oms server = new oms();

	public MapResponse renderMap(MapRequest request) {
		Dimension size = request.getDeviceSize();
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			if (request.isAntiAliasing()) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			if (!request.isBgTransparent()) {
				g.setColor(request.getBackgroundColor() != null ? request.getBackgroundColor() : Color.WHITE);
				g.fillRect(0, 0, size.width, size.height);
			}
			g.setColor(Color.GRAY);
			g.setStroke(new BasicStroke(1f));
			g.drawRect(0, 0, size.width - 1, size.height - 1);
			g.setColor(Color.DARK_GRAY);
			String base = request.getMapDefinition() == null ? null : request.getMapDefinition().getBaseMap();
			g.drawString(String.valueOf(base), 6, 16);
			double[] w = request.getQueryWindow();
			if (w != null) {
				g.drawString(String.format(Locale.ROOT, "%.4f,%.4f", w[0], w[1]), 6, size.height - 20);
				g.drawString(String.format(Locale.ROOT, "%.4f,%.4f", w[2], w[3]), 6, size.height - 6);
			}
		} finally {
			g.dispose();
		}
		return new MapResponse(img);
	}
}
