/*
 * Returns data for the application form as JSON. With type "new" it answers only the optionType
 * "datalink", listing connection names as id/title pairs; any other option prints nothing.
 * Otherwise it reads the application_base row for id and prints it as a one-element array, adding
 * last-modify details from the tree node when one exists. Exceptions are only written to the log,
 * so a failing request gets no body, and the plat connection is closed in finally.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.menu.Menu;
import com.drariria.ui.menu.MenuFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.evdedex.core.KingleSystem;

// 根据id将所需信息抽取出来，封装成json格式返回各js页面
public class dev_system_getApplication extends KingleServlet {
	@Override
	public void doPost(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		lanbeza.setSession();
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		String type = lanbeza.getStr("type");
		String id = lanbeza.getStr("id");
		lanbeza.getResponse().setContentType("application/x-json");
		try {
			JSONObject applicationJSON = new JSONObject("{}");
			if (type.equals("new")) {
				String option = lanbeza.getStr("optionType");// 请求的下拉框是什么，放入json中然后返回。
				JSONObject optionJSON = new JSONObject("{}");
				if (option.equals("datalink")) {
					String[] cs = KingleSystem.getConnectionNames();
					JSONArray jarr = new JSONArray();
					for (int i = 0; i < cs.length; i++) {
						// plat, utils, work and cert are left out; the same list in
						// dev_system_getDBLink leaves out only plat, work and cert.
						if (cs[i].equals("plat") || cs[i].equals("utils") || cs[i].equals("work") || cs[i].equals("cert")) {
							continue;
						}
						JSONObject items = new JSONObject("{}");
						items.put("id", cs[i]);
						items.put("title", cs[i]);
						jarr.put(items);
					}
					optionJSON.put("datalink", jarr);
					lanbeza.print(optionJSON.toString());
				}
			} else {
				// The column order of this select fixes the rs indexes: 0 logical name, 1 physical
				// name, 2 data link, 3 menu id, 4 note.
				String[] rs = conPlat.getRow("select a.applogic_name,a.appphy_name,a.database_link,a.MENU_ID,a.note from $[plat].application_base a where  a.object_id=?", new String[]{id + ""});
				applicationJSON.put("object_id", id + "");
				applicationJSON.put("applogic_name", rs[0]);
				applicationJSON.put("appphy_name", rs[1]);
				applicationJSON.put("database_link", rs[2]);

				// target_link is answered from the stored menu id. When that menu is cached, the
				// id is wrapped with the menu title as a text/value pair; otherwise the raw id is
				// sent.
				Menu menu = MenuFactory.getInstance().getMenu(rs[3]);
				if (menu != null) {
					applicationJSON.put("target_link", new JSONValue(CoreUtils.createTextValueJSON(menu.getTitle(), rs[3])));
				} else {
					applicationJSON.put("target_link", rs[3]);
				}
				applicationJSON.put("note", rs[4]);

				ObjectNode node = ObjectManager.getObject(id);
				if (node != null) {
					applicationJSON.put("lastModifyTime", node.getLastModifyTime());
					applicationJSON.put("lastModifyName", node.getLastModifyName());
				}
				lanbeza.print("[");
				lanbeza.print(applicationJSON.toString());
				lanbeza.print("]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conPlat.close();
		}
	}
}
