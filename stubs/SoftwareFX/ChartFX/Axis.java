// Stand-in for SoftwareFX.ChartFX.Axis (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

import java.util.HashMap;
import java.util.Map;

public class Axis {
	final Map<Integer, String> labels = new HashMap<>();
	final TitleDockable title = new TitleDockable();
	final ValueFormat labelsFormat = new ValueFormat();
	final LineAttributes line = new LineAttributes();
	final LineAttributes grid = new LineAttributes();
	boolean visible = true, gridlines, staggered, autoScale = true;
	double min = Double.NaN, max = Double.NaN;
	int position, logBase, step, tickMark;

	public void setLabel(int index, String label) {
		labels.put(index, label);
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public LineAttributes getLine() {
		return line;
	}

	public LineAttributes getGrid() {
		return grid;
	}

	public ValueFormat getLabelsFormat() {
		return labelsFormat;
	}

	public TitleDockable getTitle() {
		return title;
	}

	public void setStaggered(boolean b) {
		staggered = b;
	}

	public void setAutoScale(boolean b) {
		autoScale = b;
	}

	public void setTickMark(int t) {
		tickMark = t;
	}

	public void setGridlines(boolean b) {
		gridlines = b;
	}

	public void setMin(double d) {
		min = d;
	}

	public void setMax(double d) {
		max = d;
	}

	public void setPosition(int p) {
		position = p;
	}

	public void setLogBase(int b) {
		logBase = b;
	}

	public void setStep(int s) {
		step = s;
	}
}
