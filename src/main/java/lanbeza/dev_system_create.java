/*
 * Handles saving, updating and deleting an application, chosen by the type parameter: "save",
 * "updatesave" or "delete"; any other value prints nothing. Each branch keeps four stores in step:
 * the object tree through ObjectNode, the sys_application menu row with its in-memory MenuFactory
 * menu, a sys__forder folder row, and the application_base row that links them through menu_id and
 * tab_forder. Save and delete turn autocommit off, commit once at the end and roll back on
 * failure. Every branch closes the plat connection in finally and replies with a small object
 * holding success plus either the object id or the exception text.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.menu.Menu;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.torletor.api.core.model.CertManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

// 元数据应用信息的新增、修改、删除逻辑
public class dev_system_create extends KingleServlet {
	@Override
	public void doPost(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		lanbeza.setSession();
		HttpSession hs = lanbeza.getSession();
		String user_id = String.valueOf(hs.uid);
		String type = lanbeza.getStr("type");
		String applogic_name = lanbeza.getStr("applogic_name");
		String appphy_name = lanbeza.getStr("appphy_name");
		String database_link = lanbeza.getStr("database_link");
		String target_link = lanbeza.getStr("target_link");
		String note = lanbeza.getStr("note");

		// The returned instance is not used; only the call itself happens before the static
		// ObjectManager.getObject lookups below.
		ObjectManager.getInstance();
		// The cache is used only by the delete branch, to drop strategy authorizations as their
		// rows are deleted.
		CertManager cache = CertManager.getInstance();
		String object_id;
		if (type.equals("save")) {
			// 新增应用
			String parent_id = lanbeza.getString("id");
			try {
				object_id = UUID.randomUUID().toString();

				// With autocommit off, the tree node, folder and application_base writes made
				// through conPlat are committed together by commit() or undone by the rollback in
				// the catch.
				conPlat.setAutoCommit(false);

				// 向对象树节点插入数据（类型 1：应用）
				ObjectNode groupNode = ObjectManager.getObject(parent_id);
				// systemId is the id of the ancestor returned by upTo(0); it is passed to every
				// exec below as the system context of the write.
				String systemId = groupNode.upTo(0).getId();
				groupNode.addChild(conPlat, object_id, applogic_name, 1, hs.uid);
				// 向元数据表插入数据，父节点类型为 3 时以其作为门户
				String portal_id = "0";
				// For any other parent type, portal_id stays "0".
				if (groupNode.getType() == 3) {
					portal_id = parent_id;
				}
				String menu_id = UUID.randomUUID().toString();
				// Counts the menu rows already under target_link so the new menu is placed after
				// them: with 2 existing children, defaultMenuSeq = (2 + 1) * 10 = 30. The count
				// runs even when target_link is empty.
				String[] menuNum = conPlat.getRow("SELECT count(app_id) FROM $[plat].sys_application WHERE parent_app=?", new String[]{target_link});
				int defaultMenuSeq = (Integer.parseInt(menuNum[0]) + 1) * 10;
				// Failures in the menu step are printed and swallowed, so the folder and
				// application_base inserts still run and the transaction can still commit without
				// a menu row.
				try {
					// An empty target_link means no sys_application row and no cached menu, yet
					// menu_id is still stored in application_base.
					if (!target_link.equals("")) {
						conPlat.exec(
								"INSERT INTO $[plat].sys_application (app_id,app_name,app_title,parent_app,all_use,app_seq,son,create_user,is_valid,portal_id,object_id) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
								new String[]{menu_id + "", appphy_name, applogic_name + "", target_link + "", "n", defaultMenuSeq + "", "0", user_id, "true", portal_id + "", object_id + ""}, conPlat, systemId, user_id);
						Menu parent = MenuFactory.getInstance().getMenu(target_link);
						// The in-memory menu is built only when its parent is already in
						// MenuFactory; otherwise only the database row exists.
						if (parent != null) {
							// 进行菜单操作的创建
							Menu menu = new Menu(menu_id, appphy_name, applogic_name, defaultMenuSeq, new SimpleDateFormat("yyyy/MM/dd").format(new Date()), object_id, user_id, "", portal_id, false, "", "");
							MenuFactory.getInstance().addToCache(menu);
							menu.hang(parent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each application gets its own folder under parent folder "10000", with systemId
				// stored as the folder's object_id. fid is saved as tab_forder so that update and
				// delete can find this folder again.
				String fid = UUID.randomUUID().toString();
				conPlat.exec("insert into $[plat].sys__forder(parent_id,forder_id,forder_title,object_id) values(?,?,?,?)", new String[]{"10000", fid, applogic_name, systemId + ""}, conPlat, systemId, user_id);

				// 在应用信息中插入信息
				conPlat.exec("INSERT INTO $[plat].application_base (menu_id,applogic_name,appphy_name,object_id,database_link,target_link,system_id,tab_forder,note) VALUES (?,?,?,?,?,?,?,?,?)", new String[]{menu_id, applogic_name, appphy_name, object_id + "", database_link, target_link, parent_id, fid, note}, conPlat, systemId, user_id);

				// Success is printed only after the commit succeeds.
				conPlat.commit();
				lanbeza.print("{success:true,id:'");
				lanbeza.print(object_id);
				lanbeza.print("'}");
			} catch (Exception e) {
				e.printStackTrace();
				// A failing rollback is ignored so that the error reply is still printed.
				try {
					conPlat.rollback();
				} catch (Exception ex) {

				}
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());
				lanbeza.print("\"}");
			} finally {
				try {
					// Restores autocommit before closing; any error here is ignored.
					conPlat.setAutoCommit(true);
					conPlat.close();
				} catch (Exception e) {

				}
			}
		} else if (type.equals("updatesave")) {
			// 修改保存
			try {
				// Here id is the application node itself. The node name, the application_base row
				// and the folder title are all set from applogic_name; note is not written in this
				// branch.
				String application_id = lanbeza.getString("id");
				// 更新对象树节点名称
				ObjectNode applicationNode = ObjectManager.getObject(application_id);
				String systemId = applicationNode.upTo(0).getId();
				applicationNode.updateName(conPlat, applogic_name, user_id);
				// 更新应用信息
				conPlat.exec("UPDATE $[plat].application_base SET applogic_name=?,appphy_name=?,database_link=?,target_link=? WHERE object_id=?", new String[]{applogic_name, appphy_name, database_link, target_link, application_id + ""}, conPlat, systemId, user_id);
				String[] curMenuId = conPlat.getRow("SELECT menu_id FROM $[plat].application_base WHERE object_id=?", new String[]{application_id});
				// tab_forder, stored at creation, locates the sys__forder row to retitle.
				String forder_id = conPlat.getRow("SELECT tab_forder FROM $[plat].application_base WHERE object_id=?", new String[]{application_id})[0];
				conPlat.exec("UPDATE $[plat].sys__forder SET forder_title=? WHERE forder_id=?", new String[]{applogic_name, forder_id}, conPlat, systemId, user_id);
				if (curMenuId != null) {
					Menu cur = MenuFactory.getInstance().getMenu(curMenuId[0]);
					if (cur != null) {
						Menu parent = cur.getParent();
						// The menu's JSON is cleared on every edit, whether or not the menu is
						// moved.
						cur.setJson(null);
						// The menu is moved only when target_link differs from the menu's own id
						// and names a menu present in MenuFactory.
						if (!String.valueOf(cur.getId()).equals(target_link)) {
							Menu newParent = MenuFactory.getInstance().getMenu(target_link);
							if (newParent != null) {
								parent.removeChild(cur);
								cur.hang(newParent);
							}
						}
					}
				}

				lanbeza.print("{success:true,id:'");
				lanbeza.print(application_id);
				lanbeza.print("'}");
			} catch (Exception e) {
				e.printStackTrace();
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());
				lanbeza.print("\"}");
			} finally {
				conPlat.close();
			}
		} else if (type.equals("delete")) {
			// Dependent records are removed first (strategy authorizations, the folder and the
			// cached menu), then the tree node is destroyed, all within one transaction.
			String application_id = lanbeza.getStr("id");
			try {
				// 取得对象树节点
				ObjectNode applicationNode = ObjectManager.getObject(application_id);
				String systemId = applicationNode.upTo(0).getId();
				conPlat.setAutoCommit(false);
				// Both lookups run before any delete, while the application_base row still exists.
				String[] curMenuId = conPlat.getRow("SELECT menu_id FROM $[plat].application_base WHERE object_id=?", new String[]{application_id});
				String forder_id = conPlat.getRow("SELECT tab_forder FROM $[plat].application_base WHERE object_id=?", new String[]{application_id})[0];

				// 删除对应的权限信息
				String[][] rs = conPlat.get(
						"SELECT strategy_id,group_id FROM $[plat].sys_strategy_auth WHERE app_id=?",
						new String[]{application_id}, 0);
				// Each authorization row is deleted by its full key and its strategy is evicted
				// from CertManager. The button cache and menu privileges are cleared once after
				// the loop, and only when rows were found.
				if (rs.length > 0) {
					for (int i = 0; i < rs.length; i++) {
						conPlat.exec(
								"delete from $[plat].sys_strategy_auth where strategy_id=? and group_id=? and app_id=?",
								new String[]{rs[i][0], rs[i][1],
										application_id}, conPlat, systemId, user_id);
						cache.removeStrategyAuth(rs[i][0]);
					}
					ButtonFactory.clearCache();
					MenuFactory.getInstance().clearMenuPrivilege();
				}

				conPlat.exec("delete from $[plat].sys__forder WHERE forder_id=?", new String[]{forder_id}, conPlat, systemId, user_id);
				if (curMenuId != null) {
					Menu cur = MenuFactory.getInstance().getMenu(curMenuId[0]);
					if (cur != null) {
						Menu parent = cur.getParent();
						// Detaches the cached menu from its parent in MenuFactory's tree.
						parent.removeChild(cur);
					}
				}
				// destroy runs last, after the rows that refer to this application, and receives
				// the same connection, so its writes fall inside the transaction.
				applicationNode.destroy(conPlat, systemId, user_id);
				conPlat.commit();
				lanbeza.print("{success:true,id:'");
				lanbeza.print(application_id);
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
		}
	}
}
