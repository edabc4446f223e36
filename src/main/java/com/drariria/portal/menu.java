/*
 * Builds the portal's top menu as a run of bare td cells, with no enclosing row or table. There is
 * one cell per node of the portal whose current_stat is 1, in seq order, each followed by a
 * one-pixel separator image cell. The node whose node_name equals the request's link (home when
 * link is empty) gets class menucolor. Clicking a cell loads index.jcp with that node name as
 * link.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.util.HashMap;

public class menu{
	
	StringBuffer HtmlString = new StringBuffer();
	
	public menu(Lanbeza lanbeza,Connection con,HashMap paramMap){
		
		String sql = "select b.node_name,b.node_title from $[utils].portal a, "+
		             "$[utils].portal_node b where  b.parent_id=a.portal_id and a.current_stat='1'"+ 
	               " order by b.seq ";
		String[][] menuArray = con.get(sql,new String[0]);						
				
		String link = lanbeza.getStr("link");
		if(link.equals("")){
			link = "home";
		}				
		String onMouseCSS = "";
		String onMouseOutCSS = "";
		String iconSource = "";		
		
		// Each of the three display settings is optional and falls back to an empty string.
		if(paramMap.containsKey("seperator")){
			iconSource = paramMap.get("seperator").toString();
		}
		if(paramMap.containsKey("mouseoverClass")){
			onMouseCSS = paramMap.get("mouseoverClass").toString();	
		}
		if(paramMap.containsKey("mouseoutClass")){
			onMouseOutCSS = paramMap.get("mouseoutClass").toString();	
		}
		
		String bgcolor ="";
  	for(int i=0;i<menuArray.length;i++){
  		// Reset on every pass so only the matching node is marked.
  		bgcolor = "";
				if(link.equals(menuArray[i][0])){
				    bgcolor=" class=menucolor ";
				} 		
				HtmlString.append("<td onmouseover=\"this.className='"+onMouseCSS+"'\" " + 
				                  "onclick=\"window.location.href='index.jcp?link="+menuArray[i][0]+"'\" "+              
				                  "onmouseout=\"this.className='"+onMouseOutCSS+"'\" "+              				
				                  bgcolor+">&nbsp;&nbsp;"+menuArray[i][1]+"&nbsp;&nbsp;</td>");
        HtmlString.append("<td><img height=\"17\" alt=\"\" width=\"1\" src=\""+
        									iconSource+"\" /></td>");
        
  	}
	}
	
	public String getHtml(){
		return HtmlString.toString();
	}
}
