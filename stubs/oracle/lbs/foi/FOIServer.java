// Stand-in for Oracle MapViewer's FOI (feature of interest) server, a rendering engine that no
// registry serves. It draws nothing and holds nothing to release.
package oracle.lbs.foi;

public class FOIServer {

	public void destroy() {
	}
}
