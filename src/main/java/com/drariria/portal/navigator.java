/*
 * Writes a vertical sub-menu from a configurable table. paramMap names the table and its group, id
 * and title columns, and rows whose group column equals param are listed by id. Output is one
 * script block that defines a button helper and then calls it once per row, so each document.write
 * happens while the page parses. The row whose id matches the request's dataId is drawn without a
 * link. The other rows link to index.jcp with the current link, their id and their title.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.net.URLEncoder;
import java.util.HashMap;

public class navigator{
	
	StringBuffer HtmlString = new StringBuffer();
	
	public navigator(Lanbeza lanbeza,Connection con,String content,HashMap paramMap){		
		String icon = ""; //前面的图标
		String table = ""; //新闻表		
		String group = "";  //分组字段		
		String id = ""; //id字段名称		
		String title = ""; //标题字段名称						
		if(paramMap.containsKey("icon")){
			icon = paramMap.get("icon").toString();	
		}							
		// All four names must be present; otherwise an alert is printed and the names stay empty.
		if(paramMap.containsKey("table") && paramMap.containsKey("group") 
				&& paramMap.containsKey("id") && paramMap.containsKey("title")){
			table = paramMap.get("table").toString();			
			group = paramMap.get("group").toString();				
			title = paramMap.get("title").toString();
			id = paramMap.get("id").toString();			

		}else{
			lanbeza.print("<script>alert('列表模块传入参数不能满足查询需要')</script>");
		}					
		int rownum = 5;			
		//获取映射参数
		String param = lanbeza.getStr("param");						
		String data_id = lanbeza.getStr("dataId");
		String link = lanbeza.getStr("link");		
		// Encoded once here and reused in every row's URL; on failure the trace is printed and
		// link becomes empty.
		try{
			link = URLEncoder.encode(link,"UTF-8");
		}catch(Exception e){
			e.printStackTrace();
			link = "";
		}
		if(paramMap.containsKey("param")){
			if(param.equals("")){				 
				param = paramMap.get("param").toString();
			}
		}		
		
		String sql =  "select "+id+","+title+" from $[utils]."+table+" where "+group+"=? order by "+id;			
		String[][] navigatorArray = con.get(sql,new String[]{param+""});
		
		HtmlString.append("<script>function button(title,url){\n");
    // With a url, the row gets hover and press classes and navigates on click. Called with only a
    // title, url is undefined and the plain submenu-nourl row is written.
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

		for(int i=0;i<navigatorArray.length;i++){					
			
	    // The current item is passed without a url so it appears as the unclickable entry.
	    if(data_id.equals(navigatorArray[i][0])){
	    	HtmlString.append("button(\""+navigatorArray[i][1]+"\");\n");
	    }else{		    				        	
	    	String newsTitle = "";
	    	
			  // If encoding fails, the subtitle parameter stays empty but the link is still
			  // written.
			  try{
			 		newsTitle = URLEncoder.encode(navigatorArray[i][1],"UTF-8");	
				}catch(Exception e){
					e.printStackTrace();	
				}		    	
		    HtmlString.append("button(\""+navigatorArray[i][1]+
		    									"\",\"index.jcp?link="+link+"&dataId="+navigatorArray[i][0]+
		    									"&subtitle="+newsTitle+"\");\n");
	    }	    
		} 
		HtmlString.append("</script>\n");		

	}
	
	public String getHtml(){
		return HtmlString.toString();
	}
}
