// Stand-in for SoftwareFX.ChartFX.TitleDockable (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the settings the project makes; Chart renders them with JFreeChart.
package SoftwareFX.ChartFX;

import java.awt.Color;
import java.awt.Font;

public class TitleDockable {
	String text = "";
	Font font;
	Color textColor = Color.black;

	public void setText(String s) {
		text = s;
	}

	public void setFont(Font f) {
		font = f;
	}

	public void setTextColor(Color c) {
		textColor = c;
	}
}
