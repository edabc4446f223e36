/*
 * Lists up to count titles from a table that paramMap names by database, table, id and title
 * columns, optionally filtered by group and param. Each row becomes an icon image, its title and a
 * spacer line.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.util.HashMap;

public class titlelist { 
	StringBuffer HtmlString;
	//拼接标题列表页面内容
	public titlelist(Lanbeza lanbeza,Connection con,String content,HashMap paramMap){
		HtmlString=new StringBuffer();	
		String icon="",table="",group="",id="",title="",database="",count="",order="";		
		if (paramMap.containsKey("icon")) icon=paramMap.get("icon").toString();
		if (paramMap.containsKey("group")) group=paramMap.get("group").toString();
		if (paramMap.containsKey("count")) count=paramMap.get("count").toString();
		if (paramMap.containsKey("order")) order=paramMap.get("order").toString();
		// All four names must be present; otherwise an alert script is printed through lanbeza,
		// the names stay empty and the query still runs.
		if (paramMap.containsKey("table") && paramMap.containsKey("database") && paramMap.containsKey("id") && paramMap.containsKey("title")){
			table=paramMap.get("table").toString();
			title=paramMap.get("title").toString();
			id=paramMap.get("id").toString();
			database=paramMap.get("database").toString();
		}
		else{
			lanbeza.print("<script>alert('列表模块传入参数不能满足查询需要')</script>");
		}
		// With no count the list holds 5 rows.
		int rownum=5;
		if (!count.equals("")) rownum=Integer.parseInt(count);
		String param=lanbeza.getStr("param");
		lanbeza.getStr("dataId");
		lanbeza.getStr("link");
		if (paramMap.containsKey("param") && param.equals("")){
			param=paramMap.get("param").toString();
		}
		String condition="";
		String[] conditionParams=new String[]{};
		// The where clause is added only when both a group column and a param value exist; group
		// names the column and param is the bound value.
		if (!group.equals("") && !param.equals("")){
			// the request value is bound as a parameter
			condition=" where "+group+"=?";
			conditionParams=new String[]{param};
		}		
		String[][] navigatorArray=con.get("select "+id+","+title+" from $["+database+"]."+table+condition+" order by "+id+" "+order,conditionParams,rownum);
		for (int i=0;i<navigatorArray.length;i++){
			HtmlString.append("<img height=\"12\" alt=\"\" width=\"12\" src="+icon+" />"+navigatorArray[i][1]+"<br /><img height=\"1\" alt=\"\" width=\"1\" src=\"imgs/space.gif\" /><br/>\n");
		}
	}
	public String getHtml(){
		return HtmlString.toString();
	}
}
