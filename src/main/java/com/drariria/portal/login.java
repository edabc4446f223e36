/*
 * Builds a fixed login form whose post target and input field names all come from paramMap, so the
 * same markup can post to any handler.
 */
package com.drariria.portal;

import java.util.HashMap;

public class login{
	
	StringBuffer HtmlString = new StringBuffer();
	
	public login(String content,HashMap paramMap){
		// A missing key turns into the text null through string concatenation, giving an action or
		// field name of null.
		HtmlString.append("<form action=\""+paramMap.get("form")+"\" method=\"post\">");
		HtmlString.append("<DIV class=form-block><DIV class=inputlabel>用户名"+
							"<input class=inputbox "+
							"name=\""+paramMap.get("user")+"\" />"+
							"</DIV>");
		
		HtmlString.append("<DIV class=inputlabel>口&nbsp;&nbsp;&nbsp;令"+
							"<input type=password  class=inputbox "+
							"name=\""+paramMap.get("password")+"\" />"+
							"</DIV>");
		
		HtmlString.append("<DIV align=center>");
		HtmlString.append("<INPUT class=button type=submit value=\"登录\" name=submit>&nbsp;&nbsp;&nbsp;&nbsp");
		HtmlString.append("</DIV></DIV>");
	}
	
	public String getHtml(){
		return HtmlString.toString();
	}
}
