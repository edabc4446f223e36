/*
 * Builds a submenu as an inline script that defines a JavaScript button(title,url) function and
 * then calls it once per menu node. Nodes are first the children of the node named by link under a
 * portal whose CURRENT_STAT is '1'. If there are none, the siblings of the node whose id is dataId
 * are used. The node matching dataId gets no URL, so it renders in the non-clickable style.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.util.HashMap;

/**
 * 门户子菜单模块的解析
 *
 */
public class submenu { 
	StringBuffer HtmlString;
	public submenu(Lanbeza lanbeza,Connection con,HashMap paramMap){
		HtmlString=new StringBuffer();
		String param=lanbeza.getStr("param");
		String data_id=lanbeza.getStr("dataId");
		String link=lanbeza.getStr("link");
		if (paramMap.containsKey("param") && param.equals("")){
			param=paramMap.get("param").toString();
		}
		String[][] navigatorArray=con.get("select a.node_id,a.node_title,a.node_name  from $[utils].portal_node a,$[utils].portal_node b,$[utils].portal c where a.parent_id=b.node_id and b.node_name=? and b.parent_id=c.portal_id and c.CURRENT_STAT='1' order by a.seq",new String[]{link});
		if (navigatorArray.length==0) navigatorArray=con.get("select a.node_id,a.node_title,a.node_name  from $[utils].portal_node a,$[utils].portal_node b where a.parent_id=b.parent_id and b.node_id=? order by a.seq",new String[]{data_id});
		HtmlString.append("<script>function button(title,url){\n");
    	// In the generated function, a url makes the row navigate on click and swap CSS classes on
    	// mouse events; no url selects the submenu-nourl row.
    	HtmlString.append("if (url)\n");
    	HtmlString.append("document.write(\"<tr><td height=25 class='submenu-init'\"+\n");
    	HtmlString.append("\" onmouseover=\\\"this.className='submenu-onmouseover'\\\"\"+\n");
    	HtmlString.append("\" onmouseout=\\\"this.className='submenu-onmouseout'\\\"\"+\n");
    	HtmlString.append("\" onmousedown=\\\"this.className='submenu-onmousedown'\\\"\"+\n");
    	HtmlString.append("\" onmouseup=\\\"this.className='submenu-onmouseup'\\\"\"+\n");
    	HtmlString.append("\" onselectstart='return false' onclick=\\\"window.location.href='\"+url+\"'\\\"><img src='imgs/space.gif' width='58' height=1 align=absmiddle><b>\"+title+\"</b></td></tr><tr><td height=10></td></tr>\");\n");
    	HtmlString.append("else \n");
    	HtmlString.append("document.write(\"<tr><td height=25 class='submenu-nourl'\"+\n");
    	HtmlString.append("\" onselectstart='return false'><img src='/login/imgs/space.gif' width='58' height=1); align=absmiddle><b>\"+title+\"</b></td></tr><tr><td height=10></td></tr>\");\n");
    	HtmlString.append("}\n");
		for (int i=0;i<navigatorArray.length;i++){
			if (data_id.equals(navigatorArray[i][0])){
				HtmlString.append("button(\""+navigatorArray[i][1]+"\");\n"  );

			}
			else{
				// The URL carries the node's name as link and its id as dataId, so the target page
				// sees that node as current.
				HtmlString.append("button(\""+navigatorArray[i][1]+"\",\"index.jcp?link="+navigatorArray[i][2]+"&dataId="+navigatorArray[i][0]+"\");\n"  );
			}
		}
		HtmlString.append("</script>\n");
	}
	public String getHtml(){
		return HtmlString.toString();
	}
}
