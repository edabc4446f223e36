/*
 * Lists knowledge entries of one category with page_id 1 as links to the news page, optionally
 * with dates, a more link and a pager. On other pages the category comes from paramMap's param. On
 * the news page it comes from the request's dataId, with paramMap as fallback. In paged mode, the
 * request's table_rows and table_page choose the slice. The totals are then written as script
 * globals that the ShowPageCount call at the end reads.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleException;

import java.net.URLEncoder;
import java.util.HashMap;

public class news{
	
	StringBuffer HtmlString = new StringBuffer();
	
	public news(Lanbeza lanbeza,Connection con,String content,HashMap paramMap){
		//获取参数
		String page_id = "";
		if(paramMap.containsKey("page_id")){
			page_id = paramMap.get("page_id").toString();	
		}
		String news_id = "";
		if(paramMap.containsKey("news_id")){
			news_id = paramMap.get("news_id").toString();	
		}
		String icon = ""; //前面的图标
		if(paramMap.containsKey("icon")){
			icon = paramMap.get("icon").toString();	
		}					
		
		//获取映射参数
		String link = lanbeza.getStr("link");			
		String param = "";
		// Outside the news page, paramMap must hold param: a missing key makes get return null and
		// toString throw NullPointerException.
		if(!link.equals("news")){
			param = paramMap.get("param").toString();
		}else{                  
			param = lanbeza.getStr("dataId");
			if(paramMap.containsKey("param")){
				if(param.equals("")){				 //第一次查询是补充上
					param = paramMap.get("param").toString();
				}
			}				
		}		
		
		String paged = ""; //分页
		if(paramMap.containsKey("paged")){
			paged = paramMap.get("paged").toString();	
		}
		
		String havedate = ""; //带日期，后面自动补充
		if(paramMap.containsKey("havedate")){
			havedate = paramMap.get("havedate").toString();	
		}
		String havemore = "";
		if(paramMap.containsKey("havemore")){//最后显示更多链接
			havemore = paramMap.get("havemore").toString();	
		}
		int rownum = 50;
		if(paramMap.containsKey("rownum")){
			rownum = Integer.parseInt(paramMap.get("rownum").toString());	
		}				
		//新闻格式	
		String sqlstr = "select knowledge_id,knowledge_name,$date_str(create_date,111) from $[utils].knowledge "+
										"where  category_id=? and page_id=1 order by create_date";		
		
			  
		String[][] newsArray = null;
		if(paged.equals("true")){					
			
			int rows = lanbeza.getInt("table_rows",-1);
			int page = lanbeza.getInt("table_page",0);						
			
			// Positions found in the lower-case copy index the original, since lowering this
			// constant query keeps its length. The text from " from " up to "order by" becomes the
			// body of the count query.
			String sql_count=sqlstr.toLowerCase();
		  String sqlCondion = "";
		  if (sql_count.indexOf("order by")!=-1) {
		    sqlCondion=sqlstr.substring(sql_count.indexOf(" from "),sql_count.indexOf("order by"));
		  }else {
		    sqlCondion=sqlstr.substring(sql_count.indexOf(" from "));
		  }			
			// The total is counted only when the request gives no table_rows; a supplied value is
			// used as is.
			if (rows==-1) {
				rows = Integer.parseInt(con.get("select count(1) as a from (select 1 as b "+sqlCondion+") derivedtbl" ,
										new String[]{param})[0][0]);
		    
		  }			
		  // With rownum 10 and table_page 2, the slice starts at row 20. A start beyond the total
		  // throws, while a start equal to it is allowed.
		  int startRow=rownum*page;
		  if (startRow>rows) {
		    throw new KingleException("参数错误!行数溢出");
		  }
		  newsArray = con.get(sqlstr,new String[]{param},startRow,rownum);						
			HtmlString.append("<script src=\"/themes/default/js/show.js\"></script>");
			HtmlString.append("<script src=\"/themes/default/js/showmenu.js\"></script>");
			HtmlString.append("<script>startRow="+startRow+"; rowCount="+rownum+" ;rows="+rows+";</script>");						
		}else{
			newsArray = con.get(sqlstr,new String[]{param},rownum);						
		}
		
		if(newsArray.length!=0){
			for(int i=0;i<newsArray.length;i++){				
				HtmlString.append("<table>");
				HtmlString.append("<tr>"+
													"<td class=\"news-icon\">"+icon+"</td>");
				
				String title = newsArray[i][1];
				// Only the subtitle parameter is encoded, and the link text shows the raw title.
				// If encoding fails, the raw title is used for both.
				try{
					title = URLEncoder.encode(title,"UTF-8");	
				}catch(Exception e){
					e.printStackTrace();	
				}
					
				if(havedate.equals("true")){
					HtmlString.append("<td class=\"news-title\">"+
														"<a href=\"index.jcp?link=news&page_id="+page_id+"&dataId="+newsArray[i][0]+
														"&subtitle="+title+"\">"+newsArray[i][1]+
														"("+newsArray[i][2]+")"+
														"</a></td></tr>");
				}else{
					HtmlString.append("<td class=\"news-title\">"+
														"<a href=\"index.jcp?link=news&page_id="+page_id+"&dataId="+newsArray[i][0]+
														"&subtitle="+title+"\">"+newsArray[i][1]+
														"</a></td></tr>");
				}	
				HtmlString.append("</table>");
			}
		}
		
		if(havemore.equals("true")){
			String dataParam = "";
			try{
				dataParam = URLEncoder.encode(param,"UTF-8");
			}catch(Exception e){
				e.printStackTrace();
			}
			// The more link points at the news page with the category as dataId, which a news
			// instance there reads back as its param.
			HtmlString.append("<tr>"+
												"<td colspan=2  class=\"news-title\">"+
												"<a href=\"index.jcp?link=news&dataId="+dataParam+"\">"+
												"更多...</a></td></tr>");
		}
		
		if(paged.equals("true")){							
			HtmlString.append("<tr><td colspan=2 class=\"news-page\"><font id=\"table_yacus_page\"></font></td></tr>");
			HtmlString.append("<script>ShowPageCount(document.all.table_yacus_page,startRow,rowCount,rows)</script>");
		}		
	}
	
	public String getHtml(){
		return HtmlString.toString();
	}
}
