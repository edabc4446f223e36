/*
 * Builds an XML fragment describing one level of a lazily expanded tree of systems, applications,
 * portals and their child objects, chosen by the request parameters rootNode, type and _id.
 * rootNode "0" lists systems, "1" lists applications (and sometimes portals) under the given node,
 * and any other value lists rows of object_base under it, looking up each child's display details
 * in a table picked by its object type. Each emitted e element carries a url back to the same
 * tree.jcp path with the next rootNode value, so one call yields one level. Users whose type value
 * is neither 0 nor 1 only see systems and applications matched in system_auth by department and an
 * auth id taken from the auth_type property. While listing children it also repairs stored data,
 * zeroing the son column of empty nodes and deleting rows whose detail record is gone.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.workbench.ObjectIcon;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.program.ProgramType;
import com.drariria.workbench.usertype.UserType;
import com.torletor.api.core.model.User;
import com.evdedex.core.KingleSystem;

/**
 * Servlet whose only work is done in doGet; xmlEscape is its sole helper and holds no state.
 */
public class dev_system_tree extends KingleServlet {

	@Override
	public void doGet(Lanbeza lanbeza) {
		// One connection serves every query and update below and is closed once at the end.
		Connection conPlat = lanbeza.getConnection("plat");
		// The session is set up before it is read for uid and dept_id.
		lanbeza.setSession();
		HttpSession hs = lanbeza.getSession();
		String userId = hs.uid;
		String deptId =  hs.getString("dept_id");
		User u = User.getUser(userId + "");
		// The user type decides below whether results are filtered through system_auth.
		UserType userType = u.getUserType();
		String rootNode = lanbeza.getString("rootNode");
		// 节点类型
		String type = lanbeza.getString("type");
		String forder_id = lanbeza.getString("_id");
		String nodeType = "";
		String hasChild = "1";
		// starticon, endicon, params and url are shared across loop iterations and reassigned for
		// every row before it is printed.
		String endicon = "";
		String starticon = "";
		String params = "";
		String url = "";
		// Fixed event name written on every per-child forder wrapper in the last branch.
		String eventName = "event0";
		String authId = "";
		// The property is expected to be present, since equals is called on it directly; "0" makes
		// the auth id the user id, "1" the role id, and any other value leaves it empty.
		String authType = (String) KingleSystem.getProperty("auth_type");
		if (authType.equals("0")){
			authId = userId;
		} else if (authType.equals("1")) {
			authId = u.getRoleId();
		}
		// forder_id comes straight from the request, so it is escaped wherever it is written into
		// markup.
		lanbeza.print("<root _id=\"");
		lanbeza.print(xmlEscape(forder_id));
		lanbeza.print("\">");

		if ("0".equals(rootNode)) {
			// 系统
			String sql = "";
			// The unfiltered query has no placeholders, so it is paired with this empty array.
			String[] paramsArray = new String[] {};
			// 用户类型不是 0 或 1 时，按部门和角色过滤
			if (userType.getValue() != 1 && userType.getValue() != 0){
				paramsArray = new String[] { deptId,authId };
				// Joins each system to its children b and grandchildren c; columns are id, name
				// and grandchild count, with max() only serving the group by on system_id.
				sql = "select max(a.system_id),max(a.system_name),count(c.object_id) from $[plat].system_base a left outer join $[plat].object_base  b on a.system_id=b.parent_id  left outer join $[plat].object_base  c on b.object_id=c.parent_id  inner join $[plat].system_auth f on a.system_id=f.id where f.deptid=? and f.roleid=? group by a.system_id";
			} else {
				sql = "select max(a.system_id),max(a.system_name),count(c.object_id) from $[plat].system_base a left outer join $[plat].object_base  b on a.system_id=b.parent_id  left outer join $[plat].object_base  c on b.object_id=c.parent_id  group by a.system_id";
			}
			String[][] rs = conPlat
					.get(sql, paramsArray, 0);
			lanbeza.print("<forder _parent=\"");
			lanbeza.print(xmlEscape(forder_id));
			lanbeza.print("\">");
			for (int i = 0; i < rs.length; i++) {
				// 启用图标
				starticon = "/themes/icon/xp/dhd.gif";
				// 停用图标
				endicon = "/themes/icon/xp/dhd.gif";
				params = "params=\"parent_id=" + rs[i][0] + "\"";
				// Clamps the count so _hasChild is only "0" or "1"; a count of 5 becomes "1", and
				// a system without grandchildren keeps "0" because the left joins count nothing.
				if (Integer.parseInt(rs[i][2]) > 1) {
					rs[i][2] = "1";
				}
				lanbeza.print("<e _id=\"");
				lanbeza.print(rs[i][0]);
				lanbeza.print("\"  _parent=\"");
				lanbeza.print(xmlEscape(forder_id));
				lanbeza.print("\" _hasChild =\"");
				lanbeza.print(rs[i][2]);
				lanbeza.print("\" icon0=\"");
				lanbeza.print(starticon);
				lanbeza.print("\" objectType=\"0\" icon1=\"");
				lanbeza.print(endicon);
				lanbeza.print("\" title=\"");
				lanbeza.print(rs[i][1]);
				lanbeza.print("\"  ");
				lanbeza.print(params);
				// Expanding a system calls back with rootNode=1 and the same type.
				lanbeza.print("  url=\"/dev/system/tree.jcp?_id=");
				lanbeza.print(rs[i][0]);
				lanbeza.print("&amp;rootNode=1&amp;type=");
				lanbeza.print(xmlEscape(type));
				lanbeza.print("\"/>");
			}
			lanbeza.print("</forder>");
		} else if ("1".equals(rootNode)) {
			// 系统下所有应用分组
			lanbeza.print("<forder _parent=\"");
			lanbeza.print(xmlEscape(forder_id));
			lanbeza.print("\"  event=\"event0\">");
			String sql = "";
			// The node's own type picks the query: type 0 treats _id as a system and reaches
			// applications through application_group, any other type treats _id as their direct
			// parent.
			ObjectNode node = ObjectManager.getObject(forder_id);
			if (node.getType() == 0) {
				// Order matches the placeholders: type for e.object_type, the id for c.system_id,
				// then department and auth id when filtering.
				String[] paramsArray = new String[] { type, forder_id + "" };
				if (userType.getValue() != 1 && userType.getValue() != 0){
					paramsArray = new String[] { type, forder_id + "",deptId,authId };
					// count(e.object_id) only counts children whose object_type equals the
					// requested type, so _hasChild reflects that type alone.
					sql = "select max(b.object_id),max(a.applogic_name),count(e.object_id),max(a.appphy_name),max(b.object_type) from $[plat].application_base a,$[plat].object_base b left outer join $[plat].object_base e on b.object_id=e.parent_id and e.object_type=? ,$[plat].application_group c,$[plat].system_auth d where a.object_id=b.object_id and b.parent_id=c.group_id  and c.system_id=? and a.object_id=d.id and d.deptid=? and d.roleid=?  group  by b.object_id";
				} else {
					sql = "select max(b.object_id),max(a.applogic_name),count(e.object_id),max(a.appphy_name),max(b.object_type) from $[plat].application_base a,$[plat].object_base b left outer join $[plat].object_base e on b.object_id=e.parent_id and e.object_type=? ,$[plat].application_group c where a.object_id=b.object_id and b.parent_id=c.group_id  and c.system_id=? group  by b.object_id";
				}
				String[][] rs = conPlat
						.get(sql, paramsArray, 0);
				starticon = "/themes/icon/xp/spzl.gif";
				endicon = "/themes/icon/xp/spzl.gif";
				for (int i = 0; i < rs.length; i++) {
					params = "params=\"parent_id=" + rs[i][0] + "\"";
					if (Integer.parseInt(rs[i][2]) > 1) {
						rs[i][2] = "1";
					}
					lanbeza.print("<e _id=\"");
					lanbeza.print(rs[i][0]);
					lanbeza.print("\" _parent=\"");
					lanbeza.print(xmlEscape(forder_id));
					lanbeza.print("\" _hasChild =\"");
					lanbeza.print(rs[i][2]);
					lanbeza.print("\" icon0=\"");
					lanbeza.print(starticon);
					lanbeza.print("\" icon1=\"");
					lanbeza.print(endicon);
					lanbeza.print("\"  objectType=\"1\"  title=\"");
					lanbeza.print(rs[i][1]);
					lanbeza.print("\"  ");
					lanbeza.print(params);
					lanbeza.print("  url=\"/dev/system/tree.jcp?_id=");
					lanbeza.print(rs[i][0]);
					// Applications link with rootNode=3, so the next level lists their children
					// filtered by the same type.
					lanbeza.print("&amp;rootNode=3&amp;type=");
					lanbeza.print(xmlEscape(type));
					lanbeza.print("\"/>");
				}
				
				// Portals are added only when type is none of 2, 40, 41, 36, 18 or 33, and their
				// child count only includes rows with object_type '1'.
				if ( !(type.equals("2") || type.equals("40") || type.equals("41") || type.equals("36") || type.equals("18") || type.equals("33"))) {
					// 门户
					paramsArray = new String[] { forder_id + "" };
					sql = "select max(b.object_id),max(a.portal_title),count(e.object_id),max(a.portal_name),max(a.terminal_type) from $[plat].portal_base a,$[plat].object_base b left outer join $[plat].object_base e on b.object_id=e.parent_id and e.object_type='1' where a.portal_id=b.object_id and b.parent_id=? group  by b.object_id";
					rs = conPlat.get(sql, paramsArray, 0);
					starticon = "/themes/icon/all/house_link.gif";
					endicon = "/themes/icon/all/house_link.gif";
					for (int i = 0; i < rs.length; i++) {
						params = "params=\"parent_id=" + rs[i][0] + "\"";
						if (Integer.parseInt(rs[i][2]) > 1) {
							rs[i][2] = "1";
						}
						lanbeza.print("<e _id=\"");
						lanbeza.print(rs[i][0]);
						lanbeza.print("\" _parent=\"");
						lanbeza.print(xmlEscape(forder_id));
						lanbeza.print("\" _hasChild =\"");
						lanbeza.print(rs[i][2]);
						lanbeza.print("\"  terminalType =\"");
						// Fifth column is the portal's terminal_type, exposed as its own
						// attribute.
						lanbeza.print(rs[i][4]);
						lanbeza.print("\" icon0=\"");
						lanbeza.print(starticon);
						lanbeza.print("\" icon1=\"");
						lanbeza.print(endicon);
						lanbeza.print("\"  objectType=\"3\"  title=\"");
						lanbeza.print(rs[i][1]);
						lanbeza.print("\"  ");
						lanbeza.print(params);
						lanbeza.print("  url=\"/dev/system/tree.jcp?_id=");
						lanbeza.print(rs[i][0]);
						// A portal expands through the rootNode 1 branch again, with the portal id
						// as the new _id.
						lanbeza.print("&amp;rootNode=1&amp;type=");
						lanbeza.print(xmlEscape(type));
						lanbeza.print("\"/>");
					}
				}
			} else {
				// 应用
				String[] paramsArray = new String[] { type, forder_id + "" };
				if (userType.getValue() != 1 && userType.getValue() != 0){
					paramsArray = new String[] { type, forder_id + "", deptId,authId };
					sql = "select max(b.object_id),max(a.applogic_name),count(e.object_id),max(a.appphy_name),max(b.object_type) from $[plat].application_base a,$[plat].object_base b left outer join $[plat].object_base e on b.object_id=e.parent_id and e.object_type=? ,$[plat].system_auth d where a.object_id=b.object_id and b.parent_id=? and a.object_id=d.id and d.deptid=? and d.roleid=?  group  by b.object_id";
				} else {
					sql = "select max(b.object_id),max(a.applogic_name),count(e.object_id),max(a.appphy_name),max(b.object_type) from $[plat].application_base a,$[plat].object_base b left outer join $[plat].object_base e on b.object_id=e.parent_id and e.object_type=?  where a.object_id=b.object_id and b.parent_id=? group  by b.object_id";
				}
				String[][] rs = conPlat
						.get(sql, paramsArray, 0);
				starticon = "/themes/icon/xp/spzl.gif";
				endicon = "/themes/icon/xp/spzl.gif";
				for (int i = 0; i < rs.length; i++) {
					params = "params=\"parent_id=" + rs[i][0] + "\"";
					if (Integer.parseInt(rs[i][2]) > 1) {
						rs[i][2] = "1";
					}
					lanbeza.print("<e _id=\"");
					lanbeza.print(rs[i][0]);
					lanbeza.print("\" _parent=\"");
					lanbeza.print(xmlEscape(forder_id));
					lanbeza.print("\" _hasChild =\"");
					lanbeza.print(rs[i][2]);
					lanbeza.print("\" icon0=\"");
					lanbeza.print(starticon);
					lanbeza.print("\" icon1=\"");
					lanbeza.print(endicon);
					lanbeza.print("\"  objectType=\"1\"  title=\"");
					lanbeza.print(rs[i][1]);
					lanbeza.print("\"  ");
					lanbeza.print(params);
					lanbeza.print("  url=\"/dev/system/tree.jcp?_id=");
					lanbeza.print(rs[i][0]);
					lanbeza.print("&amp;rootNode=3&amp;type=");
					lanbeza.print(xmlEscape(type));
					lanbeza.print("\"/>");
				}
			}
			lanbeza.print("</forder>");
		} else {
			// rs2 holds the detail row for the current child: display name at index 0, extra
			// values at 1 and 2 (and 3 for type 7) read by the params switch.
			String[] rs2 = new String[] { "", "", "" };
			String[][] rs;
			// "2" lists grandchildren, objects whose parent's parent is _id; columns are id, type,
			// son and parent_id in every variant.
			if ("2".equals(rootNode)) {
				rs = conPlat
				.get("select a.object_id,a.object_type,a.son,a.parent_id,'' from $[plat].object_base a, $[plat].object_base b where a.parent_id=b.object_id and b.parent_id=? order by a.object_name",
						new String[] { forder_id + "" }, 0);
			} else if ("3".equals(rootNode)) {
				// "3" lists direct children of the requested object type only.
				rs = conPlat
				.get("select object_id,object_type,son,parent_id from $[plat].object_base where parent_id=? and object_type=?  order by object_name",
						new String[] { forder_id + "", type }, 0);
			} else {
				// Any other value, including a missing one, lists all direct children.
				rs = conPlat
				.get("select object_id,object_type,son,parent_id from $[plat].object_base where parent_id=?  order by object_name",
						new String[] { forder_id + "" }, 0);
			}
			// An empty result stores son=0 on the requested node.
			if (rs.length == 0) {
				conPlat.exec(
						"update $[plat].object_base  set son=0 where object_id=?",
						new String[] { forder_id + "" });
			}
			for (int i = 0; i < rs.length; i++) {
				// The second column holds the object type, which picks the detail source for this
				// child.
				switch (Integer.parseInt(rs[i][1])) {
				case 2:
					MetaTable metaNode = MetaFactory.getObject(rs[i][0]);
					// A missing metadata object skips the child silently, without printing or
					// pruning it.
					if (metaNode == null) {
						continue;
					}
					rs2 = new String[] {metaNode.getLname(),metaNode.getLname(),rs[i][0]};
					break;
				case 4:
					rs2 = conPlat
					.getRow("select b.query_name, b.query_id,b.is_join from $[plat].app_query b where  b.query_id=?",
							new String[] { rs[i][0] });

					break;

				case 9:
					rs2 = conPlat
					.getRow("select title,chart_id,chart_id from $[plat].crtl_chart where chart_id=?",
							new String[] { rs[i][0] });
					break;

				case 1:
					rs2 = conPlat
					.getRow("select b.applogic_name, b.appphy_name,b.application_id from $[plat].application_base b where  b.object_id=?",
							new String[] { rs[i][0] });
					break;
				case 5:
					rs2 = conPlat
					.getRow("select modlogic_name, modphy_name,modtype from $[plat].mod_base where object_id=?",
							new String[] { rs[i][0] });
				break;
				case 7:
					// prgtype is selected twice so rs2[3] exists for the view parameter built
					// later.
					rs2 = conPlat
							.getRow("select prglogic_name,prgphy_name,prgtype,prgtype from $[plat].prg_base where object_id=?",
									new String[] { rs[i][0] });
						break;
	
				case 8:
					rs2 = conPlat
					.getRow("select widgetlogic_name,widgetphy_name,widget_type from $[plat].widget_base where object_id=?",
							new String[] { rs[i][0] });
					break;

				case 20:
					rs2 = conPlat
					.getRow("select report_name,report_id,report_id from $[plat].app_query_report where report_id=?",
							new String[] { rs[i][0] });
					break;	
					
				case 21:
					rs2 = conPlat.getRow("select report_name,object_id,object_id from $[plat].app_text_report where object_id=?",
							new String[] { rs[i][0]+"" });
					break;
					
				case 16:
					rs2 = conPlat
					.getRow("select workflowlogic_name,workflowphy_name,workflowphy_name from $[plat].workflow_base where object_id=?",
							new String[] { rs[i][0] });
					break;

				case 17:
					rs2 = conPlat
					.getRow("select Act_name,object_id,frame_type from $[plat].WorkflowAct where object_id=?",
							new String[] { rs[i][0] });
					break;		
				
				case 18:
					rs2 = conPlat
					.getRow("select task_name,task_id,task_method from $[plat].sys_task where task_id=?",
							new String[] { rs[i][0] });
					break;

				case 19:
					ObjectNode mapEdit = ObjectManager.getObject(rs[i][0]);
					// These object-manager cases build rs2 from the node's name, its parent's type
					// and its own type, so they never produce a null detail row.
					rs2 = new String[] {mapEdit.getName(),mapEdit.up(1).getType()+"",mapEdit.getType()+"" };
					break;

				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 32:
					ObjectNode n = ObjectManager.getObject(rs[i][0]);
					rs2 = new String[] {n.getName(),n.up(1).getType()+"",n.getType()+""};
					break;

				case 11:
					rs2 = conPlat.getRow("select map_name,object_id,object_id from $[plat].map_base where object_id=?",
							new String[] { rs[i][0] });
					break;
	
				case 12:
					rs2 = conPlat
							.getRow("select group_name,parent_id,object_id from $[plat].map_layergroup where object_id=?",
									new String[] { rs[i][0] });
				break;
				
				case 13:
					rs2 = conPlat
							.getRow("select logicname,object_id,group_id from $[plat].map_layerbase where object_id=?",
									new String[] { rs[i][0] });
					break;
					
				case 14:
					rs2 = conPlat
							.getRow("select logicname,object_id,object_id from $[plat].map_poi where object_id=? ",
									new String[] { rs[i][0] });
					break;
					
				case 15:
					rs2 = conPlat
							.getRow("select group_name,parent_id,object_id from $[plat].map_layergroup where object_id=?",
									new String[] { rs[i][0] + "" });
				break;
					
				// data_service
				case 34:
					rs2 = conPlat
							.getRow("select logic_name,object_id,service_type from $[plat].data_service where object_id=?",
									new String[] { rs[i][0] });
					break;	
					
				// portlet_base
				case 28:
					rs2 = conPlat
							.getRow("select logic_name,portalet_id,portalet_id from $[plat].portlet_base where portalet_id=?",
									new String[] { rs[i][0]+ "" });
					break;	

				case 33:
					rs2 = conPlat
							.getRow("select logic_name,phy_name,integrate_type from $[plat].integrate_base where object_id=?",
									new String[] { rs[i][0]+ "" });
					break;	
					
				case 35:
					rs2 = conPlat
							.getRow("select logicname,name,sub_category from $[plat].search_base where object_id=?",
									new String[] { rs[i][0]+ "" });
					break;	
					
				case 36:
					rs2 = conPlat
							.getRow("select LOGIC_NAME,PHY_NAME,SEARCH_TYPE from $[plat].search_category where object_id=?",
									new String[] { rs[i][0]+ "" });
					break;	
					
				case 37:
					rs2 = conPlat
							.getRow("select logic_name,name,quality_type from $[plat].quality_base where object_id=?",
									new String[] { rs[i][0]+ "" });
					break;	
					
				case 40:
					ObjectNode node1 = ObjectManager.getObject(rs[i][0]);
					rs2 = new String[] {node1.getName(),node1.up(1).getType()+"",node1.getType()+"" };
					break;
					
				case 41:
					rs2 = conPlat
							.getRow("select logic_name,object_id,auther_mode from $[plat].dataservice_group where object_id=?",
									new String[] { rs[i][0] });
					break;
					
				default:
					// Unknown types still print, with an empty title, and get empty params from
					// the second switch.
					rs2 = new String[] { "", "", "" };
					break;
				}
				// 对象明细已不存在，删除该节点
				if (rs2 == null) {
					conPlat.exec(
							"update $[plat].object_base  set son=son-1 where object_id=?",
							new String[] { forder_id + "" });
					conPlat.exec(
							"delete from $[plat].object_base where object_id=?",
							new String[] { rs[i][0] + "" });
					continue;
				}
				// Default link carries no rootNode, so expanding the child falls to the
				// all-children query above.
				url = "/dev/system/tree.jcp?_id=" + rs[i][0];
				
				int objType = Integer.parseInt(rs[i][1]);
				if (objType == 7) {
					// Program objects get an icon that depends on the program type parsed from
					// rs2[2]; other types need only the type number.
					ProgramType p = ProgramType.parseProgramType(rs2[2]);
					starticon = ObjectIcon.getIcon(objType, p);
				} else {
					starticon = ObjectIcon.getIcon(objType, null);
				}
				
				endicon = starticon;
				// 根据不同的类型,生成不同的节点参数
				switch (objType) {
				case 1:
					params = "params=\"parent_id=" + rs[i][0] + "\"";
					break;
					
				case 2:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;resource_id=" + rs2[2] + "\"";
					break;	
										
				// parent_id, query_id
				case 4:
					params = "params=\"query_id=" + rs2[1] + "&amp;parent_id=" + rs[i][0] + "\"";
					break;
				
				case 5: 
					params = "params=\"view=view&amp;parent_id=" + rs[i][0] + "\"";
					break;		
				
				case 7:
					// With child id 42 and prgtype "3" this yields parent_id=42, objectId=42,
					// view=3, acttype=5 and prgtype=3, since view and prgtype read the same
					// selected column.
					params = "params=\"parent_id=" + rs[i][0]
					        + "&amp;objectId=" + rs[i][0]
					        + "&amp;view=" + rs2[3]
					        + "&amp;acttype=5"
					        + "&amp;prgtype=" + rs2[2]
					        + "\"";
					break;
					
				case 8:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;
				case 9:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;object_id=" + rs[i][0]+ "&amp;objectId=" + rs[i][0] + "\"";
					break;
					
				case 11:
					// Types 11 to 14 and 19 use the requested node as parent_id, not the child id.
					params = "params=\"parent_id=" + xmlEscape(forder_id) + "&amp;object_id=" + rs[i][0]+ "&amp;objectId=" + rs[i][0] + "\"";
					break;
				case 12:
					params = "params=\"parent_id=" + xmlEscape(forder_id) + "&amp;object_id=" + rs[i][0]+ "&amp;objectId=" + rs[i][0] + "\"";
					break;
				
				case 13:
					params = "params=\"parent_id=" + xmlEscape(forder_id) + "&amp;object_id=" + rs[i][0]+ "&amp;objectId=" + rs[i][0] + "\"";
					break;
					
				case 14:
					params = "params=\"parent_id=" + xmlEscape(forder_id) + "&amp;object_id=" + rs[i][0]+ "&amp;objectId=" + rs[i][0] + "\"";
					break;
				
				case 20:
					params = "params=\"object_id=" + rs[i][0]+ "&amp;parent_id=" + rs[i][0] + "&amp;report_id="+rs2[1]+"&amp;report_name="+rs2[0]+"&amp;objectId="+rs[i][0]+"\"";
					break;
				
				case 21:
					// parent_id here is rs2[2], the object_id selected from app_text_report.
					params = "params=\"type=mod&amp;parent_id=" + rs2[2] + "\"";
					break;	
					
				case 16:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					// Workflows override the default link so expanding one lists only its type 17
					// children.
					url = "/dev/system/tree.jcp?_id=" + rs[i][0] + "&amp;rootNode=3&amp;type=17";
					break;					
					
				case 17:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "&amp;objectId=" + rs[i][0] + "\"";
					break;	
					
				case 18:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "&amp;objectId=" + rs[i][0] + "\"";
					break;	
					
				case 19:
					// parent_id = owner
					params = "params=\"parent_id=" + xmlEscape(forder_id) + "&amp;object_id=" + rs[i][0]+ "&amp;objectId=" + rs[i][0] + "\"";
					break;	
					
				case 22:
					// Type 22 has no detail case above, so rs2 is the default empty row and view
					// is empty.
					params = "params=\"parent_id=" + rs[i][0] + "&amp;parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
				
				case 15:
					// Uses the object_id column of map_layergroup (rs2[2]) for object_id and
					// objectId.
					params = "params=\"object_id=" + rs2[2] + "&amp;parent_id=" + xmlEscape(forder_id) + "&amp;objectId=" + rs2[2] + "\"";
					break;	

				case 32:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
				
				case 23:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;objectId=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
				
				case 24:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;objectId=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
				
				case 25:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;objectId=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
				
				case 26:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;objectId=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
				
				case 27:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;objectId=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
					
				// portlet_base
				case 28:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;		
					
				case 33:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
					
				case 34:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2]+ "&amp;objectId=" + rs[i][0] + "\"";
					break;	
				
				case 35:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
				
				case 36:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
					
				case 37:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;object_id=" + rs[i][0]+ "&amp;view=" + rs2[2] + "\"";
					break;	
					
				case 40:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "\"";
					break;	
					
				case 41:
					params = "params=\"parent_id=" + rs[i][0] + "&amp;view=" + rs2[2] + "&amp;objectId=" + rs[i][0]+"\"";
					break;	
					
				default:
					params = "";
					break;
				}
				// Same clamp as the other branches: a son value of 3 is printed as _hasChild "1".
				if (Integer.parseInt(rs[i][2]) > 1) {
					rs[i][2] = "1";
				}

				// Each child gets its own forder wrapper carrying the fixed event name.
				lanbeza.print("<forder _parent=\"");
				lanbeza.print(xmlEscape(forder_id));
				lanbeza.print("\"  event=\"");
				lanbeza.print(eventName);
				lanbeza.print("\">");

				lanbeza.print("<e _id=\"");
				lanbeza.print(rs[i][0]);
				lanbeza.print("\"  _parent=\"");
				lanbeza.print(xmlEscape(forder_id));
				lanbeza.print("\" _hasChild =\"");
				lanbeza.print(rs[i][2]);
				lanbeza.print("\"  objectType=\"");
				lanbeza.print(rs[i][1]);
				lanbeza.print("\" icon0=\"");
				lanbeza.print(starticon);
				lanbeza.print("\" icon1=\"");
				lanbeza.print(endicon);
				lanbeza.print("\" title=\"");
				// Title is the display name from the detail row, not from object_base.
				lanbeza.print(rs2[0]);
				lanbeza.print("\"  ");
				lanbeza.print(params);
				lanbeza.print("  url=\"");
				lanbeza.print(url);
				lanbeza.print("\"  />");
				lanbeza.print("</forder>");
			}
		}
		// Closed before the final tag is written, once every branch has finished querying.
		conPlat.close();
		lanbeza.print("</root>");
	}

	/**
	 * Replaces the five XML-special characters with entities, so "a&b" becomes "a&amp;b"; null
	 * input returns null unchanged.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		// Initial capacity is the input length; the builder grows when entities lengthen the text.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

}
