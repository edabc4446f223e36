/*
 * Writes a subtitle div and a rule, with text chosen by paramMap's title_type. Empty or "1" uses
 * paramMap's title, and "2" uses the escaped lanbeza subtitle, falling back to that title. "3"
 * takes the first node_title of the portal_node named by link, and any other type leaves the text
 * empty.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.util.HashMap;

/**
 * 门户子标题模块的解析
 */
public class subtitle {
	StringBuffer HtmlString;
	public subtitle(Lanbeza lanbeza,Connection con,HashMap paramMap){
		HtmlString=new StringBuffer();		
		String title_type="";
		if (paramMap.containsKey("title_type"))
			title_type=paramMap.get("title_type").toString();
		String title="";
		if (title_type.equals("") || title_type.equals("1")){
			title=paramMap.get("title").toString();
		}
		else if (title_type.equals("2")){
			title=page.escapeHtml(lanbeza.getStr("subtitle"));
			if (title.equals("")) title=paramMap.get("title").toString();
		}
		else if (title_type.equals("3")){
			String link=lanbeza.getStr("link");
			title=con.get("select node_title from $[utils].portal_node  where node_name=?",new String[]{link})[0][0];
		}
		HtmlString.append("<DIV id=subtitle>&nbsp;&nbsp;&nbsp;&nbsp;"+title+"</DIV>");
		HtmlString.append("<hr width=\"80%\" size=\"1\" align=\"left\">");
	}
	public String getHtml(){
		return HtmlString.toString();
	}
}
