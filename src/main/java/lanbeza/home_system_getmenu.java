/*
 * Prints a portal's menu list as JSON. When the session locale needs translation, it adds an
 * "i18n" object that maps each menu title to its translated text.
 */
package lanbeza;

import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.ui.menu.Menu;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.util.json.JSONPart;

import java.util.ArrayList;

public class home_system_getmenu extends KingleServlet {
	@Override
	public void doGet(Lanbeza request) {
		HttpSession session = request.getSession();
		String id = request.getString("id");
		String portal = request.getString("portal","0");	//请求的是哪个小部件下面的菜单
		if (portal.equals("mgt")) portal = "0"; //0: desktop portal, others: tiny portal 
		ArrayList<Menu> menus = null;
		MenuFactory menuFactory = MenuFactory.getInstance();
		menuFactory.setPortalId(portal+"");
		 // Without an id, the list starts at "0" with the flag true. With an id, it starts at that
		 // id with the flag false.
		 if (id==null) {
			 menus = menuFactory.getMenuList("0", session.uid, true);
         } else {
        	 menus = menuFactory.getMenuList(id, session.uid, false);
         }
		String ret = menuFactory.getMenuJson(menus);
		if(I18n.needToTranslate(session.getString("locale"))){
			Local local = I18n.getLocal(request);
			JSONPart jsonPart = new JSONPart();
			for(Menu menu:menus){
				jsonPart.join(menu.getTitle(), local.trans(menu.getTitle()));
			}
			// The final character of ret is dropped and the i18n object is appended. Example:
			// {"m":[]} becomes {"m":[],"i18n":{...}}. This relies on ret ending with a closing
			// brace.
			request.print(ret.substring(0, ret.length()-1)  + ",\"i18n\":"+jsonPart.toString()+"}");
		}else{
			request.print(ret);
		}
	}
}
