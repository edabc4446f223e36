package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.bi.TextReport;
import com.drariria.bi.TextReportFactory;

/**
 * Shows the text report of the given id as HTML, filled with the request's search values
 * (param, searchfield0, searchfield1...).
 */
public class bi_textReport extends KingleServlet {
	@Override
	public void doGet(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		// The finally closes plat even when the report is missing or init fails.
		try {
			TextReport report = TextReportFactory.getInstance().getTextReport(conPlat, lanbeza.getStr("id"));
			report.init(lanbeza, conPlat);
			// The HTML type is set only after init, so a failing init sets no content type.
			lanbeza.getResponse().setHTML();
			lanbeza.print(report.getContent());
		} finally {
			conPlat.close();
		}
	}
}
