package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.bi.chart.Chart;
import com.drariria.bi.chart.ChartFactory;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * The chart image of a text report: the chart of chartId drawn by its render type (chartfx) at
 * width x height, as PNG.
 */
public class bin_exe_chart extends KingleServlet {
	@Override
	public void doGet(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		try {
			Chart c = ChartFactory.getInstance().getChart(conPlat, lanbeza.getStr("chartId"), lanbeza.getStr("renderType"));
			// Width and height default to 800 and 600 pixels when the request leaves them out.
			Object result = c.build(lanbeza, conPlat, lanbeza.getInt("width", 800), lanbeza.getInt("height", 600));
			lanbeza.getResponse().setContentType("image/png");
			// The build result is cast to an image, so the render type must produce a
			// BufferedImage.
			ImageIO.write((BufferedImage) result, "PNG", lanbeza.getOutputStream());
		} catch (java.io.IOException e) {
			// Write errors are only printed; the finally still closes plat.
			e.printStackTrace();
		} finally {
			conPlat.close();
		}
	}
}
