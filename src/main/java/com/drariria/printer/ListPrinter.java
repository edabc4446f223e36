/*
 * Prints a list program as a titled table, using the column layout saved for the user when one
 * exists. Headers and widths come from the UserData entry stored under userId and objectId, or
 * otherwise from the "cm" array of the list model. Each header is matched to a list column by
 * label to find which data position it shows. Rows are then read from the list data and written in
 * header order. If reading the layout fails, the saved entry is deleted and the table is built
 * from whatever headers were collected before the failure.
 */
package com.drariria.printer;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramList;
import com.drariria.ui.workflow.WorkflowList;
import com.drariria.util.UserData;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;

public class ListPrinter extends Printer{
	
	protected void createDocument(Document document, Param param){
		try{
			BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H",false);
			Font FontChinese = new Font(bfChinese, 24, Font.BOLD);
			if(!param.getString("title").equals("")){
				Paragraph titleParagraph = new Paragraph(param.getString("title"), FontChinese);
	        	titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
	        	document.add(titleParagraph);
			}
			
			String objectId = param.getString("objectId");
			ProgramList list = (ProgramList) CustomizeFactory.getCustomizeObject(param, "ProgramList", objectId);
			if(param.getString("programType").equals("WorkflowList")){
				// The cast only checks that the object is a WorkflowList; a mismatch throws
				// ClassCastException, caught by the outer handler, and the variable keeps its
				// ProgramList type.
				list = (WorkflowList)list;
			}
        	
			param.put("DataPartMode", "puredata");
			
			
			//计算列宽所占百分比
			
			ArrayList<String> widthList = new ArrayList<String>(); 
			ArrayList<String> headList = new ArrayList<String>();
			
			String userId = param.getString("userId");
	       
			
			try{
				
				JSONArray jarr = null;
				String data;
				
				// A saved per-user layout takes precedence over the model's default column list.
				if(UserData.has(userId, "ProgramList", objectId)){
					data = UserData.get(userId, "ProgramList", objectId);
					 jarr = new JSONArray(data);
				}else{
					JSONPart modelPart = list.getModel(param);
					JSONObject modelObj = modelPart.toJSONObject();
					jarr = modelObj.getJSONArray("cm");					
				}
				for(int i=0;i<jarr.length();i++){
					JSONObject jo = jarr.getJSONObject(i);
					// A missing width becomes an empty string, which later fails Integer.parseInt
					// and ends the print through the outer catch; a missing header throws at once.
					widthList.add(jo.optString("width"));
					headList.add(jo.getString("header"));					
				}
			}catch(Exception e){
				e.printStackTrace();
				UserData.delete(userId, "ProgramList", objectId);				
			}
			
			String widths[] = new String[widthList.size()];
			String heads[] = new String[headList.size()];
			headList.toArray(heads);
			widthList.toArray(widths);
			
			
			PdfPTable datatable = new PdfPTable(heads.length);
			float headerwidths[] = new float[widths.length];
			// Widths are parsed as integers and turned into percentages; for example, "100" and
			// "300" sum to 400 and give 25 and 75.
			int totalWidth = 0;
			for (int i = 0; i < headerwidths.length; i++) {
				totalWidth += Integer.parseInt(widths[i]);
			}
			for (int i = 0; i < headerwidths.length; i++) {
				headerwidths[i] = 100 * (Float.parseFloat(widths[i]) / totalWidth);
			}
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);
			datatable.getDefaultCell().setPadding(3);
			datatable.getDefaultCell().setBorderWidth(1);
			datatable.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);		
			 
			// Each entry holds the list-column index for that header. It stays 0 for a header that
			// matches no column label, so such a header shows column 0's data.
			int pos[] = new int[widths.length];
			if(list != null){
				param.put("local", param.getConnection(list.getLocalLink()));//遗留code
				Column cs[] = list.getColumns();
				Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
		       
		        // map each header to the index of its column
		        for(int s=0; s<cs.length;s++)
		        {
		        	// The break assigns a column only to the first header with the same label.
		        	for(int z=0; z<heads.length;z++)
		        	{
		        		if(heads[z].equals(cs[s].getLname()))
		        		{	
		        			pos[z] = s;
		        			break;
		        		}
		        	}
		        }
		        for (int h = 0; h < heads.length; h++) {
		        	datatable.addCell(new Phrase(heads[h], FontTitle));
		        }
				datatable.setHeaderRows(1);
				
				String listData = list.getData(param).toString();//partMode = "puredata"
				listData = listData.substring(1, listData.lastIndexOf("}"));
				JSONArray rows =  new JSONArray(listData);
				Column curCol = null;
				
				Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
				datatable.getDefaultCell().setBorderWidth(1);
				// Gray fill 0.9 is set on odd-indexed rows and reset to 1 after each of them.
				for(int i = 0; i<rows.length(); i++){

					if(i%2 == 1){
		    			datatable.getDefaultCell().setGrayFill(0.9f);
		    		}
					JSONArray cols = rows.getJSONArray(i);
			        // Cells follow header order, not model order: header j shows list column
			        // pos[j], read from element pos[j]+1 of the row array.
			        for(int j = 0; j<pos.length; j++){
			        	curCol = cs[pos[j]];
			        	if(curCol.getDataType() == DataType.FLOAT || curCol.getDataType() == DataType.INT){
			        		datatable.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			        	}else{
			        		datatable.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
			        	}
			        	// Each column is cast to ListColumn; combined columns hold an object whose
			        	// "text" member is printed.
			        	if(((ListColumn)curCol).isCombine()){//注意body cell 是json数组数据，第0个表达是否合图标及标题栏框等，其他是数据
			        		datatable.addCell(new Phrase(cols.getJSONObject(pos[j]+1).getString("text"), FontTd));
			        	}else{
			        		datatable.addCell(new Phrase(cols.getString(pos[j]+1), FontTd));
			        	}
			        }
			        
			        if(i%2 == 1){
		    			datatable.getDefaultCell().setGrayFill(1);
		    		}
				}
			}
			document.add(datatable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
