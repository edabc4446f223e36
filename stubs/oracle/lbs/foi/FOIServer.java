// Stand-in for Oracle MapViewer's FOI (feature of interest) server, a rendering engine that no
// registry serves. It only keeps its running state; it draws nothing.
package oracle.lbs.foi;

public class FOIServer {

	private volatile boolean running = true;

	public boolean isRunning() {
		return running;
	}

	public void destroy() {
		running = false;
	}
}
