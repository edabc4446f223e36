/*
 * Serves application groups. doGet returns one group's fields as a one-element JSON array, and
 * doPost saves, renames or deletes a group according to type. A group is both a type-10 child node
 * in the object tree and an application_group row. Save writes both in one transaction, while
 * updatesave writes the node and then the row without switching off autocommit. Delete calls
 * destroy on the tree node only. Replies use the same success/id or success/message object as the
 * application servlet, and every path closes the plat connection.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.util.UUID;

public class dev_system_groupcreate extends KingleServlet {
	@Override
	public void doGet(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		lanbeza.setSession();
		lanbeza.getSession();
		// id defaults to "0" when missing; both the select and the tree lookup use it as the group
		// id.
		String id = lanbeza.getString("id", "0");
		lanbeza.getResponse().setContentType("application/x-json");
		try {
			JSONObject groupJSON = new JSONObject("{}");
			// Field indexes follow the select order: 0 name, 1 pname, 2 desc.
			String[] rs = conPlat.getRow("select group_name,group_pname,group_desc from $[plat].application_group  where group_id=?", new String[]{"" + id});
			groupJSON.put("group_id", id + "");
			groupJSON.put("group_name", rs[0]);
			groupJSON.put("group_pname", rs[1]);
			groupJSON.put("group_desc", rs[2]);

			ObjectNode node = ObjectManager.getObject(id + "");
			if (node != null) {
				groupJSON.put("lastModifyTime", node.getLastModifyTime());
				groupJSON.put("lastModifyName", node.getLastModifyName());
			}

			lanbeza.print("[");
			lanbeza.print(groupJSON.toString());
			lanbeza.print("]");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conPlat.close();
		}
	}

	@Override
	public void doPost(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		lanbeza.setSession();
		HttpSession hs = lanbeza.getSession();
		String user_id = String.valueOf(hs.uid);
		String type = lanbeza.getString("type");
		String group_name = lanbeza.getString("group_name");
		String group_pname = lanbeza.getString("group_pname");
		String group_desc = lanbeza.getString("group_desc");

		ObjectManager.getInstance();

		if (type.equals("save")) {
			// For save, id is the system node the group is added under; it is also stored as
			// system_id and passed to exec as the system context.
			String system_id = lanbeza.getString("id");
			try {
				conPlat.setAutoCommit(false);
				String group_id = UUID.randomUUID().toString();

				// 向对象树节点中插入数据（类型 10：应用组）
				ObjectNode systemNode = ObjectManager.getObject(system_id);
				// addChild and the insert share conPlat, so a failed insert followed by rollback
				// also undoes the node's writes made through that connection.
				systemNode.addChild(conPlat, group_id, group_name, 10, hs.uid);

				// 向应用组织表中插入数据
				conPlat.exec("insert into $[plat].application_group ( group_id,system_id,group_name,group_pname,group_desc) values (?,?,?,?,?)", new String[]{String.valueOf(group_id), system_id, group_name, group_pname, group_desc}, conPlat, system_id, user_id);

				conPlat.commit();
				lanbeza.print("{success:true,id:'");
				lanbeza.print(group_id);
				lanbeza.print("'}");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					conPlat.rollback();
				} catch (Exception ex) {

				}
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());
				lanbeza.print("\"}");
			} finally {
				try {
					conPlat.setAutoCommit(true);
					conPlat.close();
				} catch (Exception e) {

				}
			}
		} else if (type.equals("updatesave")) {
			// For updatesave, id is the group itself, and its upTo(0) ancestor supplies the system
			// id used as context.
			String group_id = lanbeza.getString("id");
			try {
				// 更新对象树节点名称
				ObjectNode groupNode = ObjectManager.getObject(group_id);
				String systemId = groupNode.upTo(0).getId();
				groupNode.updateName(conPlat, group_name, user_id);
				// 更新应用组信息
				conPlat.exec("update $[plat].application_group set group_name=?,group_pname=?,group_desc=? where group_id=?", new String[]{group_name, group_pname, group_desc, group_id}, conPlat, systemId, user_id);

				lanbeza.print("{success:true,id:'");
				lanbeza.print(group_id);
				lanbeza.print("'}");
			} catch (Exception e) {
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());
				lanbeza.print("\"}");
			} finally {
				conPlat.close();
			}
		} else if (type.equals("delete")) {// 删除应用组信息
			String groupId = lanbeza.getStr("id");
			// The node and its ancestor are resolved before autocommit is switched off.
			ObjectNode groupNode = ObjectManager.getObject(groupId);
			String systemId = groupNode.upTo(0).getId();
			try {
				conPlat.setAutoCommit(false);
				// destroy runs inside the transaction and is committed only if it returns
				// normally; this code issues no separate delete on application_group.
				groupNode.destroy(conPlat, systemId, user_id);

				conPlat.commit();
				lanbeza.print("{success:true,id:'");
				lanbeza.print(groupId);
				lanbeza.print("'}");
			} catch (Exception e) {
				try {
					conPlat.rollback();
				} catch (Exception ex) {

				}
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());
				lanbeza.print("\"}");
			} finally {
				try {
					conPlat.setAutoCommit(true);
					conPlat.close();
				} catch (Exception e) {

				}
			}
		}
	}
}
