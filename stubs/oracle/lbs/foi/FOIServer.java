// Stand-in for Oracle MapViewer's FOI (feature of interest) server, a rendering engine that no
// registry serves. It draws no feature data: a FOI request's tile is handed on to the stand-in map
// renderer (oracle.lbs.mapserver.oms), a plain tile of the request's size on a transparent
// background with the theme's name. It holds nothing to release.
package oracle.lbs.foi;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapserver.oms;

public class FOIServer {

	/**
	 * Uses only the size, data source and theme of the request.
	 */
	public BufferedImage render(FoiRequest request) {
		MapDefinition definition = new MapDefinition();
		definition.setMapDataSource(request.dataSource);
		definition.setBaseMap(request.theme);
		MapRequest map = new MapRequest();
		map.setMapDefinition(definition);
		map.setAntiAliasing(true);
		map.setBgTransparent(true);
		map.setDeviceSize(new Dimension(request.width, request.height));
		return (BufferedImage) oms.server.renderMap(map).getImage();
	}

	public void destroy() {
	}
}
