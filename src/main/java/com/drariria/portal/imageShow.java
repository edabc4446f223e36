/*
 * Renders a folder's images as a thumbnail grid with a sub-folder drop-down. Layout sizes come
 * from paramMap, and the folder id from the request's param, falling back to paramMap. A separate
 * dir_id chooses whose child folders fill the drop-down. Emitted scripts let a click outline one
 * image and a double-click open viewpic.jcp for it in a new window. The constructor builds
 * everything into HtmlString, and getHtml returns it.
 */
package com.drariria.portal;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class imageShow{
	
	StringBuffer HtmlString = new StringBuffer();
	
	public imageShow(Lanbeza lanbeza,Connection con,HashMap paramMap){
		String sql = "";		
		
		//各个参数的默认值
		String rownumString = "4";
		String height = "100";
		String width = "120";    
		
		// The three layout values are taken together or not at all. If any key is missing, an
		// alert script is printed and the defaults of 4 per row, 100 high and 120 wide remain.
		if(paramMap.containsKey("rownum") && paramMap.containsKey("height") && paramMap.containsKey("width")){
			rownumString = paramMap.get("rownum").toString();
			height = paramMap.get("height").toString();				
			width = paramMap.get("width").toString();
		}else{
			lanbeza.print("<script>alert('列表模块传入参数不能满足查询需要')</script>");

		}	  
		// rownum must be a positive integer. A non-number throws NumberFormatException here, and
		// zero makes the modulo in the grid loop throw ArithmeticException once there is a file.
		int rownum = Integer.parseInt(rownumString);
		
		String link = lanbeza.getStr("link");
		
		String param = lanbeza.getStr("param");		
		if(paramMap.containsKey("param")){
			if(param.equals("")){
				param = paramMap.get("param").toString();
			}
		}			
		
		sql = "select file_id,file_name from $[utils].files where forder_id=? order by create_date";
		String[][] fileArray = con.get(sql,new String[]{param});					
				
		String flename = "searchfield";	
		
		String conStr = "utils"; 	
    
		//参数设置结束
		
		//输出表格
		HtmlString.append("<script>\n");							
			
		// old holds the last clicked image so change can clear its border before outlining the new
		// one; file_id keeps the selected id.
		HtmlString.append("var old=null;");
		HtmlString.append("var file_id = -1;");
		HtmlString.append("\tfunction change(obj,val) {");
		HtmlString.append("if ( old != null )");
		HtmlString.append("old.style.border='';");
		HtmlString.append("obj.style.border='3 groove blue';");
		HtmlString.append("old = obj;");	
		HtmlString.append("file_id = val;");
		
		HtmlString.append("}\n");
		HtmlString.append("function returnfile(val,file_id) {\n");

		HtmlString.append("window.open(\"viewpic.jcp?file_id=\"+file_id,\"_blank\",\"status=no,toolbar=no,menubar=no,location=no\");");
		HtmlString.append("}");
		HtmlString.append("</script>\n");			
		
		HtmlString.append("<table>\n");			
		HtmlString.append("<tr><td align=\"right\" width=\"100%\">\n");
		
		//选择子目录
		String dir_id = lanbeza.getStr("dir_id");
		// Without a request dir_id, the drop-down lists the displayed folder's children. The
		// reload link below carries dir_id along, so after picking a child the shown files switch
		// to it while the list still shows the first folder's children.
		if(dir_id.equals("")){
			dir_id = param;
		}		
		sql = "select dir_id,dir_name from $[utils].forder where parent_id=?  order by dir_id";
		String[][] dirArray = con.get(sql,new String[]{dir_id+""});

		if(dirArray.length!=0){			
			HtmlString.append("<script src=\"/themes/default/js/show.js\"></script>\n");
			HtmlString.append("<script>var frm = new ShowForm(\"index.jcp\",\"\");</script>\n");			
			HtmlString.append("<script>var arr0=[[0,'']");
			for(int i=0;i<dirArray.length;i++){
			   HtmlString.append(",["+dirArray[i][0]+",'"+jsString(dirArray[i][1])+"']");
			}
			HtmlString.append("];</script>\n");	
			//实现下拉框联动
			HtmlString.append("<script>function changeValue(value){\n");
			HtmlString.append("self.location.replace('index.jcp?link="+urlParam(link)+"&dir_id="+urlParam(dir_id)+"&param='+value);\n");
			HtmlString.append("}</script>\n");			
				
			HtmlString.append("选择子目录:");				
			HtmlString.append("<script>document.write(frm.Select('data_id',arr0,'"+jsString(param)+"','changeValue(this.value)'));</script>\n");		
		}		
		HtmlString.append("</td></tr>");
		
		HtmlString.append("<tr><td>"); //外层div
		HtmlString.append("<div class=\"image-div\">"); //外层div
		
		HtmlString.append("<table cellspacing=\"2\" cellpadding=\"2\">");
		for(int i=0;i<fileArray.length;i++){
			
			// A row opens at each multiple of rownum and closes after the cell at position
			// rownum-1. With rownum 4, files 0-3 share the first row and files 4-7 the next.
			if(i % rownum ==0){			
				HtmlString.append("<tr height='"+height+"'>");
			}
			HtmlString.append("<td>");
			
			// Each thumbnail loads from download.jcp by file id and is sized by the width and
			// height settings; the name passed to returnfile goes through jsString.
			HtmlString.append("<img id='updimg' "+
			                    "style='cursor:hand;width:"+width+";height:"+height+";' "+
			                    "title='双击查看原图' onclick='change(this,\""+fileArray[i][0]+"\")' "+
			                    "ondblclick=\"returnfile('"+jsString(fileArray[i][1])+"','"+
			                    fileArray[i][0]+"')\" src='download.jcp?file_id="+fileArray[i][0]+"'>");				
			
		  HtmlString.append("</td>");
		  if(i % rownum ==(rownum-1)){
		    HtmlString.append("</tr>");		
		  }
		}
		HtmlString.append("</table>");
		HtmlString.append("</div>"); //外层div
	  HtmlString.append("</td></tr>"); //外层div		
		HtmlString.append("</table>");		
	}
	
	public String getHtml(){
		return HtmlString.toString();
	}
	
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
