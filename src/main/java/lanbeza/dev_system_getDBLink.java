/*
 * Supplies option lists for form drop-downs, chosen by optionType. "datalink" gives connection
 * names except plat, work and cert. "table" gives every type-2 node found under the upTo(0)
 * ancestor of node id. "column" gives the columns of the MetaTable named by tabId. Each list is
 * printed as an object keyed by the option name, holding id/title entries. An unknown optionType
 * prints nothing, and the type parameter and session are read without affecting the result.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.evdedex.core.KingleSystem;

public class dev_system_getDBLink extends KingleServlet {
	@Override
	public void doPost(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		lanbeza.setSession();
		lanbeza.getSession();
		lanbeza.getStr("type");
		String objectId = lanbeza.getStr("id");
		lanbeza.getResponse().setContentType("application/x-json");

		try {

			new JSONObject("{}");
			// 按 optionType 返回数据源、表或字段的下拉框数据
			{
				String option = lanbeza.getStr("optionType");// 请求的下拉框是什么，放入json中然后返回。
				JSONObject optionJSON = new JSONObject("{}");
				if (option.equals("datalink")) {
					String[] cs = KingleSystem.getConnectionNames();
					JSONArray jarr = new JSONArray();
					for (int i = 0; i < cs.length; i++) {
						if (cs[i].equals("plat") || cs[i].equals("work") || cs[i].equals("cert")) {
							continue;
						}
						JSONObject items = new JSONObject("{}");
						items.put("id", cs[i]);
						items.put("title", cs[i]);
						jarr.put(items);
					}
					optionJSON.put("datalink", jarr);
					lanbeza.print(optionJSON.toString());
				} else if (option.equals("table")) {
					ObjectNode currentNode = ObjectManager.getObject(objectId);
					// upTo(0) gives the ancestor on which findAllChildsByType(2) is called.
					ObjectNode systemNode = currentNode.upTo(0);

					ObjectNode[] nodes = systemNode.findAllChildsByType(2);
					JSONArray jarr = new JSONArray();
					// A failure while building entries is swallowed and the object is still
					// printed, without a table key if that put never ran.
					try {
						for (int i = 0; i < nodes.length; i++) {
							JSONObject items = new JSONObject("{}");
							items.put("id", String.valueOf(nodes[i].getId()));
							items.put("title", String.valueOf(nodes[i].getName()));
							jarr.put(items);
						}
						optionJSON.put("table", jarr);
					} catch (Exception e) {
					}
					lanbeza.print(optionJSON.toString());
				} else if (option.equals("column")) {
					// tabId defaults to "-1" when absent, and "-1" yields an empty column array
					// instead of a table lookup.
					String tabId = lanbeza.getString("tabId", "-1");
					if (!tabId.equals("-1")) {
						MetaTable mt = MetaFactory.getObject(tabId);
						JSONArray jarr = new JSONArray();
						try {
							for (MetaColumn col : mt.getColumns()) {
								JSONObject items = new JSONObject();
								items.put("id", col.getId());
								items.put("title", col.getLname());
								jarr.put(items);
							}
							// As with tables, a failure here is swallowed and the object is
							// printed as it stands.
							optionJSON.put("column", jarr);
						} catch (Exception e) {
						}
					} else {
						JSONArray jarr = new JSONArray();
						try {
							optionJSON.put("column", jarr);
						} catch (Exception e) {
						}
					}
					lanbeza.print(optionJSON.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conPlat.close();
		}
	}
}
