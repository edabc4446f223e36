/*
 * Renders one page of a multi-page knowledge entry as an HTML table. The constructor resolves the
 * entry id and page number, increments the read counter, and loads that page's title, body, date
 * and read count. It then appends a numbered link for each page of the entry. getHtml returns the
 * markup built here, and escapeHtml is shared with subtitle.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.util.HashMap;

public class page { 
	StringBuffer HtmlString;
	public page(Lanbeza lanbeza,Connection con,HashMap paramMap){
		HtmlString=new StringBuffer();
		String pageNum=lanbeza.getStr("pageNum");
		// A non-empty value from lanbeza wins; paramMap is only the fallback, and with neither the
		// page number becomes "1".
		if (paramMap.containsKey("pageNum") && pageNum.equals("")){
			pageNum=paramMap.get("pageNum").toString();
		}
		if (pageNum.equals("")) pageNum="1";
		String data_id=lanbeza.getStr("dataId");
		if (paramMap.containsKey("dataId") && data_id.equals("")){
			data_id=paramMap.get("dataId").toString();
		}
		String link=lanbeza.getStr("link");
		String page_id=lanbeza.getStr("page_id");
		// The counter is incremented before the select, so the read count shown already includes
		// this view.
		con.exec("update $[utils].knowledge set read_times=read_times+1 where knowledge_id=?",new String[]{data_id+""});
		// rs follows the select order: 0 name, 1 detail, 2 date string, 3 read times.
		Object[] rs=con.getLarge("select knowledge_name,knowledge_detail,$date_str(create_date,120),read_times from $[utils].knowledge where  knowledge_id=? and page_id=?",new String[]{data_id,pageNum});
    	HtmlString.append("<table>");
    	HtmlString.append("<tr><td class=\"page-title\">"+rs[0].toString()+"</td></tr>");
		HtmlString.append("<br>");
		
		HtmlString.append("<tr><td >"+rs[1].toString()+"</td></tr>");
		String[][] pageArray=con.get("select page_id from $[utils].knowledge where knowledge_id=?  order by page_id",new String[]{data_id+""});
		HtmlString.append("<tr><td  class=\"page-page\">共"+pageArray.length+"页:");
		for (int i=0;i<pageArray.length;i++){
			HtmlString.append("<a class=\"page-link\"  href='index.jcp?link="+escapeHtml(link)+"&page_id="+escapeHtml(page_id)+"&dataId="+escapeHtml(data_id)+"&pageNum="+escapeHtml(pageArray[i][0])+"'>&nbsp;"+escapeHtml(pageArray[i][0])+"&nbsp;</a>");
		}
		HtmlString.append("</td></tr>");
		HtmlString.append("<tr><td  class=\"page-note\"><span width=\"40%\" align=\"left\">日期："+rs[2].toString()+"&nbsp;&nbsp;阅读次数:"+rs[3].toString()+"</span><span  width=\"60%\" align=\"right\"></span></td></tr>");
    	HtmlString.append("</table>");   	
	}
	public String getHtml(){
		return HtmlString.toString();
	}
	/**
	 * Replaces the five HTML-special characters with entities and copies every other char; null
	 * gives "", e.g. a'b&c becomes a&#39;b&amp;c.
	 */
	static String escapeHtml(String s){
		if (s==null) return "";
		StringBuilder sb=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
