/*
 * Writes a PDF table of a ProgramList's data under an optional centered title. Headers and
 * relative widths come from the user's saved layout in UserData, else from the list's columns with
 * equal weight. Each header is matched to a list column by label to pick its cell values. Odd rows
 * are shaded, and any exception is printed without adding the table.
 */
package com.drariria.printer;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramList;
import com.drariria.util.UserData;
import org.json.JSONArray;
import org.json.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;

public class ChartPrinter extends Printer {
	@Override
	protected void createDocument(Document document,Param param){
		try{
			// This font and encoding let Chinese text render; the same base font serves the title,
			// header and body fonts.
			BaseFont bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H", false);
			Font FontChinese = new Font(bfChinese, 24, Font.BOLD);
			if (!param.getString("title").equals("")){
				Paragraph titleParagraph=new Paragraph(param.getString("title"),FontChinese);
				titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
				document.add(titleParagraph);
			}
			String objectId=param.getString("objectId");
			ProgramList list=(ProgramList)CustomizeFactory.getCustomizeObject(param,"ProgramList",objectId);
			param.put("DataPartMode", "puredata");
			String[] widths,heads;
			ArrayList<String> widthList=new ArrayList<String>();
			ArrayList<String> headList=new ArrayList<String>();
			String userId=param.getString("userId");
			// A saved layout is a JSON array of objects with header and optional width; a parse
			// failure deletes the saved entry, and defaults follow only if no header was read.
			if (UserData.has(userId,"ProgramList",objectId)){
				try{
					String data=UserData.get(userId,"ProgramList",objectId);
					JSONArray jarr=new JSONArray(data);
					JSONObject jo;
					for(int i=0;i<jarr.length();i++){
						jo=jarr.getJSONObject(i);
						widthList.add(jo.optString("width"));
						headList.add(jo.getString("header"));
					}
				}
				catch (Exception e){
					UserData.delete(userId,"ProgramList",objectId);
				}
			}
			if (headList.isEmpty() && list!=null){
				Column[] defCols=list.getColumns();
				for (int i=0;i<defCols.length;i++){
					widthList.add("1");
					headList.add(defCols[i].getLname());
				}
			}
			widths=new String[widthList.size()];
			heads=new String[headList.size()];
			headList.toArray(heads);
			widthList.toArray(widths);
			PdfPTable datatable = new PdfPTable(heads.length);
			float[] headerwidths = new float[widths.length];
			int totalWidth=0;
			// Widths become percentages of their sum, e.g. 1, 1 and 2 total 4 and give 25, 25 and
			// 50.
			for (int i=0;i<headerwidths.length;i++){
				totalWidth+=Integer.parseInt(widths[i]);
			}
			for (int i=0;i<headerwidths.length;i++){
				headerwidths[i]=100*(Float.parseFloat(widths[i])/totalWidth);
			}

			//设置表头属性
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);
			datatable.getDefaultCell().setPadding(3);
			datatable.getDefaultCell().setBorderWidth(2);
			datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
			// pos[z] becomes the index of the list column whose label equals heads[z]; a header
			// with no match keeps 0 and shows the first list column.
			int[] pos=new int[widths.length];
			if(list!=null ){
				param.put("local",param.getConnection(list.getLocalLink()));
				Column[] cs=list.getColumns();
				Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
				for (int s=0;s<cs.length;s++){
					for (int z=0;z<heads.length;z++){
						if (heads[z].equals(cs[s].getLname())){
							pos[z]=s;
							break;
						}
					}
				}

				//填充表头
				for (int h=0;h<widths.length;h++){
					datatable.addCell(new Phrase(heads[h],FontTitle));
				}	
				datatable.setHeaderRows(1);
				String listData=list.getData(param).toString();
				// Drops the first character and everything from the last closing brace, leaving
				// the rows array; element 0 of each row precedes the column values, hence the +1
				// offsets.
				listData=listData.substring(1,listData.lastIndexOf("}"));
				JSONArray rows=new JSONArray(listData);
				Column curCol=null;
				Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
				datatable.getDefaultCell().setBorderWidth(1);
				for (int i=0;i<rows.length();i++){
					// The 0.9 gray fill is set before an odd-indexed row and reset to white after
					// it, giving alternating stripes.
					if (i%2==1) datatable.getDefaultCell().setGrayFill(0.9f);

					JSONArray cols=rows.getJSONArray(i);
					for(int j=0;j<pos.length;j++){
						curCol=cs[pos[j]];

						//处理list中combine功能相关列
						if (((ListColumn)curCol).isCombine()){
							datatable.addCell( new Phrase(cols.getJSONObject(pos[j]+1).getString("text"),FontTd));
						}
						else{
							datatable.addCell( new Phrase(cols.getString(pos[j]+1),FontTd));
						}
						if (curCol.getDataType()==DataType.FLOAT || curCol.getDataType()==DataType.INT)
							datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
						else 
							datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
					};
					if (i%2==1) datatable.getDefaultCell().setGrayFill(1f);
				}
			}
			document.add(datatable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
