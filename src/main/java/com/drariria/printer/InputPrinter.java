/*
 * Renders one form record into a PDF as an optional centred title followed by a four-column
 * label/value table. createDocument reads programType and objectId from param and loads the form
 * definition through CustomizeFactory. It then passes that definition to createTable, which
 * fetches the record's data, drops hidden columns and lays the visible ones out in rows. Each row
 * holds two label/value pairs, or one pair whose value spans the rest of the row. createCell
 * writes one pair and fetches uploaded images over HTTP. Any exception is printed, and the
 * document keeps whatever was added before it.
 */
package com.drariria.printer;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.workflow.WorkflowInput;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class InputPrinter extends Printer{
	
	protected void createDocument(Document document, Param param){
			try{
				// A built-in CJK font with horizontal UCS-2 encoding is used, not embedded (the
				// false argument), so Chinese labels and values can render.
				BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
				Font FontChinese = new Font(bfChinese, 24, Font.BOLD);
				// An empty title adds no paragraph, so the table starts at the top of the page.
				if(!param.getString("title").equals("")){
					Paragraph titleParagraph = new Paragraph(param.getString("title"), FontChinese);
		        	titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
		        	document.add(titleParagraph);
				}
	        	Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
				
				String objectId = param.getString("objectId");
				createTable(param, document, CustomizeFactory.getCustomizeObject(param, param.getString("programType") , objectId), FontTd);
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	protected void createTable(Param param, Document document, CustomizeObject co, Font FontTd) throws JSONException, MalformedURLException, IOException, Err, DocumentException{
        // Relative widths 15/35/15/35 over 100% of the page give label cells 15% and value cells
        // 35%, so two pairs fill one row.
        Table datatable = new Table(4);
        int headerwidths[] = { 15, 35, 15, 35 };
        datatable.setWidths(headerwidths);
        datatable.setWidth(100);
        datatable.setPadding(3F);
        
        
        JSONPart part = null;
    	AbstractInput input;
    	
    	// Both branches store the connection for the input's local link under "local" in param
    	// before fetching the data; they differ only in the cast applied.
    	if(param.getString("programType").equals("WorkflowInput")){
    		input = (WorkflowInput) co;
    		param.put("local", param.getConnection(input.getLocalLink()));//遗留code
    		part = input.getData(param);
    	}else{
    		input = (AbstractInput) co; 
    		param.put("local", param.getConnection(input.getLocalLink()));//遗留code
    		part = input.getData(param);
    		
    	}
    	// The record's field values must sit under the "data" key; a missing key throws
    	// JSONException to the caller.
    	JSONObject values = part.toJSONObject().getJSONObject("data");
    	InputColumn[] cols = input.getColumns();
    	ArrayList<InputColumn> al = new ArrayList<InputColumn>(cols.length);
    	for(InputColumn ic : cols){
    		if(!ic.isHideFlag()){
    			al.add(ic);
    		}
    	}
    	// At least one visible column is required, because end is read from index length-1.
    	InputColumn[] cs = al.toArray(new InputColumn[al.size()]);
        InputColumn end = cs[cs.length-1];
        datatable.setAlignment(Element.ALIGN_LEFT);
        datatable.setBorderWidth(1);
        Object value = null;
        String pname = "";
        
        int len = cs.length;
        for(int i = 0; i < len ; i++){
        	pname = cs[i].getPname();
        	// A field missing from the data prints as an empty string, and an object value is
        	// reduced to its "text" member.
        	value = values.has(pname)?values.get(pname):"";
        	if(value instanceof JSONObject){
        		value = ((JSONObject)value).get("text");
        	}
        	// Example with visible columns A, B, C(wrap), D: A and B share row one, C fills row
        	// two, and D fills row three because it is the last column.
        	if(cs[i].isWrapFlag() || cs[i] == end){//processing the last wrap column in the last line
        		createCell(param, datatable, cs[i], value, FontTd, true);
        	}
        	else{
        		// two label/value pairs share one row
        		createCell(param, datatable, cs[i], value, FontTd, false);
            	// The pre-increment consumes the partner column, so the loop's own i++ moves to
            	// the next unplaced column. The partner is placed as a half-row whatever its wrap
            	// flag is, and its value is passed unreduced.
            	if(++i < len){
            		pname = cs[i].getPname();
                	value = values.has(pname)?values.get(pname):"";
            		createCell(param, datatable, cs[i], value, FontTd, false);
            	}
        	}
        }
        
        document.add(datatable);
	}
	/**
	 * Each call adds two cells to the table: a grey label cell, then the value cell.
	 */
	protected void createCell(Param param, Table table, InputColumn c, Object value, Font font, boolean isDouble) throws JSONException, BadElementException, MalformedURLException, IOException{
		Cell cell = new Cell(new Phrase(c.getLname(), font));
		cell.setBackgroundColor(new Color(208,208,208));
		table.addCell(cell);
		if (c.getCtrlType() == CtrlType.ImageUpload) {
			// The image URL reuses the protocol, host and port of the current request and appends
			// the stored file's "id" from the value object.
			String reqUrl = param.getRequest().getRequestURL().toString();
			java.net.URL u = new java.net.URL(reqUrl);
			StringBuilder url = new StringBuilder();
			url.append(u.getProtocol()).append("://").append(u.getHost());
			url.append(":").append(u.getPort());
			url.append("/lib/upload/download.jcp?fileid=");
			url.append(((JSONObject) value).getString("id"));
			// An image cell gets no column span, even when isDouble is set.
			table.addCell(new Cell(Image.getInstance(new java.net.URL(url.toString()))));
		}
		else{
			// Object values print their "text" member; anything else prints via toString.
			String text = value instanceof JSONObject?((JSONObject) value).getString("text"):value.toString();
			cell = new Cell(new Phrase(text, font));
			if(isDouble){
				// A span of 3 lets one label plus its value fill the whole four-column row.
				cell.setColspan(3);
			}
			table.addCell(cell);
		}
	}
	
}
