// Stand-in for Oracle MapViewer's map definition (oracle.lbs.mapcommon), which no registry
// serves: it holds what the project sets and the stand-in renderer (oracle.lbs.mapserver.oms)
// reads.
package oracle.lbs.mapcommon;

public class MapDefinition {

	private String mapDataSource;
	private String title;
	private String baseMap;

	public void setMapDataSource(String mapDataSource) {
		this.mapDataSource = mapDataSource;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBaseMap() {
		return baseMap;
	}

	public void setBaseMap(String baseMap) {
		this.baseMap = baseMap;
	}
}
