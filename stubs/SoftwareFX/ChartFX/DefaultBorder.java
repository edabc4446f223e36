// Stand-in for SoftwareFX.ChartFX.DefaultBorder (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

public class DefaultBorder {
	final int type;

	public DefaultBorder(int type) {
		this.type = type;
	}
}
