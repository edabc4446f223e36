package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.workbench.search.SearchFactory;
import org.json.JSONArray;

/**
 * Searches the index of a search category (searchType): with type=tag the names that match the
 * key, otherwise the rows found for each key (precise, start, limit).
 */
public class search_search extends KingleServlet {
	@Override
	public void doGet(Lanbeza lanbeza) {
		String searchType = lanbeza.getStr("searchType");
		// Tag search needs no connection, so it returns before plat is opened.
		if (lanbeza.getStr("type").equals("tag")) {
			lanbeza.print(new JSONArray(SearchFactory.getInstance().getSearchTag(searchType, lanbeza.getStr("key"))).toString());
			return;
		}
		Connection conPlat = lanbeza.getConnection("plat");
		try {
			// precise goes as a string, "false" by default; start 0 and limit 20 give the first
			// twenty rows.
			lanbeza.print(SearchFactory.getInstance().getSearchResult(conPlat, searchType, lanbeza.getArray("key"),
					lanbeza.getString("precise", "false"), lanbeza.getInt("start", 0), lanbeza.getInt("limit", 20)).toString());
		} finally {
			conPlat.close();
		}
	}
}
