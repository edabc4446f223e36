package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.portal.download;
import com.drariria.portal.imageShow;
import com.drariria.portal.menu;
import com.drariria.portal.navigator;
import com.drariria.portal.news;
import com.drariria.portal.page;
import com.drariria.portal.part;
import com.drariria.portal.submenu;
import com.drariria.portal.subtitle;
import com.drariria.portal.titlelist;

import java.util.HashMap;

/**
 * The portal page: the menu of the current portal's nodes and the submenu of the requested node (link, "home"
 * when none); then, with a page_id (a news item's link and the paging carry one) and a dataId, that knowledge page
 * and its paging, else the node's parts (a submenu or navigator link's dataId marks the current item): its title (the
 * subtitle part reads the request's link), the content part of its name, and the knowledge, folders and files
 * whose category or parent folder is its name.
 */
public class portal_index extends KingleServlet {
	public void doGet(Lanbeza lanbeza) {
		String link = lanbeza.getStr("link");
		// An empty link falls back to "home"; the subtitle check below still reads the request's
		// raw value.
		if (link.equals("")) {
			link = "home";
		}
		Connection con = lanbeza.getConnection("utils");

		lanbeza.print("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>portal</title></head><body>\n");
		lanbeza.print("<table><tr>" + new menu(lanbeza, con, params()).getHtml() + "</tr></table>\n");
		lanbeza.print("<table>" + new submenu(lanbeza, con, params()).getHtml() + "</table>\n");
		// A knowledge page needs page_id present and dataId non-empty; otherwise the node's parts
		// are shown.
		if (lanbeza.getString("page_id") != null && !lanbeza.getStr("dataId").equals("")) {
			lanbeza.print(new page(lanbeza, con, params()).getHtml());
		} else {
			// Reads the request's link, not the defaulted one, so the home page has no subtitle.
			if (!lanbeza.getStr("link").equals("")) {
				lanbeza.print(new subtitle(lanbeza, con, params("title_type", "3")).getHtml());
			}
			lanbeza.print(new part(lanbeza, con, params("title", link)).getHtml());
			lanbeza.print(new news(lanbeza, con, "", params("param", link)).getHtml());
			lanbeza.print("<table>" + new navigator(lanbeza, con, "", params("table", "forder", "group", "parent_id", "id", "dir_id",
					"title", "dir_name", "param", link)).getHtml() + "</table>\n");
			lanbeza.print(new titlelist(lanbeza, con, "", params("database", "utils", "table", "files", "group", "forder_id",
					"id", "file_id", "title", "file_name", "param", link)).getHtml());
			lanbeza.print(new download(lanbeza, con, params("param", link)).getHtml());
			lanbeza.print(new imageShow(lanbeza, con, params("rownum", "4", "height", "100", "width", "120", "param", link)).getHtml());
		}
		lanbeza.print("\n</body></html>");
		// Closed only after every part has printed, since all of them share con.
		con.close();
	}

	/** The parameters of a part, given as name, value, name, value... */
	private static HashMap params(String... nameValues) {
		HashMap map = new HashMap();
		// Values are read in pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
		// name, and a repeated name keeps its last value.
		for (int i = 0; i < nameValues.length; i += 2) {
			map.put(nameValues[i], nameValues[i + 1]);
		}
		return map;
	}
}
