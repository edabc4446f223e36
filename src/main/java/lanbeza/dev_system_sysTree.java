/*
 * Answers lazy-loading requests from a client tree widget by printing XML fragments that describe
 * one level of a system tree. The "level" request parameter picks the branch: level 1 lists every
 * row of system_base under a fixed "top" root, and levels 2 to 6 expand the node whose id arrives
 * in "_id". Most emitted <e> elements carry a url that points back to this servlet with the next
 * level and the node's own id, so the client walks the tree by calling again on expansion. Every
 * database value and request id written into an attribute passes through escapeXml, and the "plat"
 * connection is opened first and closed after the chosen branch has printed.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;

/**
 *
 * 业务系统树维护
 *
 */

public class dev_system_sysTree extends KingleServlet
{
  /**
   * Picks one branch by exact string match on level, and each branch prints a single <root>
   * element whose children are <forder> groups of <e> nodes. A level other than "1" to "6" prints
   * nothing and only closes the connection. The url written into each node fixes which branch
   * handles its expansion: systems go to 2, groups to 3, tops and type 38/39 objects to 4, type 3
   * objects to 5, and root tops of a portal to 6.
   */
  public void doGet ( Lanbeza lanbeza )
  {
    Connection conPlat = lanbeza.getConnection("plat");
    String level = lanbeza.getString("level");
    lanbeza.setSession();
    HttpSession hs = lanbeza.getSession();
    String user_id = hs.uid + "";
    lanbeza.getStr("type");
    // Shared by all branches; every loop assigns it before printing, so no value leaks from one
    // row or branch into the next.
    String haschild = "";
    
    // Level 1 opens its root and forder before querying, so an empty system_base still yields a
    // well-formed but empty <forder>. The other levels open a forder only when rows exist.
    if(level.equals("1"))
    {
    	//从系统应用表中查找系统根
      lanbeza.print("<root _id=\"top\">\n");
      lanbeza.print("\t\t\t<forder _parent=\"top\"  event=\"event0\">");
    	String[][] rs = conPlat.get("select system_id,system_name from $[plat].system_base",new String[0], 0);
    	if(rs.length != 0)
    	{
    	  for(int i= 0;i<rs.length;i++)
    		{
    			// Set to "1" for every system without counting children, so each system shows an
    			// expander even when its level 2 expansion returns an empty root.
    			haschild = "1";
    			lanbeza.print("<e _id=\"");
    			lanbeza.print(escapeXml(rs[i][0]));
    			// Both id and system_id in params carry the same system id, so the client's action
    			// can read the system under either name.
    			lanbeza.print("\" _parent=\"top\" operationType='1' params=\"id=");
    			lanbeza.print(escapeXml(rs[i][0]));
    			// Ampersands inside attribute values must be written as &amp; so the output stays
    			// well-formed XML. The client receives them as plain & separators.
    			lanbeza.print("&amp;system_id=");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("\"  framenum=\"1\" title=\"");
    			lanbeza.print(escapeXml(rs[i][1]));
    			// Expanding a system calls back with level=2 and the system id as _id, which the
    			// level 2 branch uses as a.system_id, object_base.parent_id and application_base
    			// parent id.
    			lanbeza.print("\" url=\"/dev/system/sysTree.jcp?level=2&amp;_id=");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("\" _hasChild=\"");
    			lanbeza.print(haschild);
    			lanbeza.print("\"  icon0=\"/themes/icon/xp/axx.gif\" icon1=\"/themes/icon/xp/axx.gif\"/>");
    		}
    	}
    	lanbeza.print("</forder></root>");
    }
    else if(level.equals("2"))
    {
    	//业务应用组及系统下的各类对象
    	String id = lanbeza.getString("_id");
      // Lists the groups of the system together with a child count. The two outer joins multiply
      // rows: a group with 2 strategies and 3 application rows joins into 6 rows and yields
      // 6+6=12, and a group with neither yields 0+0=0. Only the test against zero uses the count,
      // so the inflated figure does not matter. max() wraps the group columns because the query
      // groups by group_id.
      String[][] rs = conPlat.get("select max(a.group_id),max(a.group_name),count(b.strategy_id)+count(c.object_id) from $[plat].application_group a left outer join $[plat].sys_strategy b on a.group_id=b.group_id left outer join $[plat].application_base c on a.group_id=c.system_id where a.system_id=?  group by a.group_id" , new String[]{id},0);
      lanbeza.print("<root _id=\"");
      lanbeza.print(escapeXml(id));
      lanbeza.print("\">");
    	if(rs.length != 0)
    	{
    		lanbeza.print("<forder _parent=\"");
    	  lanbeza.print(escapeXml(id));
    	  lanbeza.print("\"  event=\"event0\">");
    		for(int i=0;i<rs.length;i++)
    		{
    			//用于判断子节点是否需要有＋号
    			if((Integer.parseInt(rs[i][2]))>0){
    				haschild = "1";
    			}else{
    			  haschild = "0";
    			}
    			lanbeza.print("<e _id=\"");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("\" _parent=\"");
    			lanbeza.print(escapeXml(id));
    	    //params 中的id作为确定动作的参数
    			lanbeza.print("\"  operationType='10'  params=\"id=");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("&amp;parent_id=");
    			lanbeza.print(escapeXml(id));
    			lanbeza.print("\"  framenum=\"1\" title=\"");
    			lanbeza.print(escapeXml(rs[i][1]));
    			// Group nodes expand through level 3, which lists strategies by group_id and
    			// application_base rows whose system_id equals the group id, the same keys this
    			// count used.
    			lanbeza.print("\" url=\"/dev/system/sysTree.jcp?level=3&amp;_id=");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("\" _hasChild=\"");
    			lanbeza.print(haschild);
    			lanbeza.print("\" icon0=\"/themes/icon/xp/dhd.gif\" icon1=\"/themes/icon/xp/dhd.gif\"/>");
    		}
    		lanbeza.print("</forder>");
    	}
      // Picks only the root tops (parent_top '0') that belong to objects of this system, in
      // top_seq order. The third column is selected but not printed here.
      rs = conPlat.get("select a.object_id,a.object_name,c.parent_top from $[plat].object_base a, $[plat].sys_top c  where c.top_id=a.object_id and  a.parent_id=? and  c.parent_top='0'  order by c.top_seq " , new String[]{id},0);
    	if(rs.length != 0)
    	{
    		lanbeza.print("<forder _parent=\"");
        lanbeza.print(escapeXml(id));
        lanbeza.print("\" event=\"event0\">");
    		for(int i=0;i<rs.length;i++)
    		{
    			// Runs one extra count query per root top: a system with 10 root tops costs 10
    			// more round trips. getRow returns a single row, so childCount[0] is the count.
    			String[] childCount = conPlat.getRow("select count(top_id) from $[plat].sys_top  where parent_top=?", new String[]{rs[i][0]});
    			if(Integer.parseInt(childCount[0]) > 0)
    			{ 
    				haschild = "1";
    			}else{
    				haschild = "0";
    			}
    			lanbeza.print("<e _id=\"");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   operationType='5'   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  framenum=\"1\" title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(haschild);
          // Top nodes expand through level 4, which lists the sys_top rows whose parent_top equals
          // this top id.
          lanbeza.print("\"  url=\"/dev/system/sysTree.jcp?level=4&amp;_id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" icon0=\"/themes/icon/xp/gwb.gif\" icon1=\"/themes/icon/xp/gwb.gif\"/>");
        }
    		lanbeza.print("</forder>");
    	}
    	
      // Type 38 objects are listed by name with _hasChild fixed at "0", so the client shows no
      // expander even though a level 4 url is written.
      rs = conPlat.get("select a.object_id,a.object_name from $[plat].object_base a where a.parent_id=? and object_type='38' order by object_name" , new String[]{id},0);
      if(rs.length != 0)
      {
        lanbeza.print("<forder _parent=\"");
        lanbeza.print(escapeXml(id));
        lanbeza.print("\" event=\"event0\">");
        for(int i=0;i<rs.length;i++)
        {
        	haschild = "0";
        	
        	lanbeza.print("<e _id=\"");
        	lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   operationType='38'   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  framenum=\"1\" title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(haschild);
          lanbeza.print("\"  url=\"/dev/system/sysTree.jcp?level=4&amp;_id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" icon0=\"/themes/icon/database/database_link.gif\" icon1=\"/themes/icon/database/database_link.gif\"/>");
        }
        lanbeza.print("</forder>");
      }
    	
    	// Same as the type 38 block but for type 39, with its own operationType and icon.
    	rs = conPlat.get("select a.object_id,a.object_name from $[plat].object_base a where a.parent_id=? and object_type='39' order by object_name" , new String[]{id},0);
      if(rs.length != 0)
      {
        lanbeza.print("<forder _parent=\"");
        lanbeza.print(escapeXml(id));
        lanbeza.print("\" event=\"event0\">");
        for(int i=0;i<rs.length;i++)
        {
        	haschild = "0";
        	
        	lanbeza.print("<e _id=\"");
        	lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   operationType='39'   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  framenum=\"1\" title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(haschild);
          lanbeza.print("\"  url=\"/dev/system/sysTree.jcp?level=4&amp;_id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" icon0=\"/themes/icon/all/user_suit.gif\" icon1=\"/themes/icon/all/user_suit.gif\"/>");
        }
        lanbeza.print("</forder>");
      }
    	
    	
    	// The self-join on object_base counts each type 3 object's children, and the outer join
    	// keeps objects that have none with a count of 0. Grouping by object_id keeps one row per
    	// object, so max(object_name) just returns its name.
    	rs = conPlat.get("select a.object_id,max(a.object_name),count(b.object_id) from $[plat].object_base a left outer join $[plat].object_base b on a.object_id=b.parent_id  where a.parent_id=? and a.object_type='3' group by a.object_id" , new String[]{id},0);
    	
      if(rs.length != 0)
    	{
        lanbeza.print("<forder _parent=\"");
        lanbeza.print(escapeXml(id));
        lanbeza.print("\" event=\"event0\">");
            for(int i=0;i<rs.length;i++)
            {
            	if((Integer.parseInt(rs[i][2]))>0){
            	  haschild = "1";
            	}else{
            	  haschild = "0";
            	}	
            		
            lanbeza.print("<e _id=\"");
            lanbeza.print(escapeXml(rs[i][0]));
            lanbeza.print("\" _parent=\"");
          	lanbeza.print(escapeXml(id));
          	lanbeza.print("\"   operationType='3'   params=\"id=");
          	lanbeza.print(escapeXml(rs[i][0]));
          	lanbeza.print("&amp;parent_id=");
          	lanbeza.print(escapeXml(id));
          	lanbeza.print("\"  framenum=\"1\" title=\"");
          	lanbeza.print(escapeXml(rs[i][1]));
          	lanbeza.print("\" _hasChild=\"");
          	lanbeza.print(haschild);
          	// Type 3 objects expand through level 5, which treats the object id as a portal_id in
          	// sys_top.
          	lanbeza.print("\"  url=\"/dev/system/sysTree.jcp?level=5&amp;_id=");
          	lanbeza.print(escapeXml(rs[i][0]));
          	lanbeza.print("\" icon0=\"/themes/icon/all/house_link.gif\" icon1=\"/themes/icon/all/house_link.gif\"/>");
        	}
        	lanbeza.print("</forder>");
      }
    	
      lanbeza.print("</root>");
    }
    else if(level.equals("3"))
    {
    	String id = lanbeza.getString("_id");
      // Level 3 expands a group. Strategies and then application_base rows become leaf nodes with
      // _hasChild "0" and no url, so the tree goes no deeper below a group.
      String[][] rs = conPlat.get("select strategy_id,strategy_name from $[plat].sys_strategy where group_id=?" , new String[]{id},0);
      lanbeza.print("<root _id=\"");
      lanbeza.print(escapeXml(id));
      lanbeza.print("\">");
    	if(rs.length != 0)
    	{ 
    	  lanbeza.print("<forder _parent=\"");  
    	  lanbeza.print(escapeXml(id));
    	  lanbeza.print("\" event=\"event0\">");	
    		for(int i=0;i<rs.length;i++)
    		{
    			lanbeza.print("<e _id=\"");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("\" _parent=\"");
    			lanbeza.print(escapeXml(id));
    			lanbeza.print("\"  title=\"");
    			lanbeza.print(escapeXml(rs[i][1]));
    			lanbeza.print("\"   operationType='4'   params=\"id=");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("&amp;parent_id=");
    			lanbeza.print(escapeXml(id));
    			lanbeza.print("\"   _hasChild=\"0\" icon0=\"/themes/icon/common/group.gif\" icon1=\"/themes/icon/common/group.gif\"/>");
    		}
    		lanbeza.print("</forder>");
    	}
    	
    	// Matches application_base.system_id against the group id, which mirrors the
    	// count(c.object_id) join in the level 2 group query.
    	rs = conPlat.get("select object_id,applogic_name from $[plat].application_base where system_id=?" , new String[]{id},0);

    	if(rs.length != 0)
    	{ 
    	  lanbeza.print("<forder _parent=\"");  
    	  lanbeza.print(escapeXml(id));
    	  lanbeza.print("\" event=\"event0\">");	
    		for(int i=0;i<rs.length;i++)
    		{
    			lanbeza.print("<e _id=\"");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("\" _parent=\"");
    			lanbeza.print(escapeXml(id));
    			lanbeza.print("\"  title=\"");
    			lanbeza.print(escapeXml(rs[i][1]));
    			lanbeza.print("\"    operationType='6'   params=\"id=");
    			lanbeza.print(escapeXml(rs[i][0]));
    			lanbeza.print("&amp;parent_id=");
    			lanbeza.print(escapeXml(id));
    			lanbeza.print("\"   _hasChild=\"0\" icon0=\"/themes/icon/xp/spzl.gif\" icon1=\"/themes/icon/xp/spzl.gif\"/>");
    		}
    		lanbeza.print("</forder>");
    	}
    	lanbeza.print("</root>");
    }
    else if(level.equals("4"))
    {
    	String id = lanbeza.getString("_id");
    	lanbeza.print("<root _id=\"");
    	lanbeza.print(escapeXml(id));
    	lanbeza.print("\">");
      // Level 4 lists the direct child tops of a top in top_seq order as leaves. By the where
      // clause, parentTop always equals the requested id.
      String[][] rs = conPlat.get("select a.top_id,a.top_title,parent_top from $[plat].sys_top a where a.parent_top=?  order by top_seq" , new String[]{id},0);
      if(rs.length != 0)
      {
        lanbeza.print("<forder _parent=\"");
        lanbeza.print(escapeXml(id));
        lanbeza.print("\" event=\"event0\">");
        for(int i=0;i<rs.length;i++)
        {
          // Child tops are printed without an expander and without a url, so the tree stops two
          // top levels below a system.
          haschild = "0";
          
          lanbeza.print("<e _id=\"");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   operationType='5'   parentTop=\"");
          lanbeza.print(escapeXml(rs[i][2]));
          lanbeza.print("\"   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  framenum=\"1\" title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(haschild);
          lanbeza.print("\"  icon0=\"/themes/icon/xp/gwb.gif\" icon1=\"/themes/icon/xp/gwb.gif\"/>");
        }
        lanbeza.print("</forder>");
      }
      lanbeza.print("</root>");
    }
    else if(level.equals("5"))
    {
    	String id = lanbeza.getString("_id");
    	lanbeza.print("<root _id=\"");
    	lanbeza.print(escapeXml(id));
    	lanbeza.print("\">");
      // Level 5 expands a type 3 object as a portal: it lists that portal's root tops, then
      // application rows and strategies keyed by the same id.
      String[][] rs = conPlat.get("select a.top_id,a.top_title,parent_top from $[plat].sys_top a where a.portal_id=?  and parent_top='0' order by top_seq" , new String[]{id},0);
      if(rs.length != 0)
      {
      	lanbeza.print("<forder _parent=\"");
      	lanbeza.print(escapeXml(id));
      	lanbeza.print("\" event=\"event0\">");
        for(int i=0;i<rs.length;i++)
        {
        	//判断TOP下是否有要显示的节点
        	String[] childCount = conPlat.getRow("select count(top_id) from $[plat].sys_top  where parent_top=?" , new String[]{rs[i][0]});
         	// Same per-row child count as in level 2. Only roots with at least one child top get
         	// an expander.
         	if(Integer.parseInt(childCount[0]) > 0)
         	{ 
         		haschild = "1";
         	}else{
         	  haschild = "0";
         	}
          lanbeza.print("<e _id=\"");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   operationType='5'   parentTop=\"");
          lanbeza.print(escapeXml(rs[i][2]));
          lanbeza.print("\"   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          // The url carries both the top id and the portal id because level 6 filters by both
          // columns.
          lanbeza.print("\"    url=\"/dev/system/sysTree.jcp?level=6&amp;_id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;portal_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  framenum=\"1\" title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(haschild);
          lanbeza.print("\"  icon0=\"/themes/icon/xp/gwb.gif\" icon1=\"/themes/icon/xp/gwb.gif\"/>");
        }
        lanbeza.print("</forder>");
      }
      // Reuses the level 3 application and strategy queries, keyed by the portal id instead of a
      // group id. These print in the order applications first, then strategies, the reverse of
      // level 3.
      rs = conPlat.get("select object_id,applogic_name from $[plat].application_base where system_id=?" , new String[]{id},0);
      if(rs.length != 0)
      { 
        lanbeza.print("<forder _parent=\"");
        lanbeza.print(escapeXml(id));  
            lanbeza.print("\" event=\"event0\">");
        for(int i=0;i<rs.length;i++)
        {
          lanbeza.print("<e _id=\"");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\"    operationType='6'   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   _hasChild=\"0\" icon0=\"/themes/icon/xp/spzl.gif\" icon1=\"/themes/icon/xp/spzl.gif\"/>");
        }
        lanbeza.print("</forder>");
      }
      rs = conPlat.get("select strategy_id,strategy_name from $[plat].sys_strategy where group_id=?" , new String[]{id},0);
      if(rs.length != 0)
      { 
      	lanbeza.print("<forder _parent=\"");  
      	lanbeza.print(escapeXml(id));
      	lanbeza.print("\" event=\"event0\">");	
        for(int i=0;i<rs.length;i++)
        {
          lanbeza.print("<e _id=\"");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\"   operationType='4'   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   _hasChild=\"0\" icon0=\"/themes/icon/common/group.gif\" icon1=\"/themes/icon/common/group.gif\"/>");
        }
        lanbeza.print("</forder>");
      }
      lanbeza.print("</root>");
    }
    else if(level.equals("6"))
    {
    	String id = lanbeza.getString("_id");
    	String portal_id = lanbeza.getString("portal_id");
    	lanbeza.print("<root _id=\"");
    	lanbeza.print(escapeXml(id));
    	lanbeza.print("\">");
      // The parameter order portal_id then id must match the placeholders in portal_id=? and
      // parent_top=?.
      String[][] rs = conPlat.get("select a.top_id,a.top_title,parent_top from $[plat].sys_top a where a.portal_id=?  and parent_top=? order by top_seq" , new String[]{portal_id,id},0);
      if(rs.length != 0)
      {
        lanbeza.print("<forder _parent=\"");
      	lanbeza.print(escapeXml(id));
      	lanbeza.print("\" event=\"event0\">");
        for(int i=0;i<rs.length;i++)
        {
          // Second-level tops under a portal are leaves, with a fixed "0" and no url.
          haschild = "0";
          lanbeza.print("<e _id=\"");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("\" _parent=\"");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"   operationType='5'   parentTop=\"");
          lanbeza.print(escapeXml(rs[i][2]));
          lanbeza.print("\"   params=\"id=");
          lanbeza.print(escapeXml(rs[i][0]));
          lanbeza.print("&amp;parent_id=");
          lanbeza.print(escapeXml(id));
          lanbeza.print("\"  framenum=\"1\" title=\"");
          lanbeza.print(escapeXml(rs[i][1]));
          lanbeza.print("\" _hasChild=\"");
          lanbeza.print(haschild);
          lanbeza.print("\"  icon0=\"/themes/icon/xp/gwb.gif\" icon1=\"/themes/icon/xp/gwb.gif\"/>");
        }
        lanbeza.print("</forder>");
      }
      lanbeza.print("</root>");
    }
    // Only reached after the chosen branch finishes printing. The connection is not touched after
    // this point.
    conPlat.close();
  }

  /**
   * Escapes the five XML-special characters so that database values and request parameters can sit
   * inside double-quoted attributes of the tree XML. A null input comes back as null. For example,
   * a title of A&B"x" becomes A&amp;B&quot;x&quot;.
   */
  private static String escapeXml(String s)
  {
    // Passing null through lets callers escape values straight from query results, though print
    // then receives null.
    if (s == null) return s;
    // Sized to the input length as a starting capacity. Each escaped character adds up to five
    // more characters, and the builder grows as needed.
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        // Also escaping the single quote keeps the result valid inside single-quoted attributes
        // such as operationType, though only double-quoted attributes receive escaped values here.
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
