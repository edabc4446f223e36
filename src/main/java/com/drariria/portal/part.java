/*
 * Emits, as raw HTML, the content of the portal_content row whose TITLE equals paramMap's title
 * (empty if absent); with no row, getHtml returns "".
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.util.HashMap;

public class part { 
	StringBuffer HtmlString;
	public part(Lanbeza lanbeza,Connection con,HashMap paramMap){
		HtmlString=new StringBuffer();
		String title="";
		if (paramMap.containsKey("title"))
			title=paramMap.get("title").toString();	
		Object[] content=con.getLarge("select content from $[utils].portal_content  where TITLE=?",new String[]{title});		
		if (content!=null && content.length!=0){
			HtmlString.append(content[0].toString());
		}
	}
	public String getHtml(){
		return HtmlString.toString();
	}
}
