package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.util.Factory;
import com.evdedex.EFile;
import com.tallelio.query.Query;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * The image of a text report: the file in column dataColumn of the first row of query queryId
 * for the request's search values (param, searchfield0...), sent with the type held in column
 * fileType.
 */
public class bin_exe_imageshow extends KingleServlet {
	@Override
	public void doGet(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		Connection con = null;
		try {
			QueryExtend QE = QueryExtendFactory.getInstance().getQueryExtend(conPlat, lanbeza.getStr("queryId"));
			Query query = QE.getQuery();
			String[] titles = query.getCells();
			Map p = QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat, query, Factory.newHashMap());
			String conString = QE.getConnectString();
			// An empty connect string runs the query on plat itself.
			con = conString.length() == 0 ? conPlat : lanbeza.getConnection(conString);
			// At most one row is fetched, and only the first is used.
			Object[] row = con.getLarges(QE.parseSql(lanbeza, conPlat, titles, p), null, 1)[0];
			String fileType = lanbeza.getStr("fileType");
			// fileType names a column whose value becomes the content type; when it is empty, no
			// type is set.
			if (fileType.length() != 0) {
				lanbeza.getResponse().setContentType(row[Arrays.asList(titles).indexOf(fileType)].toString());
			}
			try (InputStream in = ((EFile) row[Arrays.asList(titles).indexOf(lanbeza.getStr("dataColumn"))]).getInputStream()) {
				in.transferTo(lanbeza.getOutputStream());
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} finally {
			// con may be plat itself, so it is closed only when it is a separate connection and
			// plat is closed once.
			if (con != null && con != conPlat) {
				con.close();
			}
			conPlat.close();
		}
	}
}
