/*
 * Builds a lazily expanded XML dictionary tree from the plat connection, one level per request.
 * The top level lists a public dictionary node and the systems the user may see; level 1 with
 * app_type system lists a system's applications; other level-1 requests list an application's
 * dictionary kinds; level 2 lists a kind's options. Each node's url carries the next level and id,
 * so the client drives the descent, and user types 0 and 1 see everything while others are
 * filtered through system_auth by the session's dept and uid.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.workbench.usertype.UserType;
import com.torletor.api.core.model.User;

public class dev_dictionary_tree extends KingleServlet {
  public void doGet(Lanbeza lanbeza) {

    // _id is the parent node being expanded; it is echoed, escaped, into the root and each node's
    // _parent.
    String _id = lanbeza.getString("_id");
    String level = lanbeza.getString("level");
    String _name = lanbeza.getString("name");

    lanbeza.setSession();

    HttpSession hs = lanbeza.getSession();

    // This uid string is bound as roleid, and deptId as deptid, in every system_auth filter below.
    String userId = hs.uid + "";
    String deptId = hs.getString("dept_id");
    User u = User.getUser(userId + "");
    UserType userType = u.getUserType();

    // app_type picks between the two level-1 branches; system nodes at the top level set it to
    // system in their url.
    String app_type = lanbeza.getStr("app_type");

    String endicon = "";
    String starticon = "";

    // A missing level is treated as the top of the tree.
    if (level == null) level = "0";

    // One plat connection serves every query in whichever branch runs and is closed after it.
    Connection conPlat = lanbeza.getConnection("plat");

    // The wrapper is opened before the branch so the closing tags at the end match even when no
    // branch applies or a query returns null.
    lanbeza.print("<root _id=\"");
    lanbeza.print(xmlAttr(_id));
    lanbeza.print("\">");
    lanbeza.print("<forder _parent=\"");
    lanbeza.print(xmlAttr(_id));
    lanbeza.print("\" event=\"event1\">");

    if (level.equals("0")) {
      starticon = "/themes/icon/xp/spzl.gif";
      endicon = "/themes/icon/xp/spzl.gif";
      // The public node has _id 0 and its url omits app_type, so expanding it lists dict_kind rows
      // whose application_obj_id is 0.
      if (userType.getValue() == 1 || userType.getValue() == 0) {
          lanbeza.print("<e _id=\"0\" _parent=\"top\" title=\"");
          lanbeza.print(lanbeza.trans("公用字典"));
          lanbeza.print("\" icon0=\"");
          lanbeza.print(starticon);
          lanbeza.print("\" icon1=\"");
          lanbeza.print(endicon);
          lanbeza.print("\" program=\"kind\"  type=\"new\" params=\"application_obj_id=0\" url=\"/dev/dictionary/tree.jcp?_id=0&amp;level=1&amp;name=");
          lanbeza.print(lanbeza.trans("公用字典"));
          lanbeza.print("\" _hasChild=\"1\"/>");
      }
      String sql="";
      // The unrestricted query takes no parameters, so an empty array is passed.
      String[] params=new String[0];
      if (userType.getValue() == 1 || userType.getValue() == 0) {
         sql="select a.system_id,a.system_name from $[plat].system_base a ";
      } else {
        params = new String[]{deptId, userId};
        sql = "select a.system_id,a.system_name from $[plat].system_base a,$[plat].system_auth b where a.system_id=b.id and b.deptid=? and b.roleid=?";
      }

      String[][] rs = conPlat.get(sql, params,0);
      if (rs != null) {
        String hasChild = "0";
        for (int i = 0; i < rs.length; i++) {
       
          //判断菜单下是否有子节点
          sql="";
          // Parameters are rebuilt per system row so each count query binds that row's system id.
          params = new String[] {rs[i][0]};
          if (userType.getValue() == 1 || userType.getValue() == 0) { 
            
            sql="select count(object_id) from $[plat].application_base a,$[plat].application_group b where a.system_id=b.group_id  and  b.system_id=? ";
          }else{
           
             params = new String[] {rs[i][0],deptId, userId};
             sql="select count(object_id) from $[plat].application_base a,$[plat].application_group b,$[plat].system_auth c where a.system_id=b.group_id  and a.object_id=c.id  and  b.system_id=?"
             + "and c.deptid=? and c.roleid=?";
          
          }

          // The count arrives as a string in the first column; for example "3" parses to 3 and
          // gives hasChild "1", while "0" gives "0".
          String app_count=conPlat.getRow(sql,params )[0];

          hasChild = Integer.parseInt(app_count) > 0 ? "1" : "0";

          lanbeza.print("<e _id=\"");
          lanbeza.print(rs[i][0]);
          lanbeza.print("\" _parent=\"top\" title=\"");
          lanbeza.print(rs[i][1]);
          lanbeza.print("\" _hasChild =\"");
          lanbeza.print(hasChild);
          // The url sets level=1 and app_type=system, so expanding a system runs the application
          // branch with _id set to the system id.
          lanbeza.print("\" icon0=\"/themes/icon/xp/axx.gif\" icon1=\"/themes/icon/xp/axx.gif\"   program=\"portal\"  url=\"/dev/dictionary/tree.jcp?level=1&amp;_id=");
          lanbeza.print(rs[i][0]);
          lanbeza.print("&amp;app_type=system&amp;parent_app=");
          lanbeza.print(rs[i][0]);
          lanbeza.print("\"/>");
        }
      }
    } else if (level.equals("1") && app_type.equals("system")) {

      String sql="";
      // Unrestricted users bind only the system id; restricted users replace this with system,
      // dept and user ids.
      String params[]={_id+""};
      if (userType.getValue() == 1 || userType.getValue() == 0) {
        sql = "SELECT a.object_id,a.applogic_name,a.database_link FROM $[plat].application_base a ,$[plat].application_group b where a.system_id=b.group_id  and b.system_id=? order by a.object_id asc ";
      }else{
        params = new String[] {_id,deptId, userId};
        sql = "SELECT a.object_id,a.applogic_name,a.database_link FROM $[plat].application_base a ,$[plat].application_group b,system_auth c where a.system_id=b.group_id  and a.object_id=c.id  and b.system_id=? and c.deptid=? and c.roleid=? order by a.object_id asc";
      }

      String[][] selBuf=conPlat.get(sql, params, 0);
      starticon = "/themes/icon/xp/spzl.gif";
      endicon = "/themes/icon/xp/spzl.gif";

      if (selBuf != null) {
        String hasChild = "0";
        for (int i = 0; i < selBuf.length; i++) {
          hasChild = "0";
          // Here the count string is compared with "0" directly rather than parsed.
          String dict_count = conPlat.getRow("select count(kind_id) from $[plat].dict_kind where application_obj_id=?", new String[] {selBuf[i][0]})[0];
          if (!dict_count.equals("0")) {
            hasChild = "1";
          }
          lanbeza.print("<e _id=\"");
          lanbeza.print(selBuf[i][0]);
          lanbeza.print("\" _parent=\"");
          lanbeza.print(xmlAttr(_id));
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(hasChild);
          lanbeza.print("\"  icon0=\"");
          lanbeza.print(starticon);
          lanbeza.print("\" icon1=\"");
          lanbeza.print(endicon);
          lanbeza.print("\"  title=\"");
          lanbeza.print(selBuf[i][1]);
          lanbeza.print("\"  program=\"kind\"  type=\"new\" params=\"application_obj_id=");
          lanbeza.print(selBuf[i][0]);
          // The url has level=1 but no app_type, so expanding application 42 requests _id=42 and
          // lists dict_kind rows with application_obj_id 42.
          lanbeza.print("\"  url=\"/dev/dictionary/tree.jcp?_id=");
          lanbeza.print(selBuf[i][0]);
          lanbeza.print("&amp;level=1&amp;name=");
          lanbeza.print(selBuf[i][1]);
          lanbeza.print("\" />");
        }
      }
    } else if (level.equals("1") && !app_type.equals("system")) {

      // Kinds belong to the application whose id arrives as _id.
      String telBuf[][] = conPlat.get("SELECT  kind_id, name, kind_desc FROM $[plat].dict_kind where application_obj_id=?",new String[]{_id},0);

      if(telBuf!=null){
        String hasChild = "0";
        starticon = "/themes/icon/common/submit1.gif";
        endicon = "/themes/icon/common/submit1.gif";
        for (int i = 0; i < telBuf.length; i++) {
          hasChild = "0";
          // A kind has children when first_dict holds at least one option for it.
          String kind_count = conPlat.getRow("select count(kind_id) from $[plat].first_dict where kind_id=?", new String[] {telBuf[i][0]})[0];

          if (!kind_count.equals("0")) {
            hasChild = "1";
          }
          lanbeza.print("<e _id=\"");
          lanbeza.print(telBuf[i][0]);
          lanbeza.print("\" _parent=\"");
          lanbeza.print(xmlAttr(_id));
          lanbeza.print("\" title=\"");
          lanbeza.print(telBuf[i][1]);
          lanbeza.print("\"  icon0=\"");
          lanbeza.print(starticon);
          lanbeza.print("\" icon1=\"");
          lanbeza.print(endicon);
          lanbeza.print("\"    program=\"kind\"  type=\"view\" params=\"application_obj_id=");
          lanbeza.print(xmlAttr(_id));
          lanbeza.print("&amp;kind_id=");
          lanbeza.print(telBuf[i][0]);
          // The url moves to level 2, carrying the escaped request name plus the kind name.
          lanbeza.print("\"    url=\"/dev/dictionary/tree.jcp?_id=");
          lanbeza.print(telBuf[i][0]);
          lanbeza.print("&amp;level=2&amp;name=");
          lanbeza.print(xmlAttr(_name));
          lanbeza.print("&amp;kind_name=");
          lanbeza.print(telBuf[i][1]);
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(hasChild);
          lanbeza.print("\"/>");
        }
      }
    } else if (level.equals("2")) {

      // Options are listed in option_name order.
      String listBuf[][] = conPlat.get("select option_id,option_name,kind_id from $[plat].first_dict where kind_id=? order by option_name",new String[]{_id},0);

      if(listBuf!=null){
        starticon = "/themes/icon/common/redo1.gif";
        endicon = "/themes/icon/common/redo1.gif";
        for (int i = 0; i < listBuf.length; i++) {
          lanbeza.print("<e _id=\"");
          lanbeza.print(listBuf[i][0]);
          lanbeza.print("\" _parent=\"");
          lanbeza.print(xmlAttr(_id));
          lanbeza.print("\" title=\"");
          lanbeza.print(listBuf[i][1]);
          lanbeza.print("\"  icon0=\"");
          lanbeza.print(starticon);
          lanbeza.print("\" icon1=\"");
          lanbeza.print(endicon);
          lanbeza.print("\"  program=\"option\"  type=\"view\" params=\"option_id=");
          lanbeza.print(listBuf[i][0]);
          lanbeza.print("&amp;kind_id=");
          lanbeza.print(listBuf[i][2]);
          lanbeza.print("\"   url=\"/dev/dictionary/tree.jcp?_id=");
          lanbeza.print(listBuf[i][0]);
          // Options are leaves; a level=3 request matches no branch and returns only the empty
          // wrapper.
          lanbeza.print("&amp;level=3\" _hasChild=\"0\"/>");
        }
      }
    }
    // Closed after any branch, including when no branch matched.
    conPlat.close();
    lanbeza.print("</forder></root>");
  }

  /**
   * Escapes the five XML special characters for attribute values and returns null for null; for
   * example a"b&c becomes a&quot;b&amp;c.
   */
  private static String xmlAttr(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
