/*
 * Returns a JSON array of menu nodes for a lazily loaded tree selector. At level 1, the default,
 * it finds the object node for the given id, takes its level-3 ancestor's id as the system id ("0"
 * when there is none) and keeps root menus whose portal id matches. At other levels it lists the
 * children of the given menu. Each entry carries the next level, a leaf flag and an icon.
 */
package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.menu.Menu;
import com.drariria.ui.menu.MenuFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.util.ArrayList;

public class dev_system_SelectMenu extends KingleServlet {
  public void doGet(Lanbeza lanbeza) {

    String id = lanbeza.getStr("node");

    int level = lanbeza .getInt("level",1);

    ArrayList<Menu> rs = new ArrayList<Menu>();

    if(level==1){
      ObjectNode currentNode = ObjectManager.getObject(id);

      // An unknown object id prints an error object and stops before any array is written.
      if (currentNode == null) {
        lanbeza.print("{success:false,message:'" + lanbeza.trans("定制错误,原因参见控制台") + "'}");
        return;
      }

      // level 3 of the object tree is the portal node
      String systemId;
      if(currentNode.upTo(3)!=null){
        ObjectNode portalNode = currentNode.upTo(3);
        systemId=portalNode.getId();
      }else{
        systemId="0";
      }
      Menu root = MenuFactory.getInstance().getRoot();
      for (Menu sub : root.getChilds()) {
        if(sub.getPortalId().equals(systemId)){
           rs.add(sub);
        }
      }
    }else{
      Menu  menu=MenuFactory.getInstance().getMenu(id);
      // An unknown, childless or non-top menu leaves the list empty, so an empty array is printed.
      if(menu==null||!menu.hasChild()||!menu.isTopMenu()){
      }else{
        for (Menu sub : menu.getChilds()) {
          rs.add(sub);
        }
      }
    }

    try{

    JSONArray treeJSONArray = new JSONArray();

      int nextLevel = level + 1;

      String icon = "/xp/menu.gif";

      boolean leaf = false;

      for (Menu m : rs) {

          JSONObject resultJSON = new JSONObject();

          resultJSON.put("text", m.getTitle());

          // A node is a leaf when it has no children or its first child is not a top menu;
          // allowSelect copies this, so only leaves can be selected.
          leaf=(!m.hasChild()||!m.first().isTopMenu());

          resultJSON.put("leaf", leaf);
          resultJSON.put("id", m.getId());
          // An empty icon url falls back to the default, giving "/themes/icon/xp/menu.gif".
          resultJSON.put("icon", "/themes/icon" + (m.getIconUrl().length() == 0 ? icon : m.getIconUrl()));
          resultJSON.put("level", nextLevel);
          resultJSON.put("allowSelect",leaf);
          treeJSONArray.put(resultJSON);
      }

      lanbeza.print(treeJSONArray);

    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
