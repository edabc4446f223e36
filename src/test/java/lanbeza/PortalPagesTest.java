/*
 * Seeds a portal, its two nodes, the home node's content and a two-page knowledge entry with
 * PageSupport.sql, then fetches pages with PageSupport.page and checks the returned HTML. The
 * steps follow the user's path: from login to the portal page, then home, the kb node, the news
 * link found on it, and page two.
 */
package lanbeza;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalPagesTest {

	/** A portal with two nodes, the home node's content part and a knowledge page of two pages under the other, opened from its news item. */
	@Test
	public void portalShowsTheMenuTheNodesPartsAndAPagedKnowledgePage() throws Exception {
		// ON CONFLICT DO NOTHING skips rows whose key already exists, so reruns keep earlier rows
		// as they are. The two knowledge rows share knowledge_id pt-t-k with page_id 1 and 2, and
		// these become the two pages of one entry.
		PageSupport.sql("INSERT INTO portal (portal_id, current_stat) VALUES ('pt-t', '1') ON CONFLICT DO NOTHING",
				"INSERT INTO portal_node (node_id, parent_id, node_name, node_title, seq) VALUES ('pt-t-home', 'pt-t', 'home', 'Home', 1),"
						+ " ('pt-t-kb', 'pt-t', 'kb', 'Knowledge', 2) ON CONFLICT DO NOTHING",
				"INSERT INTO portal_content (title, content) VALUES ('home', '<p>Welcome home</p>') ON CONFLICT DO NOTHING",
				"INSERT INTO knowledge (knowledge_id, page_id, category_id, knowledge_name, knowledge_detail, create_date)"
						+ " VALUES ('pt-t-k', 1, 'kb', 'Guide', 'first page', now()), ('pt-t-k', 2, 'kb', 'Guide', 'second page', now())"
						+ " ON CONFLICT DO NOTHING");
		String login = PageSupport.page("/login/index.jcp?from=portal");
		assertTrue(login, login.contains("/portal/index.html"));
		String view = PageSupport.page("/portal/index.html");
		assertTrue(view, view.contains("self.location.replace('index.jcp'"));

		String home = PageSupport.page("/portal/index.jcp");
		assertTrue(home, home.contains("index.jcp?link=home") && home.contains("index.jcp?link=kb") && home.contains("Knowledge"));
		assertTrue(home, home.contains("<p>Welcome home</p>"));
		String kb = PageSupport.page("/portal/index.jcp?link=kb");
		assertTrue(kb, kb.contains("<DIV id=subtitle>&nbsp;&nbsp;&nbsp;&nbsp;Knowledge</DIV>") && kb.contains(">Guide</a>"));
		// Cuts the href from the start of the news link up to the end of the Guide anchor's quote.
		// For example, "index.jcp?link=news&...&subtitle=Guide" is fetched as a relative portal
		// URL below.
		String item = kb.substring(kb.indexOf("index.jcp?link=news&"), kb.indexOf("\">Guide</a>"));
		assertTrue(item, item.endsWith("&subtitle=Guide"));
		String first = PageSupport.page("/portal/" + item);
		// The pager text must show a total of two pages.
		assertTrue(item + "\n" + first, first.contains("first page") && first.contains("共2页"));
		// Page two is asked for directly by dataId and pageNum, and its pager must link back to
		// pageNum=1.
		String second = PageSupport.page("/portal/index.jcp?link=kb&page_id=p&dataId=pt-t-k&pageNum=2");
		assertTrue(second, second.contains("second page") && second.contains("共2页")
				&& second.contains("href='index.jcp?link=kb&page_id=p&dataId=pt-t-k&pageNum=1'"));
	}
}
