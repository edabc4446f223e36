/*
 * Reads and maintains top-level menu records in the platform database's sys_top table. doGet
 * returns one record as JSON, adding a count of its children. doPost chooses an action from the
 * "type" parameter: save, updatesave or delete. Each action keeps three stores in step: the
 * sys_top row, the node tree in ObjectManager and the menu cache in MenuFactory. The auth string
 * is stored with a comma before and after every entry, and doGet strips those outer commas when it
 * reads the string back.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.menu.Menu;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.ui.menu.TopMenu;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class dev_system_topmenucreate extends KingleServlet{
	/**
	 * Looks up the row by the "id" parameter and prints it as a one-element JSON array. Any
	 * exception is only printed to the server log, so a failed lookup sends back no body at all.
	 */
	public void doGet(Lanbeza lanbeza){
		Connection conPlat=lanbeza.getConnection("plat");
		lanbeza.setSession();
		lanbeza.getSession();
		int i=0;
		String topId=lanbeza.getStr("id");
		lanbeza.getStr("from");
		try{
			lanbeza.getResponse().setContentType("application/x-json");
			// The column order of this select fixes the row[] indexes used below, so a new column
			// must be appended to the end or every later index will shift.
			String row[]=conPlat.getRow("select top_id,top_title,top_seq,icon_url,is_system,root_use,default_app,entry_date,creater,is_valid,menu_type,auth_string," +
										"app_x,app_y,app_width,app_height,icon_url48,parent_top,note,iframe,portal_id,autorun,shortcut,quickstart" +
										" from $[plat].sys_top where top_id=?", new String[]{topId+""});
			String appCount[]=conPlat.getRow("select count(a.app_id) from $[plat].sys_application  a where a.parent_app=? ",new String[]{topId});
			String topCount[]=conPlat.getRow("select count(a.top_id) from $[plat].sys_top  a where a.parent_top=? ",new String[]{topId});
			// The "son" value counts both child applications and child top menus. For example, 2
			// child apps plus 3 child menus gives 5.
			int sonNum=(Integer.parseInt(appCount[0]))+(Integer.parseInt(topCount[0]));
			JSONObject menuJSON=new JSONObject("{}");
			menuJSON.put("id", row[0]);
			menuJSON.put("top_title", row[1]);
			menuJSON.put("top_seq", row[2]);
			menuJSON.put("icon_url", row[3]);
			menuJSON.put("is_system", row[4]);
			menuJSON.put("root_use", row[5]);
			menuJSON.put("default_app", row[6]);
			menuJSON.put("entry_date", row[7]);
			menuJSON.put("creater", row[8]);
			menuJSON.put("isValid", row[9]);
			menuJSON.put("menu_type", row[10]);
			//权限字符串处理
			if(!row[11].equals("")){
				// Removes the first and last characters, which are the outer commas. For example,
				// ",r1,r2," becomes "r1,r2" and then the JSON array ["r1","r2"].
				String authStr=row[11].substring(1,row[11].length()-1);
				String[] authArray=authStr.split(",");
				JSONArray authArr=new JSONArray();
				for(i=0;i<authArray.length;i++){
					authArr.put(authArray[i]);
				}
				menuJSON.put("authString", authArr.toString());
			}else{
				menuJSON.put("authString", "[]");
			}
			// The child count is sent as a string, not as a number.
			menuJSON.put("son", sonNum+"");
			menuJSON.put("app_x", row[12]);
			menuJSON.put("app_y", row[13]);
			menuJSON.put("app_width", row[14]);
			menuJSON.put("app_height", row[15]);
			menuJSON.put("icon_url48", row[16]);
			menuJSON.put("parent_top", row[17]);
			menuJSON.put("note", row[18]);
			menuJSON.put("iframe", row[19]);
			menuJSON.put("portal_id", row[20]);
			menuJSON.put("autoRunRG", row[21]);
			menuJSON.put("shortcutRG", row[22]);
			menuJSON.put("quickstartRG", row[23]);
			// The last-modified fields are added only when the node tree has an entry for this id.
			// Otherwise the client gets no such keys.
			ObjectNode node=ObjectManager.getObject(topId);
			if(node!=null){
				menuJSON.put("lastModifyTime", node.getLastModifyTime());
				menuJSON.put("lastModifyName", node.getLastModifyName());
			}
			lanbeza.print("[");
			lanbeza.print(menuJSON.toString());
			lanbeza.print("]");
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			conPlat.close();
		}
	}
	//转换成int
	private int toInt(String a){
		try{
			// Returns 0 for null or non-numeric input, so a blank coordinate becomes 0 instead of
			// failing the request.
			return Integer.parseInt(a);
		}catch(Exception e){
			return 0;
		}
	}
	//转化成float
	private float toFloat(String a){
		try{
			// Like toInt, this falls back to 0 for input it cannot parse.
			return Float.parseFloat(a);
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Every action reads the same form fields first, then branches on "type". Any other value of
	 * type does nothing and prints no response.
	 */
	public void doPost(Lanbeza lanbeza){
		lanbeza.setSession();
		HttpSession session=lanbeza.getSession();
		String user_id=session.uid;
		String type=lanbeza.getStr("type");
		String topTitle=lanbeza.getStr("TopMenuTitle");
		// When TopMenuSeq is missing, the sort sequence defaults to 1000.
		int topSeq=lanbeza.getInt("TopMenuSeq",1000);
		String isSystem=lanbeza.getStr("isSystem");
		String rootUse=lanbeza.getStr("rootUse");
		String defaultApplication=lanbeza.getStr("defaultApplication");
		String isValid=lanbeza.getStr("isValid");
		String menuType=lanbeza.getStr("MenuType");
		String from=lanbeza.getStr("from");
		// The client's isSystem value is replaced here: only from="menu" marks the record as a
		// system entry.
		if(from.equals("menu")){
			isSystem="true";
		}else{
			isSystem="false";
		}
	
		String appX=lanbeza.getStr("app_x");
		String appY=lanbeza.getStr("app_y");
		String appWidth=lanbeza.getStr("app_width");
		String appHeight=lanbeza.getStr("app_height");
		String icon_url=lanbeza.getStr("icon_url");
		String iconUrl48=lanbeza.getStr("icon_url48");
		String note=lanbeza.getStr("note");
		String iframe=lanbeza.getStr("iframe");
		String autoRun=lanbeza.getStr("autoRunRG");
		String shortcut=lanbeza.getStr("shortcutRG");
		String quickstart=lanbeza.getStr("quickstartRG");
		ObjectManager.getInstance();
		String[] authArray=lanbeza.getArray("authString");
		String authString="";
		// Builds the ",a,b," form that doGet expects. When no authString array is sent, the value
		// stays an empty string.
		if(authArray!=null){
			for(int i=0;i<authArray.length;i++){
				authString=authString+','+authArray[i];
			}
			authString=authString+",";
		}
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
		String entryDate=sdf.format(new Date());
		
		// Save creates a new id, places the node in the tree and inserts the row. It then builds a
		// TopMenu and hangs it under its cached parent.
		if(type.equals("save")){/**添加顶层菜单**/
			Connection conPlat=lanbeza.getConnection("plat");
			String parent_id = lanbeza.getStr("parent_id");
			String parent_top = lanbeza.getString("parent_top");
			String system_id = lanbeza.getStr("system_id");
			String systemId = system_id;
			// If parent_top is not sent, parent_id is used as the parent.
			if(parent_top == null){
				parent_top = parent_id;
			}
			lanbeza.getStr("id");
			try{
				String top_id=UUID.randomUUID().toString();
				// Tree errors are caught here so that the insert below still runs even when the
				// node could not be added.
				try
				{
				ObjectNode topMenuNode= ObjectManager.getObject(system_id);
				//顶层菜单是所有系统的次一节点
				//菜单则是在其他顶层菜单、二级菜单下的新增的子节点
				if(topMenuNode!=null){
					// A type-0 node is a system root. The menu becomes its direct child, and
					// portal_id is stored as "0".
					if(topMenuNode.getType() == 0){
						topMenuNode.addChild(conPlat, top_id, topTitle, 6, user_id);
						system_id = "0";
					}
					else{
						// Otherwise the node is added under the parent menu's node, and systemId
						// becomes the id of its type-0 ancestor. This systemId is passed to exec
						// along with the user.
						topMenuNode= ObjectManager.getObject(parent_top);
						if(topMenuNode!=null){
							systemId = topMenuNode.upTo(0).getId();
							topMenuNode.addChild(conPlat, top_id, topTitle, 6, user_id);
						}
					}
				}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				conPlat.exec("insert into $[plat].sys_top " +
						"(top_id,top_title,top_seq,icon_url," +
						"root_use,default_app,entry_date,creater,is_valid,menu_type,auth_string,portal_id," +
						"app_x,app_y,app_width,app_height," +
						"parent_top,icon_url48,note,iframe," +
						"autoRun,shortcut,quickstart,is_system) " +
						"values (?,?,?,?,?,?,$getdate(),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new String[]{top_id,topTitle,String.valueOf(topSeq),icon_url,rootUse,defaultApplication,user_id+"",isValid+"",menuType,authString+"",system_id,
						appX,appY,appWidth,appHeight,
						parent_top,iconUrl48,note,iframe,
						autoRun,shortcut,quickstart,isSystem},conPlat,systemId,user_id);
				// Coordinates are converted with toFloat here, while updatesave converts them with
				// toInt.
				TopMenu menu=new TopMenu(top_id, defaultApplication, topTitle, topSeq, entryDate, "0", String.valueOf(user_id), icon_url, system_id, iframe.equals("true"), authString, rootUse, 
						toFloat(appX), toFloat(appY), toFloat(appWidth), toFloat(appHeight), iconUrl48, toInt(menuType), autoRun.equals("true"), shortcut.equals("true"), quickstart.equals("true"), isSystem.equals("true"), "", "", "");
				//查找父节点并挂接
				Menu parent=MenuFactory.getInstance().getMenu(parent_top);
				// With no cached parent, the menu is still added to the cache but is not attached
				// to a parent.
				if(parent!=null) menu.hang(parent);
				MenuFactory.getInstance().addToCache(menu);
				
				lanbeza.print("{success:true,id:'");lanbeza.print(top_id);lanbeza.print("'}");
			}catch(Exception e){
				e.printStackTrace();
				lanbeza.print("{success:false,message:\"");lanbeza.print(e.toString());lanbeza.print("\"}");
			}finally{
				conPlat.close();
			}
		}else if(type.equals("updatesave")){
			Connection conPlat=lanbeza.getConnection("plat");
			String topId=lanbeza.getStr("id");
			
			try{
				/*查找,顶层菜单 的system_id*/
			
				ObjectNode topMenuNode= ObjectManager.getObject(topId);
				// systemId stays empty when the id has no tree node. In that case the tree name is
				// not updated either.
				String systemId = "";
				if(topMenuNode!=null)
				{
					systemId = topMenuNode.upTo(0).getId();
					topMenuNode.updateName(conPlat, topTitle, user_id);
				}
				
				TopMenu m=(TopMenu)MenuFactory.getInstance().getMenu(topId);
				if(m!=null){
					// An update with isValid other than "true" removes the menu from the cache,
					// but the row is still updated below.
					if(isValid.equals("true")){
						m.setTitle(topTitle);
						// The sequence is compared before it is overwritten, so siblings are
						// re-sorted only when the order actually changed.
						boolean needsToOrder=topSeq!=m.getSequence();
						m.setSequence(topSeq);
						m.setIconUrl(icon_url);
						m.setRootUse(rootUse);
						m.setPath(defaultApplication);
						m.setCreateUser(String.valueOf(user_id));
						m.setEntryDate(entryDate);
						m.setHeight(toInt(appHeight));
						m.setWidth(toInt(appWidth));
						m.setX(toInt(appX));
						m.setY(toInt(appY));
						m.setIcon48px(iconUrl48);
						m.setIframe(iframe.equals("true"));
						m.setMenuType(toInt(menuType));
						m.setAuthString(authString);
						m.setAutoRun(autoRun.equals("true"));
						m.setShortcut(shortcut.equals("true"));
						m.setQuickstart(quickstart.equals("true"));
						// Setting the JSON to null presumably drops the menu's cached JSON so that
						// it can be rebuilt from the new fields.
						m.setJson(null);
						if(needsToOrder && m.getParent()!=null) m.getParent().orderChilds();
					}else{
						MenuFactory.getInstance().removeMenu(topId);
					}
				}else if(isValid.equals("true")){
					// If the menu was not cached but is now valid, its parent and portal are read
					// from the stored row. It is re-cached only when that parent is itself in the
					// cache.
					String p[]=conPlat.getRow("select parent_top,portal_id from $[plat].sys_top where top_id=?", new String[]{topId});
					Menu parent=MenuFactory.getInstance().getMenu(p[0]);
					if(parent!=null){
						TopMenu menu=new TopMenu(topId, defaultApplication, topTitle, topSeq, entryDate, "0", String.valueOf(user_id), icon_url, p[1], iframe.equals("true"), authString, rootUse, 
								toInt(appX), toInt(appY), toInt(appWidth), toInt(appHeight), iconUrl48, toInt(menuType), autoRun.equals("true"), shortcut.equals("true"), quickstart.equals("true"), isSystem.equals("true"), "", "", "");
						menu.hang(parent);
						MenuFactory.getInstance().addToCache(menu);
					}
				}
				// Unlike save, this update does not change parent_top or portal_id.
				conPlat.exec("update $[plat].sys_top set " +
						"top_title=?,top_seq=?,icon_url=?,is_system=?," +
						"root_use=?,default_app=?,entry_date=$getdate(),creater=?," +
						"is_valid=?,menu_type=?,auth_string=?," +
						"app_x=?,app_y=?,app_width=?,app_height=?,icon_url48=?,note=?,iframe=?," +
						"autoRun=?,shortcut=?,quickstart=?" +
						" where top_id=?",
						new String[]{topTitle,String.valueOf(topSeq),
									icon_url,isSystem,
									rootUse,defaultApplication ,user_id+"",
									isValid+"",menuType,authString+"",
									appX,appY,appWidth,appHeight,iconUrl48,note,iframe,
									autoRun,shortcut,quickstart,topId+""},conPlat,systemId,user_id);
				// The full menu reload happens only after the database update, and only for a menu
				// that was cached and is still valid.
				if(m!=null && isValid.equals("true")){
					MenuFactory.getInstance().loadAllMenu();
					MenuFactory.getInstance().notifyCache(m);
				}
				lanbeza.print("{success:true,id:'");lanbeza.print(topId);lanbeza.print("'}");
			}catch(Exception e){
				e.printStackTrace();
				lanbeza.print("{success:false,message:\"");lanbeza.print(e.toString());lanbeza.print("\"}");
			}finally{
				conPlat.close();
			}
		}else if(type.equals("delete")){
			String topId=lanbeza.getStr("id");
			
			ObjectNode topMenuNode= ObjectManager.getObject(topId);
				
			// systemId is resolved before the node is destroyed, because it cannot be looked up
			// from the tree afterwards.
			String 	systemId = topMenuNode!=null ? topMenuNode.upTo(0).getId() : "";
			 
			Connection conPlat=lanbeza.getConnection("plat");
			
			try{
				
				// Delete runs inside one transaction, so the row or node removal is rolled back as
				// a unit if any step fails.
				conPlat.setAutoCommit(false);
				
				// With no tree node, only the sys_top row is deleted. Otherwise the node's destroy
				// call does the removal using the same connection.
				if(topMenuNode == null)
					conPlat.exec("delete from $[plat].sys_top where top_id=?", new String[]{topId},conPlat ,systemId,user_id);
				else
					topMenuNode.destroy(conPlat,systemId,user_id);
				
				// The cache entry is removed before the commit. If the commit then fails, the
				// rollback restores the row but not the cache entry.
				MenuFactory.getInstance().removeMenu(topId);
				conPlat.commit();
				
				lanbeza.print("{success:true,id:'");lanbeza.print(topId);lanbeza.print("'}");
			}
			catch(Exception e)
			{
				try {
					// Rollback errors are ignored, so the original exception is the one that gets
					// logged and reported.
					conPlat.rollback();
				} catch (Exception e2) {
				}
				e.printStackTrace();
				lanbeza.print("{success:false,message:\"");lanbeza.print(e.toString());lanbeza.print("\"}");
			}
			finally{
				
				try {
					// Auto-commit is switched back on before the connection is closed.
					conPlat.setAutoCommit(true);
					conPlat.close();
				} catch (Exception e2) {
				}
			}
		}
	}
}
