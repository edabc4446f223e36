/*
 * Renders a listing of one folder's stored files. The folder id is the request's param, or
 * paramMap's param when the request gives an empty one. That id drives two queries on con: one for
 * the folder's files and one for its child folders. When children exist, a drop-down reloads
 * index.jcp with the chosen child as the new param. Each file then gets its own bordered table
 * with a download link, type, size and description. All markup is built in the constructor, and
 * getHtml only returns it.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class download{
	
	/**
	 * Filled completely during construction, so each download object renders one folder once.
	 */
	StringBuffer HtmlString = new StringBuffer();
	
	public download(Lanbeza lanbeza,Connection con,HashMap paramMap){
		String sql = "";
		
		String param = lanbeza.getStr("param");
		// The request value wins; paramMap's param is only a default used when the request gives
		// an empty string.
		if(paramMap.containsKey("param")){
			if(param.equals("")){
				param = paramMap.get("param").toString();
			}
		}		
		
		String link = lanbeza.getStr("link");				
		
		// Columns are read by position below: 0 file_id, 1 dir_name as link text, 3 file_size, 4
		// file_type, 5 file_detail.
		sql = "select file_id,dir_name,file_name,file_size,file_type,file_detail from $[utils].files where forder_id=? order by create_date";
		String[][] fileArray = con.get(sql,new String[]{param});
		
		HtmlString.append("<table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"");			
		HtmlString.append(">\n");
			
		//选择子目录
		HtmlString.append("<tr>");
		HtmlString.append("<td align=\"right\" width=\"100%\">\n");
		sql = "select dir_id,dir_name from $[utils].forder where parent_id=?  order by dir_id";
		String[][] dirArray = con.get(sql,new String[]{param+""});
		// With no child folders the right-hand cell is written empty and no script is emitted.
		if(dirArray.length!=0){			
			HtmlString.append("<script src=\"/themes/default/js/show.js\"></script>\n");
			HtmlString.append("<script>var frm = new ShowForm(\"index.jcp\",\"\");</script>\n");			
			// The array opens with a [0,''] entry, followed by one [dir_id,'name'] pair per child.
			HtmlString.append("<script>var arr0=[[0,'']");
			for(int i=0;i<dirArray.length;i++){
				HtmlString.append(",["+dirArray[i][0]+",'"+jsString(dirArray[i][1])+"']");
			}
			HtmlString.append("];</script>\n");	
			//实现下拉框联动
			HtmlString.append("<script>function changeValue(value){\n");
			// link is URL-encoded into the JavaScript string, while the selected value is appended
			// at runtime as the new param.
			HtmlString.append("self.location.replace('index.jcp?link="+urlParam(link)+"&param='+value);\n");
			HtmlString.append("}</script>\n");			
				
			HtmlString.append("选择子目录:");				
			HtmlString.append("<script>document.write(frm.Select('data_id',arr0,'"+jsString(param)+"','changeValue(this.value)'));</script>\n");		
		}		
		HtmlString.append("</td>");
		HtmlString.append("</tr>");	
		
		HtmlString.append("<tr>");
		HtmlString.append("<td align=\"center\" width=\"100%\">\n");
		
		
		for(int i=0;i<fileArray.length;i++){			
			HtmlString.append("<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" class=\"download-table\">");
			HtmlString.append("<tr class=\"download-tr\">");
			HtmlString.append("<td class=\"download-td-title\">");
			HtmlString.append("<div align=\"center\">&nbsp;名称&nbsp;</div>");
			HtmlString.append("</td>");
			HtmlString.append("<td class=\"download-td-data2\" colspan=4>");
			HtmlString.append("<div><a href=download.jcp?file_id="+fileArray[i][0]+" >"+page.escapeHtml(fileArray[i][1])+"</a></div>");
			HtmlString.append("</td>");
			HtmlString.append("</tr>");			
			HtmlString.append("<tr class=\"download-tr\">");
			HtmlString.append("<td class=\"download-td-title\">");
			HtmlString.append(" <div align=\"center\">&nbsp;类型&nbsp;</div>");
			HtmlString.append("</td>");
			HtmlString.append("<td class=\"download-td-data\"> ");
			HtmlString.append("<div>"+page.escapeHtml(fileArray[i][4])+"</div>");
			HtmlString.append("</td>");
			HtmlString.append("<td  class=\"download-td-title\"> ");
			HtmlString.append("<div align=\"center\">&nbsp;大小(K)&nbsp;</div>");
			HtmlString.append("</td>");
			HtmlString.append("<td class=\"download-td-data\"> ");
			String fileSize = "";
			// Sizes below 1024 show in bytes; larger ones show in k or M, floored to two decimals.
			// For example, 1500 gives 1500/1024*100 = 146.48, floored to 146, shown as 1.46k, and
			// 3000000 shows as 2.86M. A file_size that is not an int makes parseInt throw
			// NumberFormatException.
			if(Integer.parseInt(fileArray[i][3])<1024){
				fileSize = fileArray[i][3]+"字节";
			}else if(Integer.parseInt(fileArray[i][3])<1024*1024){
				fileSize = Math.floor(Integer.parseInt(fileArray[i][3])/1024.0*100)/100.0+"k";
			}else{
				fileSize = Math.floor(Integer.parseInt(fileArray[i][3])/(1024.0*1024)*100)/100.0 +"M";
			}
			HtmlString.append("<div>"+fileSize+"</div>");			
			HtmlString.append("</td>");
			HtmlString.append("</tr>");
			HtmlString.append("<tr  class=\"download-tr\">");
			HtmlString.append("<td class=\"download-td-title\" > ");
			HtmlString.append("<div align=\"center\">&nbsp;说明&nbsp;</div>");
			HtmlString.append("</td>");
			HtmlString.append("<td class=\"download-td-data2\" colspan=4>");
			HtmlString.append("<div>"+page.escapeHtml(fileArray[i][5])+"</div>");
			HtmlString.append("</td>");
			HtmlString.append(" </tr>");
			HtmlString.append("	</table>");
		}
		HtmlString.append("</td>");
		HtmlString.append("</tr>");		
		HtmlString.append("</table>");		
	}
	
	public String getHtml(){
		return HtmlString.toString();
	}
	
	/**
	 * Encodes for a query string as UTF-8, which every Java platform must support, so the empty
	 * fallback is not reached in practice.
	 */
	private static String urlParam(String value){
		try{
			return URLEncoder.encode(value,"UTF-8");
		}catch(UnsupportedEncodingException e){
			return "";
		}
	}
	
	private static String jsString(String value){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			if(Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='.' || c==' '){
				sb.append(c);
			}else{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for(int j=hex.length();j<4;j++){
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
}
