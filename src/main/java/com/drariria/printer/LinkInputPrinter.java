/*
 * Prints a master–detail form: the master record through the inherited label/value layout, then a
 * grid of detail rows. createTable first runs the parent layout for the master input, which adds
 * its own table straight to the document. It then fetches the link's data and picks the row array
 * for the last SubInput. createListDocument builds that grid, and the grid is wrapped in a
 * one-column outer table that is added after the master table. The grid's column widths are
 * proportional to the configured widths, its bold header row repeats on every page, and its body
 * rows alternate grey fill.
 */
package com.drariria.printer;

import com.drariria.Err;
import com.drariria.database.DataType;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.linkinput.AbstractLinkInput;
import com.drariria.ui.core.linkinput.SubInput;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;

public class LinkInputPrinter extends InputPrinter {

	@Override
	protected void createTable(Param param, Document document, CustomizeObject co, Font FontTd) throws JSONException, MalformedURLException, IOException, Err, DocumentException{
		// The outer single-column table at full width stacks its cells vertically.
		PdfPTable datatable = new PdfPTable(1);
        datatable.setWidthPercentage(100);
		
		
		AbstractLinkInput link = (AbstractLinkInput) co;
		AbstractInput input =  link.getMasterInput();
		PdfPCell pcell = new PdfPCell();
		
		// The master table is added to the document here, so it prints before the outer table
		// added at the end.
		super.createTable(param, document, input, FontTd);
		datatable.addCell(pcell);
		pcell.setPaddingBottom(0);
		
		JSONPart data = link.getData(param);
		JSONObject result = data.toJSONObject();
		SubInput[] subs = link.getSubInput();
		// Missing "subData", table-id or "data" keys throw JSONException to the caller.
		JSONArray jarr = result.getJSONObject("subData").getJSONObject(subs[subs.length-1].getTableId()).getJSONArray("data");
    	
		// Sub rows come from result.subData.<table id>.data of the last SubInput; only the table
		// built for the last SubInput is returned.
		PdfPTable subTable = createListDocument(param, link.getSubInput(), jarr);
		// createListDocument returns null when there are no SubInputs or when it fails before
		// creating its table; in that case no outer table is added.
		if(subTable == null){
			throw new DocumentException("Sub-table could not be built.");
		}
		pcell = new PdfPCell(subTable);
		pcell.setPaddingTop(0);
		datatable.addCell(pcell);
        document.add(datatable);
	}
	
	/**
	 * Failures are printed rather than thrown, so a table that failed partway through is returned
	 * with the rows added so far.
	 */
	protected PdfPTable createListDocument(Param param, SubInput[] input, JSONArray rows){
		PdfPTable datatable = null;
		try{
        	BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        	
			// Pure-data mode is set in param before any data or connection work for the sub
			// inputs.
			param.put("DataPartMode", "puredata");
			
			
			//计算列宽所占百分比
			float totalWidth = 0;
			
			// The loop starts at the last index, so only the last SubInput is built. With an empty
			// array, k starts at 0 and the body never runs.
			for(int k = Math.max(0, input.length-1); k<input.length;k++){
				InputColumn cols[] = input[k].getSubCols();
				datatable = new PdfPTable(cols.length);
				datatable.setSpacingBefore(0);
		        
				float headerwidths[] = new float[cols.length];
				// Widths become percentages of their sum; for example, widths 50 and 150 sum to
				// 200 and give 25 and 75.
				for (int i = 0; i < cols.length; i++) {
					headerwidths[i] = cols[i].getWidth();
					totalWidth += headerwidths[i];
				}
				for(int i = 0; i < headerwidths.length; i++){
					headerwidths[i] = 100*(headerwidths[i]/totalWidth);
				}
				
				datatable.setWidths(headerwidths);
				datatable.setWidthPercentage(100);
				// The default cell styles every cell added from a Phrase. These first settings
				// give the header row its grey background and 25pt height.
				PdfPCell def = datatable.getDefaultCell();
				def.setPadding(0);
				def.setBorderWidth(1);
				def.setBackgroundColor(new Color(208,208,208));
				def.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				def.setFixedHeight(25);
				def.setVerticalAlignment(Element.ALIGN_MIDDLE);
								
				if(input != null){
		        	param.put("local", param.getConnection(input[k].getLocalLink()));//遗留code
		    		
		    		Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
		    		for (int h = 0; h < cols.length; h++) {
		    			datatable.addCell(new Phrase(cols[h].getLname(), FontTitle));
		        	}
		    		// One header row makes iText repeat the titles at the top of each page.
		    		datatable.setHeaderRows(1);
		    		
		    		// Body cells are switched to a white background and 20pt height after the
		    		// header cells have been added.
		    		def.setBackgroundColor(new Color(255,255,255));
		    		
		        	Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
		        	def.setBorderWidth(1);
		        	def.setFixedHeight(20);
		        	for(int i = 0; i<rows.length(); i++){
		        		// Odd-indexed rows (the second, fourth and so on) get 0.9 gray fill, and
		        		// it is reset to 1 after the row so the next row starts plain.
		        		if(i%2 == 1){
		        			def.setGrayFill(0.9f);
		        		}
		        		JSONObject scols = rows.getJSONObject(i);
		    	        for(int j = 0; j<cols.length; j++){
		    	        	// Alignment is reset on the default cell before every cell: FLOAT and
		    	        	// INT columns left, all others right.
		    	        	if(cols[j].getDataType() == DataType.FLOAT || cols[j].getDataType() == DataType.INT){
		    	        		def.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		    	        	}else{
		    	        		def.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		    	        	}
		    	        	// A row object lacking a column's pname throws here and ends the build
		    	        	// through the outer catch.
		    	        	Object value = scols.get(cols[j].getPname());
		    	        	if(value instanceof JSONObject){
		    	        		datatable.addCell(new Phrase(((JSONObject)value).getString("text"), FontTd));
		    	        	}else{
		    	        		datatable.addCell(new Phrase(value.toString(), FontTd));
		    	        	}
		    	        }
		    	        if(i%2 == 1){
		        			def.setGrayFill(1);
		        		}
		        	}
		        }
				
			}
			
	        
		}catch(Exception e){
			e.printStackTrace();
		}
		return datatable;
	}
}
