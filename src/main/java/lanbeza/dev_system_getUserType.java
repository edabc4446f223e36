/*
 * Lists user types for a selector as a JSON array of id/title pairs. Built-in UserType values up
 * to 100 come first, with titles translated for the current user's locale. Then, when objectId is
 * non-empty and resolves to a node, every type-39 node under that node's upTo(0) ancestor is
 * appended with its id and name. Errors are logged and leave the response empty.
 */
package lanbeza;

import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Translator;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.usertype.UserType;

public class dev_system_getUserType extends KingleServlet {

	@Override
	public void doGet(Lanbeza lanbeza) {
		lanbeza.setSession();
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		String objectId = lanbeza.getStr("objectId");

		lanbeza.getResponse().setContentType("application/x-json");
		try {
			JSONArray jarr = new JSONArray();

			Translator t = I18n.getLocal(user_id+"").getTranslator(UserType.class);

			for (UserType sp : UserType.values()) {
				// The cutoff is inclusive: a value of 100 is listed, 101 is not.
				if (sp.getValue() <= 100) {//system
					JSONObject userTypeJSON = new JSONObject();
					userTypeJSON.put("id", sp.getValue());
					userTypeJSON.put("title", sp.getName(t));
					jarr.put(userTypeJSON);
				}
			}

			// An empty objectId returns only the built-in types.
			if(!objectId.equals("")) {
				// 加入当前系统下类型为 39 的自定义用户类型节点
				ObjectNode pnode = ObjectManager.getObject(objectId);
				if(pnode != null) {
					ObjectNode sysNode = pnode.upTo(0);
					if(sysNode != null) {
						ObjectNode[] nodes = sysNode.findAllChildsByType(39);
						for(ObjectNode node : nodes) {
							JSONObject userTypeJSON = new JSONObject();
							userTypeJSON.put("id", node.getId());
							userTypeJSON.put("title", node.getName());
							jarr.put(userTypeJSON);
						}
					}
				}
			}
			
			
			lanbeza.print(jarr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
