/*
 * Prints a list-input program as an optional title plus one table holding every data row.
 * createDocument loads the ProgramListInput definition and sizes columns by their share of the
 * total configured width. It adds a bold header row that repeats on each page, then reads the list
 * data as JSON text and adds one cell per column for each row. Any exception is printed, and
 * nothing is added to the document after it.
 */
package com.drariria.printer;

import com.drariria.database.DataType;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramListInput;
import org.json.JSONArray;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;

public class ListInputPrinter extends Printer{
	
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
			ProgramListInput list = (ProgramListInput) CustomizeFactory.getCustomizeObject(param, "ProgramListInput", objectId);
        	
			// Pure-data mode is put in param before getData is called further down.
			param.put("DataPartMode", "puredata");
			
			
			//计算列宽所占百分比
			float totalWidth = 0;
			ListColumn cs[] = list.getList().getColumns();

			
			// Example: column widths 80, 120 and 200 sum to 400 and become 20, 30 and 50 percent.
			float headerwidths[] = new float[cs.length];
			for (int i = 0; i < cs.length; i++) {
				headerwidths[i] = cs[i].getWidth();
				totalWidth += headerwidths[i];
			}
			for(int i = 0; i < headerwidths.length; i++){
				headerwidths[i] = 100*(headerwidths[i]/totalWidth);
			}
			PdfPTable datatable = new PdfPTable(cs.length);
			datatable.setSpacingBefore(10);
	        
			PdfPCell def = datatable.getDefaultCell();
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);
			
			def.setPadding(3);	
			def.setBorderWidth(1);
			
			// These default-cell settings style the header cells: grey background, 20pt height,
			// centred.
			def.setBackgroundColor(new Color(208,208,208));
			def.setFixedHeight(20);
			def.setVerticalAlignment(Element.ALIGN_MIDDLE);
			def.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			if(list != null){
				param.put("local", param.getConnection(list.getLocalLink()));//遗留code
				Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
		        for (int h = 0; h < cs.length; h++) {
		        	datatable.addCell(new Phrase(cs[h].getLname(), FontTitle));
		        }
				datatable.setHeaderRows(1);
				
				// After the header, the default background turns white for body cells.
				def.setBackgroundColor(new Color(255,255,255));
			        	
		        	
				
				
				String listData = list.getData(param).toString();//partMode = "puredata"
				// The text is expected to be a JSON array wrapped in outer braces. Dropping the
				// first character and everything from the last "}" turns, for example, "{[[...]]}"
				// into "[[...]]".
				listData = listData.substring(1, listData.lastIndexOf("}"));
				JSONArray rows =  new JSONArray(listData);
				ListColumn curCol = null;
				
				Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
				def.setBorderWidth(1);
				for(int i = 0; i<rows.length(); i++){
					// Gray fill is set for every row, 0.97 on odd indexes and 1 otherwise, so no
					// reset is needed after a row.
					def.setGrayFill((i%2 == 1?0.97f:1));
					JSONArray cols = rows.getJSONArray(i);
			        // Column j reads element j+1 of the row array.
			        for(int j = 0; j<cs.length; j++){
			        	curCol = cs[j];
			        	if(curCol.getDataType() == DataType.FLOAT || curCol.getDataType() == DataType.INT){
			        		def.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			        	}else{
			        		def.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
			        	}
			        	if(curCol.isCombine()){//注意body cell 是json数组数据，第0个表达是否合图标及标题栏框等，其他是数据
			        		// Combined columns hold an object whose "text" member is printed.
			        		datatable.addCell(new Phrase(cols.getJSONObject(j+1).getString("text"), FontTd));
			        	}else{
			        		datatable.addCell(new Phrase(cols.getString(j+1), FontTd));
			        	}
			        }
				}
			}
	        document.add(datatable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
