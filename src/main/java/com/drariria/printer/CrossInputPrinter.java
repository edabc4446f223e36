/*
 * Writes a PDF table of a ProgramCrossInput's list under an optional centered title. It has a
 * header row of every column label and one row per entry of the data array from its JSON output.
 * Widths are the columns' own widths as percentages, and cells default to a gray background,
 * 20-unit height and middle alignment. Exceptions are printed without adding the table.
 */
package com.drariria.printer;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramCrossInput;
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

public class CrossInputPrinter extends Printer {
	@Override
	protected void createDocument(Document document,Param param){
		try{
			BaseFont bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H", false);
			Font FontChinese = new Font(bfChinese, 24, Font.BOLD);
			if (!param.getString("title").equals("")){
				Paragraph titleParagraph=new Paragraph(param.getString("title"),FontChinese);
				titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
				document.add(titleParagraph);
			}
			String objectId=param.getString("objectId");
			ProgramCrossInput list=(ProgramCrossInput)CustomizeFactory.getCustomizeObject(param,"ProgramCrossInput",objectId);
			float totalWidth=0;
			ListColumn[] cs=list.getList().getColumns();
			PdfPTable datatable = new PdfPTable(cs.length);
			float[] headerwidths = new float[cs.length];
			// E.g. widths 80, 120 and 200 sum to 400 and become 20, 30 and 50 percent.
			for (int i=0;i<cs.length;i++){
				headerwidths[i]=cs[i].getWidth();
				totalWidth+=headerwidths[i];
			}
			for (int i=0;i<headerwidths.length;i++){
				headerwidths[i]=100*(headerwidths[i]/totalWidth);
			}
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);
			// addCell copies def as its template, so changes to def restyle only cells added
			// later.
			PdfPCell def=datatable.getDefaultCell();
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);
			def.setPadding(3);
			def.setBorderWidth(1);
			def.setBackgroundColor(new Color(208,208,208));
			def.setFixedHeight(20);
			def.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			def.setHorizontalAlignment(Element.ALIGN_CENTER);

			if(list!=null ){
				param.put("local",param.getConnection(list.getLocalLink()));

				Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
				for (int h=0;h<cs.length;h++){
					datatable.addCell(new Phrase(cs[h].getLname(),FontTitle));
				}
				datatable.setHeaderRows(1);
				JSONArray rows=list.getData(param).toJSONObject().getJSONArray("data");
				Column curCol=null;
				Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
				datatable.getDefaultCell().setBorderWidth(1);
				for (int i=0;i<rows.length();i++){
					// Set per row because def persists: odd-indexed rows get 0.97 gray and even
					// ones white.
					def.setGrayFill(i%2==1 ? 0.97f : 1f);

					JSONArray cols=rows.getJSONArray(i);
					for(int j=0;j<cs.length;j++){
						curCol=cs[j];
						// Alignment is set before this cell is added: numeric columns left, all
						// others right.
						if (curCol.getDataType()==DataType.FLOAT || curCol.getDataType()==DataType.INT)
							def.setHorizontalAlignment(Element.ALIGN_LEFT);
						else 
							def.setHorizontalAlignment(Element.ALIGN_RIGHT);
						//处理list中combine功能相关列
						if (((ListColumn)curCol).isCombine()){
							datatable.addCell( new Phrase(cols.getJSONObject(j+1).getString("text"),FontTd));
						}
						else{
							datatable.addCell( new Phrase(cols.getString(j+1),FontTd));
						}
					};
				}
			}
			document.add(datatable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
