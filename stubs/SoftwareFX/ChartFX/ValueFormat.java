// Stand-in for SoftwareFX.ChartFX.ValueFormat (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

public class ValueFormat {
	int format;
	String customFormat;

	public void setFormat(int f) {
		format = f;
	}

	public void setCustomFormat(String f) {
		customFormat = f;
	}
}
