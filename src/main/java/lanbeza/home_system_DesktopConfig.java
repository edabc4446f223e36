/*
 * Builds the desktop configuration JSON for the session user and prints it as application/x-json.
 * A portal other than "0" gets only styles: the user's saved desktopConfig for that portal or a
 * default theme, plus title, auth type and the portal's default app. Portal "0" also gets autorun,
 * shortcuts and quickstart lists built from the user's top menus, merged with any saved launchers
 * that still match those menus, plus saved or default styles with a wallpaper. Every path then
 * adds locale data when I18n is running, the js_debug property and a success flag.
 */
package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.ui.menu.Menu;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.ui.menu.TopMenu;
import com.drariria.util.UserData;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.portal.Portal;
import com.drariria.workbench.portal.PortalFactory;
import com.evdedex.core.KingleSystem;

import java.util.ArrayList;

public class home_system_DesktopConfig extends KingleServlet {
	@Override
	public void doGet(Lanbeza request) {
		// The session is set up before getSession() so the user id can be read; that id keys every
		// UserData and menu lookup below.
		request.setSession();
		String userId = request.getSession().getString("user_id");
		String portal = request.getString("portal","0"); //0: desktop portal, others: tiny portal 
		if (portal.equals("mgt")) portal = "0"; //0: desktop portal, others: tiny portal 
		JSONPart config;
		// Stays true unless a catch block runs, and is sent to the client as "success".
		boolean configOk = true;
		if (!portal.equals("0")){
			JSONObject deskTopJSON = new JSONObject();
			// On any exception the stack trace is printed, "config" may be empty and the
			// response goes out with success=false.
			try{
				//--------from entry-----
				PortalFactory portalFactory = PortalFactory.getInstance();
				Portal currentPortal = portalFactory.getPortal(portal);
				// The default app is read before the branch so both style variants can carry it.
				String defaultApp = currentPortal.getDefaultApp();
				JSONObject deskTopConfigJSON = new JSONObject(); 
				
				//for portal preferences
				if (UserData.has(userId,"desktopConfig", portal)){
					// The saved JSON for this exact portal id becomes the styles object.
					JSONPart stylesPart = new JSONPart(UserData.get(userId+"", "desktopConfig", portal));
					JSONObject stylesJSON = stylesPart.toJSONObject();
					String title = KingleSystem.getApplicationTitle();
					String authType = KingleSystem.getAuthType();
					stylesJSON.put("title", title);
					stylesJSON.put("authType", authType);
					stylesJSON.put("defaultApp", defaultApp);
					deskTopConfigJSON.put("styles", stylesJSON);
				}else{
					// The default theme name passes through request.trans, so it follows the
					// request's language. The CSS path here starts with "/home/", unlike the
					// relative path used for portal "0".
					JSONPart stylesPart = new JSONPart("{'theme':{'id':4,'name':'"+request.trans("标准蓝色")+"'," +
					"'pathtofile':'/home/resources/themes/xtheme-windows-blue/css/windows-blue.css'}," +
							"'fontcolor':'FFFFFF'}");

					JSONObject stylesJSON = stylesPart.toJSONObject();
					String title = KingleSystem.getApplicationTitle();
					String authType = KingleSystem.getAuthType();
					stylesJSON.put("title", title);
					stylesJSON.put("authType", authType);
					stylesJSON.put("defaultApp", defaultApp);
					deskTopConfigJSON.put("styles", stylesJSON);
				}		                	              
				// "config" is set only when every step above succeeded, so after an exception the
				// response has no "config" key.
				deskTopJSON.put("config",  deskTopConfigJSON);
			}catch (Exception e) {
				e.printStackTrace();
				configOk = false;
			}
			// Built outside the try, so a response is printed even after a failure.
			config = new JSONPart(deskTopJSON);
			if(I18n.isServiceStarted()){
				Local loc = I18n.getLocal(userId);
				config.join(new JSONPart(loc.toJSONString()));
			}
			String jsDebug = (String)KingleSystem.getProperty("js_debug");
			config.join("jsDebug", jsDebug);
			config.join("success", configOk);
			
			request.getResponse().setContentType("application/x-json");
			request.print(config);
		}else{
			//--------from desktop-----
			if((!UserData.has(userId, "desktopConfig", "main")) && (!UserData.has(userId,"desktopLaunchers", "main"))){
				JSONObject deskTopJSON = new JSONObject();
				JSONObject deskTopConfigJSON = new JSONObject(); 
					try{
						//--------from menu-----
						JSONArray autoRunJSONArray = new JSONArray();
						JSONArray shortCutsJSONArray = new JSONArray();
						JSONArray quickStartJSONArray = new JSONArray();
						ArrayList<String> autoRunList = new ArrayList<String>();
						ArrayList<String> shortcutsList = new ArrayList<String>();
						ArrayList<String> quickStartList = new ArrayList<String>();
						JSONArray contextMenuJSONArray = new JSONArray();
						contextMenuJSONArray.put("preferences");
						deskTopConfigJSON.put("contextmenu", contextMenuJSONArray);
						//先生成这个过滤过的菜单查找器 
						ArrayList<Menu> menus = null;
						MenuFactory menuFactory = MenuFactory.getInstance();
						if (menuFactory != null) {
							// The portal id is forced to "0" so the menu list is the desktop one,
							// whatever portal the request named.
							menuFactory.setPortalId("0");
							menus = menuFactory.getMenuList("0", String.valueOf(userId),
									true);
							//--设置 自定义菜单，快速启动，自动启动，快捷方式
							for (Menu menu : menus) {
								if (menu.isTopMenu()) {
									TopMenu topMenu = (TopMenu) menu;
									if (topMenu.getAutoRun()) {
										autoRunList.add("module_"+topMenu.getId());
									}
									if (topMenu.getShortcut()) {
										shortcutsList.add("module_"+topMenu.getId());
									}
									if (topMenu.getQuickstart()) {
										quickStartList.add("module_"+topMenu.getId());
									}
								}
							}
						}
						// Arrays keep the order in which the menus were returned.
						for (int i=0; i<autoRunList.size(); i++){
							autoRunJSONArray.put(autoRunList.get(i));
						}
						deskTopConfigJSON.put("autorun", autoRunJSONArray);
						for (int i=0; i<shortcutsList.size(); i++){
							shortCutsJSONArray.put(shortcutsList.get(i));
						}
						deskTopConfigJSON.put("shortcuts", shortCutsJSONArray);
						for (int i=0; i<quickStartList.size(); i++){
							quickStartJSONArray.put(quickStartList.get(i));
						}
						deskTopConfigJSON.put("quickstart", quickStartJSONArray);
						//--------from styles-----	
						JSONPart stylesPart = new JSONPart("{'theme':{'id':4,'name':'"+request.trans("标准蓝色")+"'," +
						"'pathtofile':'resources/themes/xtheme-windows-blue/css/windows-blue.css'}," +
						"'wallpaper':{'id':7,'name':'"+request.trans("清晨")+"','pathtofile':'resources/wallpapers/fresh-morning.jpg'}," +
						"'wallpaperposition':'tile','fontcolor':'FFFFFF','backgroundcolor':'000000','transparency':true}");
		                	
		                	
						JSONObject stylesJSON = stylesPart.toJSONObject();
						String title = KingleSystem.getApplicationTitle();
						String authType = KingleSystem.getAuthType();
						stylesJSON.put("title", title);
						stylesJSON.put("authType", authType);
						deskTopConfigJSON.put("styles", stylesJSON);
						
		                				                	              
						deskTopJSON.put("config",  deskTopConfigJSON);
					}catch (Exception e) {
						e.printStackTrace();
						configOk = false;
					}
					config = new JSONPart(deskTopJSON);
			}else{
				// Reached when a desktopConfig or desktopLaunchers entry for "main" exists, or
				// both.
				JSONObject deskTopJSON = new JSONObject();
				try{
					JSONObject deskTopConfigJSON = new JSONObject("{}"); 
					JSONArray autoRunJSONArray = new JSONArray();
					JSONArray shortCutsJSONArray = new JSONArray();
					JSONArray quickStartJSONArray = new JSONArray();
					ArrayList<String> autoRunList = new ArrayList<String>();
					ArrayList<String> shortcutsList = new ArrayList<String>();
					ArrayList<String> quickStartList = new ArrayList<String>();
					
					//先生成这个过滤过的菜单查找器 
					ArrayList<Menu> menus = null;
					 MenuFactory menuFactory = MenuFactory.getInstance();
					 if (menuFactory != null) {
						menuFactory.setPortalId("0");
						menus = menuFactory.getMenuList("0", String.valueOf(userId),
								true);
						//--设置 自定义菜单，快速启动，自动启动，快捷方式
						for (Menu menu : menus) {
							if (menu.isTopMenu()) {
								TopMenu topMenu = (TopMenu) menu;
								if (topMenu.getAutoRun()) {
									autoRunList.add("module_"+topMenu.getId());
								}
								if (topMenu.getShortcut()) {
									shortcutsList.add("module_"+topMenu.getId());
								}
								if (topMenu.getQuickstart()) {
									quickStartList.add("module_"+topMenu.getId());
								}
							}
						}
					 }
			
					// Saved launcher arrays replace the empty ones. The menu-derived ids that are
					// not saved already are appended afterwards.
					if (UserData.has(userId,"desktopLaunchers", "main")){
						JSONPart launcherPart = new JSONPart(UserData.get(userId+"","desktopLaunchers", "main"));
						JSONObject launcherJSON = launcherPart.toJSONObject();
						
						//过滤 自动启动
						if (!launcherJSON.isNull("autorun")) {
							// The saved array replaces the empty one, so saved order is kept.
							autoRunJSONArray = launcherJSON.getJSONArray("autorun");
							for (int i = 0; i < autoRunJSONArray.length(); i++) {
								String modId = (String) autoRunJSONArray.get(i);
								// The prefix is stripped so the bare id can be looked up with
								// getMenu.
								modId = modId.replaceAll("module_", "");
								// An entry is removed when its menu is unknown or not among the
								// user's menus.
								if (!menus.contains(menuFactory.getMenu(modId))) {
									autoRunJSONArray.remove(i);
									// Stepping back after remove keeps the element that shifted
									// into slot i from being skipped. Example: with [a,b,c] and a
									// removed, i drops to -1, the loop raises it to 0, and b is
									// checked next.
									i--;
								}
							}
						}
						
						//过滤快捷方式
						if (!launcherJSON.isNull("shortcut")) {
							shortCutsJSONArray = launcherJSON.getJSONArray("shortcut");
							for (int i = 0; i < shortCutsJSONArray.length(); i++) {
								String modId = (String) shortCutsJSONArray.get(i);
								modId = modId.replaceAll("module_", "");
								// menuFactory and menus are used here without a null check. If
								// they are null, the resulting exception lands in the catch.
								if (!menus.contains(menuFactory.getMenu(modId))) {
									shortCutsJSONArray.remove(i);
									i--;
								}
							}
						}
						
						//过滤快速启动
						if (!launcherJSON.isNull("quickstart")) {
							quickStartJSONArray = launcherJSON.getJSONArray("quickstart");
							for (int i = 0; i < quickStartJSONArray.length(); i++) {
								String modId = (String) quickStartJSONArray.get(i);
								modId = modId.replaceAll("module_", "");
								if (!menus.contains(menuFactory.getMenu(modId))) {
									quickStartJSONArray.remove(i);
									i--;
								}
							}
						}
					}
					
					// Menu-derived ids not already present are appended after the saved ones.
					// Example: saved ["module_3"] and menu ids module_3 and module_5 give
					// ["module_3","module_5"]. toList() is rebuilt on each check, so ids appended
					// in this loop also count.
					for (int i=0; i<autoRunList.size(); i++){
						if (!autoRunJSONArray.toList().contains(autoRunList.get(i)))
							autoRunJSONArray.put(autoRunList.get(i));
					}
					deskTopConfigJSON.put("autorun", autoRunJSONArray);
					for (int i=0; i<shortcutsList.size(); i++){
						if (!shortCutsJSONArray.toList().contains(shortcutsList.get(i)))
							shortCutsJSONArray.put(shortcutsList.get(i));
					}
					deskTopConfigJSON.put("shortcuts", shortCutsJSONArray);
					for (int i=0; i<quickStartList.size(); i++){
						if (!quickStartJSONArray.toList().contains(quickStartList.get(i)))
							quickStartJSONArray.put(quickStartList.get(i));
					}
					deskTopConfigJSON.put("quickstart", quickStartJSONArray);
				
					JSONArray contextMenuJSONArray = new JSONArray();
					contextMenuJSONArray.put("preferences");
					deskTopConfigJSON.put("contextmenu", contextMenuJSONArray);	                	
					
					// When only launchers are saved, the styles still fall back to the default
					// theme and wallpaper.
					if (UserData.has(userId,"desktopConfig", "main")){
						JSONPart stylesPart = new JSONPart(UserData.get(userId+"","desktopConfig", "main"));
						JSONObject stylesJSON = stylesPart.toJSONObject();
						String title = KingleSystem.getApplicationTitle();
						String authType = KingleSystem.getAuthType();
						stylesJSON.put("title", title);
						stylesJSON.put("authType", authType);
						deskTopConfigJSON.put("styles", stylesJSON);
					}else{
						//--------from styles-----	
						JSONPart stylesPart = new JSONPart("{'theme':{'id':4,'name':'"+request.trans("标准蓝色")+"'," +
								"'pathtofile':'resources/themes/xtheme-windows-blue/css/windows-blue.css'}," +
								"'wallpaper':{'id':7,'name':'"+request.trans("清晨")+"','pathtofile':'resources/wallpapers/fresh-morning.jpg'}," +
								"'wallpaperposition':'tile','fontcolor':'FFFFFF','backgroundcolor':'000000','transparency':true}");
		                	
		                	
						JSONObject stylesJSON = stylesPart.toJSONObject();
						String title = KingleSystem.getApplicationTitle();
						String authType = KingleSystem.getAuthType();
						stylesJSON.put("title", title);
						stylesJSON.put("authType", authType);
						deskTopConfigJSON.put("styles", stylesJSON);
					}
					deskTopJSON.put("config",  deskTopConfigJSON);
				}catch (Exception e) {
					e.printStackTrace();
					configOk = false;
				}
				// Built outside the try, like the non-desktop path, so both desktop branches reach
				// the shared tail below.
				config = new JSONPart(deskTopJSON);
			}	
			// The locale's JSON is joined into the response for both desktop branches.
			if(I18n.isServiceStarted()){
				Local loc = I18n.getLocal(userId);
				config.join(new JSONPart(loc.toJSONString()));
			}
			// The js_debug property is cast to String and sent as jsDebug.
			String jsDebug = (String)KingleSystem.getProperty("js_debug");
			config.join("jsDebug", jsDebug);
			config.join("success", configOk);
			
			request.getResponse().setContentType("application/x-json");
			request.print(config);
		}
	}
}
