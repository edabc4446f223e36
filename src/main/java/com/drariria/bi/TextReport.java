/*
 * Fills a FreeMarker text-report template with query data, chart and image tags, and rendered
 * spreadsheet-style reports, and builds the search editors that feed those queries. The template
 * source comes from the app_text_report table and is split on ${ and }. Each placeholder name is
 * read as a kind before its first underscore (Query, Chart, Report or DynamicImage), followed by
 * an id and options. The constructor loads the source; init compiles it and fills the shared root
 * map with one entry per placeholder, keyed by the placeholder's own name; getContent then renders
 * root through the template. getSearchEditor works from the same source and does not need init.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleException;
import com.drariria.bi.chart.Chart;
import com.drariria.bi.chart.ChartFactory;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.parser.SearchEditorBuilder;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Arr;
import com.drariria.util.DefaultValue;
import com.drariria.util.Factory;
import com.drariria.util.Search;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.tallelio.query.Query;
import com.tallelio.report.ParseExcel;

import electric.xml.Document;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * State kept between calls: the constructor sets reportValue and queryArray, init sets temp and
 * root, and getContent reads both of the latter, so init must run first.
 */
public class TextReport implements Serializable{
	
	/**
	 * Set by init to true when the source holds at least one Report placeholder; see
	 * getReportFlag.
	 */
	boolean haveReport=false;
	
	/**
	 * Starts empty and is handed back unchanged by getFinalCondition.
	 */
	String finalCondition="";
	
	/**
	 * Distinct query ids behind every Query, Chart, Report and DynamicImage placeholder, computed
	 * once by the constructor.
	 */
	String[] queryArray=null;
	
	/**
	 * Raw template source; every parser in this class reads it.
	 */
	String reportValue="";
	
	/**
	 * Search-column table of the query most recently handled by getSearchEditor; each pass of that
	 * loop overwrites it.
	 */
	String[][] scolum = null;
	
    /**
     * Compiled template; it stays null until init gets past compilation, and getContent called
     * before then returns its fallback text.
     */
    Template temp = null;
    
    /**
     * FreeMarker data model mapping each placeholder name to a column map or an HTML string.
     */
    Map root = null;
	
	public TextReport(Connection con, String report_id){
		
		// Takes the first column of the first matching row as the template source; the $[plat]
		// prefix is passed to getLarge as written.
		Object[] result = con.getLarge("select source from $[plat].app_text_report where object_id=?",
			new String[]{report_id+""});
		
		reportValue = result[0].toString();
		
		queryArray = getAllQueryArray(con,reportValue);
	}
	
	/**
	 * Compiles the template and rebuilds root from scratch: first with the rows of every Query
	 * placeholder, then with one HTML entry per Chart, Report or DynamicImage placeholder. Any
	 * exception is printed and ends the build, so root keeps only the entries added before it.
	 */
	public void init(Lanbeza lanbeza, Connection con) {
		
		try{
			Configuration cfg = new Configuration();
	        cfg.setObjectWrapper(new DefaultObjectWrapper());
	        
	        Reader reader= new StringReader(reportValue);
			temp = new Template("textReport",reader,cfg);
		    
		    haveReport=getReportFlag(reportValue);
		    
		    root = new HashMap();
		    
		    // This local String[] hides the Template field named temp for the rest of the method;
		    // the field was already assigned above.
		    String[] temp = null;
	        
	        temp = Search.splitKey(reportValue,"${","}");
	        
	        // Only Query ids are loaded here; charts, reports and images fetch what they need in
	        // their own builders below.
	        String[] queryArr = getQueryArray(con,reportValue);
	        
	        root = getQueryHash(lanbeza,con,queryArr,root);
	        
	        for (int i = 0; i < temp.length; i++) {
	           
	            // The code reads odd indices as the text inside ${...}: for
	            // "a${Chart_3_width_200}b" that text is "Chart_3_width_200", which gives the kind
	            // "Chart" and the tag "3_width_200".
	            if (i % 2 != 0) {
	            	
	            	String reportObject = temp[i].substring(0,temp[i].indexOf("_"));
	            	String reportIdString = temp[i].substring(temp[i].indexOf("_") + 1, temp[i].length());
	            	// Each builder stores its entry under kind + "_" + tag, which is the
	            	// placeholder's full name, so the template finds it. Query placeholders match
	            	// no branch here because getQueryHash has already filled them.
	            	if(reportObject.equals("Chart")){
	            		
	            		root = getChartMap(lanbeza,con,reportIdString,root);
	            		
	            	}else if(reportObject.equals("Report")){
	            		
	            		root = getReportMap(lanbeza,con,reportIdString,root);
	            	}
	            	else if(reportObject.equals("DynamicImage")){
	            		
	            		root = getDynamicImageMap(lanbeza,con,reportIdString,root);
	            	}
	            }
	        }
	        
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Gathers the search columns of every query the source references, drops repeats, and turns
	 * each remaining column into a search-editor JSON object. The result holds "editors" and
	 * "libs" only when at least one editor was built. Otherwise it is an empty object, which is
	 * also what comes back when building fails.
	 */
	public JSONObject getSearchEditor(Lanbeza lanbeza,Connection con,boolean fullSearch){
		
		ArrayList scolumList=new ArrayList();

		int totalNum=0;
		
		String[] queryArr = getAllQueryArray(con,reportValue);
		
		for(int i=0;i<queryArr.length;i++){
			
			String query_id = queryArr[i];

			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			
			QueryExtend QE = queryEF.getQueryExtend(con,query_id);
			
			QuerySearch qs = QE.getQuerySearch(con,fullSearch);
			
			scolum = qs.getSearchColum();
			
			if(scolum.length>0){
				
				for(int j=0;j<scolum.length;j++){
					//TODO:可能会报空指针
					if(scolum[j].length!=0){
					
						totalNum++;
					
						scolumList.add(scolum[j]);	
					}	
				}
			}
		}
			
		String[][] scolumArray = new String[totalNum][];
		
		scolumList.toArray(scolumArray);
		
		ArrayList list=new ArrayList();
		
		ArrayList seenIds=new ArrayList();
		
		ArrayList seenTitles=new ArrayList();
		
		// A row is kept only if neither its id (index 0) nor its title (index 1) has been seen.
		// Two queries sharing a field therefore yield one editor, and a different field that
		// reuses a title is dropped as well.
		for(int i=0;i<scolumArray.length;i++){
			
			if(!seenIds.contains(scolumArray[i][0]) && !seenTitles.contains(scolumArray[i][1])){
				
				seenIds.add(scolumArray[i][0]);
				seenTitles.add(scolumArray[i][1]);
				list.add(scolumArray[i]);
			}
		}
		
		String[][] arr=new String[list.size()][];
		
		list.toArray(arr);
		
		ArrayList<String> idList=new ArrayList<String>();
		ArrayList<String> titleList=new ArrayList<String>();
		ArrayList<String> dataTypeList=new ArrayList<String>();
		ArrayList<String> defaultValueList=new ArrayList<String>();
		ArrayList<String> specialSetList = new ArrayList<String>();
		ArrayList<String> notNullList = new ArrayList<String>();
		ArrayList<String> optionList = new ArrayList<String>();
		ArrayList<String> paramTypeList = new ArrayList<String>();
		ArrayList<String> tabIdList = new ArrayList<String>();
		
		// Positions read from each row: 0 id, 1 title, 2 parameter type, 3 default value, 4 data
		// type, 5 special setting, 6 option id, 7 not-null flag, 9 table id. Every row therefore
		// needs at least ten entries, and index 2 must parse as an int.
		if( arr.length>0){
        	
            for(int i=0;i<arr.length;i++){
            	
            	int paramType =Integer.parseInt(arr[i][2]);
            	
            	paramTypeList.add(paramType+"");
            	
                String id=arr[i][0];
                
                idList.add(id);
                
                String title=arr[i][1];
                
                titleList.add(title);
               
                String defaultValue=arr[i][3];
                defaultValueList.add(defaultValue);
                
                String dataType=arr[i][4];
                dataTypeList.add(dataType);
                
                String specialSet=arr[i][5];
                specialSetList.add(specialSet);
                
                String notNull = arr[i][7];
                notNullList.add(notNull);
                
                String optionId = arr[i][6];
                optionList.add(optionId);
                
                tabIdList.add(arr[i][9]);
            }
        }
		
		JSONObject retj = new JSONObject();
		
		try{
			Param param=new Param();
			// The connection is stored under "plat" and read back for the widget lookup below.
			param.put("plat", con);
			
            SearchEditorBuilder sep=new SearchEditorBuilder();
            
            JSONArray editors=new JSONArray();
            
            for(int i=0;i<idList.size();i++){
            	
            	// The metadata key is table id, delimiter, column id; a field with no metadata
            	// gets no editor.
            	MetaColumn mc=MetaFactory.getColumn(tabIdList.get(i)+MetaFactory.idDelimiter+idList.get(i));
            	
            	if(mc !=null){
            	
                    // The builder is reused across fields, so each field starts from a fresh JSON
                    // object and fields do not share settings.
                    sep.setJSON(new JSONObject());
                    
                    String paramType = paramTypeList.get(i);
                    if(paramType.equals("")){
                    	
                    	paramType="0";
                    }
                    // A type that is non-numeric or above 100 names a widget. For example, 101
                    // looks up widget "101" and uses it if found, while 3, or a type with no
                    // widget, goes through the plain deal path.
                    if(!Strings.isNumeric(paramType) || (Strings.isNumeric(paramType) && (Integer.parseInt(paramType)>100))){
                    	
                    	Widget wid = WidgetFactory.getWidget((Connection)param.getObject("plat"),paramType );
                    	if(wid != null){
                    		
                            sep.dealWidget(param, mc, wid);
                    	}else{
                    		
                    		sep.deal(param, mc);
                    	}
                    }else{
                    	
                    	sep.deal(param, mc);
                    }
                    
                    JSONObject js=sep.getJSON();
                    
                    if(js!=null){
                    	
                        js.put("xtitleList", titleList.get(i));
                        
                        // Only the exact value "y" makes the field required.
                        if(notNullList.get(i).equals("y")){
                        	
                        	js.put("allowBlank", false);
                        	js.put("blankText", titleList.get(i)+"必须填写");
                        }
                        
                        if(!defaultValueList.get(i).equals("")){
                        	
                        	// The stored default text is passed through DefaultValue with the
                        	// request before it is used as the value.
                        	String tempValue = DefaultValue.getInstance().replace(lanbeza,defaultValueList.get(i));
                        	
                        	js.put("value", tempValue);
                        }
                        
                        // Editors that set no width of their own get 120.
                        if(!js.has("width")){
                        	js.put("width", 120);
                        }
                        // Each field adds three entries in order: its title with a trailing dot,
                        // its editor, and a single space, so two fields give six entries.
                        editors.put(titleList.get(i)+".");
                        editors.put(js);
                        editors.put(" ");
                    }
            	
            	}
            }
            
            if(editors.length()>0){
            	
                retj.put("editors",editors);
                retj.put("libs", sep.getLibString());
            }
			
			return retj;
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		return retj;
	}
	
	/**
	 * Renders root through the compiled template, strips the highlighted span wrappers and removes
	 * line breaks. The fixed fallback text is returned instead if anything throws. That includes a
	 * call before init, while temp is null, and a FreeMarker error on a placeholder whose key root
	 * lacks.
	 */
	public String getContent(){
		
		String replacedContent = "没有数据，请选择导航生成报告";
		
		try{
			StringWriter out = new StringWriter();
			
	        temp.process(root,out);
	        
	        replacedContent = out.toString();
	        
	        replacedContent=replaceSpan(replacedContent);
	        
	        // CRLF pairs are removed first, then lone newlines; a lone carriage return is kept.
	        replacedContent=replacedContent.replaceAll("\r\n","");
	        
	        replacedContent=replacedContent.replaceAll("\n","");
	        	        
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		return replacedContent;
	}
	
	public boolean getHaveReport(){
		
		return haveReport;
	}
	
	public String getFinalCondition(){
		
		return finalCondition;
	}
	
	/**
	 * Returns a fixed style block of spreadsheet-oriented mso- rules, with 12pt text for cells and
	 * 9pt for ruby annotations; it reads no state.
	 */
	public String getHeadStyle(){
		
		StringBuffer styleBuffer = new StringBuffer();
		
		styleBuffer.append("<style>\n");
		styleBuffer.append("<!--table\n");
		styleBuffer.append("<meta name=ProgId content=Excel.Sheet>\n");
		styleBuffer.append("{mso-displayed-decimal-separator:'\\.';\n");
		styleBuffer.append("mso-displayed-thousand-separator:'\\,';}\n");
		styleBuffer.append("@page\n");
		styleBuffer.append("{margin:1.0in .75in 1.0in .75in;\n");
		styleBuffer.append("mso-header-margin:.5in;\n");
		styleBuffer.append("mso-footer-margin:.5in;}\n");
		styleBuffer.append("tr\n");
		styleBuffer.append("{mso-height-source:auto;\n");
		styleBuffer.append("mso-ruby-visibility:none;}\n");
		styleBuffer.append("col\n");
		styleBuffer.append("{mso-width-source:auto;\n");
		styleBuffer.append("mso-ruby-visibility:none;}\n");
		styleBuffer.append("br\n");
		styleBuffer.append("{mso-data-placement:same-cell;}\n");
		styleBuffer.append(".style0\n");
		styleBuffer.append("{mso-number-format:General;\n");
		styleBuffer.append("text-align:general;\n");
		styleBuffer.append("vertical-align:middle;\n");
		styleBuffer.append("white-space:nowrap;\n");
		styleBuffer.append("mso-rotate:0;\n");
		styleBuffer.append("mso-background-source:auto;\n");
		styleBuffer.append("mso-pattern:auto;\n");
		styleBuffer.append("color:windowtext;\n");
		styleBuffer.append("font-size:12.0pt;\n");
		styleBuffer.append("font-weight:400;\n");
		styleBuffer.append("font-style:normal;\n");
		styleBuffer.append("text-decoration:none;\n");
		styleBuffer.append("font-family:宋体;\n");
		styleBuffer.append("mso-generic-font-family:auto;\n");
		styleBuffer.append("mso-font-charset:134;\n");
		styleBuffer.append("border:none;\n");
		styleBuffer.append("mso-protection:locked visible;\n");
		styleBuffer.append("mso-style-name:常规;\n");
		styleBuffer.append("mso-style-id:0;}\n");
		styleBuffer.append("td\n");
		styleBuffer.append("{mso-style-parent:style0;\n");
		styleBuffer.append("padding-top:1px;\n");
		styleBuffer.append("padding-right:1px;\n");
		styleBuffer.append("padding-left:1px;\n");
		styleBuffer.append("mso-ignore:padding;\n");
		styleBuffer.append("color:windowtext;\n");
		styleBuffer.append("font-size:12.0pt;\n");
		styleBuffer.append("font-weight:400;\n");
		styleBuffer.append("font-style:normal;\n");
		styleBuffer.append("text-decoration:none;\n");
		styleBuffer.append("font-family:宋体;\n");
		styleBuffer.append("mso-generic-font-family:auto;\n");
		styleBuffer.append("mso-font-charset:134;\n");
		styleBuffer.append("mso-number-format:General;\n");
		styleBuffer.append("text-align:general;\n");
		styleBuffer.append("vertical-align:middle;\n");
		styleBuffer.append("border:none;\n");
		styleBuffer.append("mso-background-source:auto;\n");
		styleBuffer.append("mso-pattern:auto;\n");
		styleBuffer.append("mso-protection:locked visible;\n");
		styleBuffer.append("white-space:nowrap;\n");
		styleBuffer.append("mso-rotate:0;}\n");
		styleBuffer.append("ruby\n");
		styleBuffer.append("{ruby-align:left;}\n");
		styleBuffer.append("rt\n");
		styleBuffer.append("{color:windowtext;\n");
		styleBuffer.append("font-size:9.0pt;\n");
		styleBuffer.append("font-weight:400;\n");
		styleBuffer.append("font-style:normal;\n");
		styleBuffer.append("text-decoration:none;\n");
		styleBuffer.append("font-family:宋体;\n");
		styleBuffer.append("mso-generic-font-family:auto;\n");
		styleBuffer.append("mso-font-charset:134;\n");
		styleBuffer.append("mso-char-type:none;\n");
		styleBuffer.append("display:none;}\n");
		styleBuffer.append("</style>\n");
		
		return styleBuffer.toString();
		
	}
	/**
	 * Collects the query id behind each placeholder kind: a Chart gives its chart's queryId, a
	 * Report its report's query id, a Query the text before the dot, and a DynamicImage the text
	 * before the next underscore. For "${Query_5.name}${Chart_8_width_300}" with chart 8 built on
	 * query 5, both give "5", and distinct leaves one entry.
	 */
	public String[] getAllQueryArray(Connection con,String content){
		
        String[] temp = null;
		
		temp = Search.splitKey(content,"${","}");
		
		ArrayList QueryList = new ArrayList();
		
		for(int i = 0; i < temp.length; i++){
			
			// Placeholder text without an underscore is skipped here.
			if((i % 2 != 0) && temp[i].indexOf("_") != -1){
				
				String reportObject = temp[i].substring(0,temp[i].indexOf("_"));
				String reportIdString = temp[i].substring(temp[i].indexOf("_") + 1, temp[i].length());
				
				if(reportObject.equals("Chart")){ 
					
					// The chart id ends at the next underscore, so "8_width_300" gives "8"; a
					// Chart tag therefore needs an option after its id.
					reportIdString = reportIdString.substring(0, reportIdString.indexOf("_"));
					ChartFactory CET = ChartFactory.getInstance();  
					Chart CE = CET.getChart(con,reportIdString,"chartfx");
					String id = CE.get("queryId");
					
					QueryList.add(id);
					
				}else if(reportObject.equals("Report")){
					
					ReportFactory tf = ReportFactory.getInstance();
					
					// The whole tag is the report id, so Report placeholders carry no options.
					Report rpt =  tf.getReport(con, reportIdString); 
					
					String id = rpt.getQueryId()+"";
					
					QueryList.add(id);
					
				}else if(reportObject.equals("Query")){
					
					// "5.name" gives "5"; a Query tag must contain a dot.
					String id = reportIdString.substring(0,reportIdString.indexOf("."));
					
					QueryList.add(id);
					
				}
				else if(reportObject.equals("DynamicImage")){
					reportIdString = reportIdString.substring(0, reportIdString.indexOf("_"));
					
					QueryList.add(reportIdString);
				}
			}
		}
		
		String queryArray[] = new String[QueryList.size()];
		
		QueryList.toArray(queryArray);
		
		queryArray = Arr.distinct(queryArray);
		
		return queryArray;
	}
	
	/**
	 * Performs the same scan as getAllQueryArray but keeps only Query placeholders, so no chart or
	 * report is loaded; init uses it to decide which results go into root.
	 */
	public String[] getQueryArray(Connection con,String content){
		
        String[] temp = null;
		
		temp = Search.splitKey(content,"${","}");
		
		ArrayList QueryList = new ArrayList();
		
		for(int i = 0; i < temp.length; i++){
			
			if((i % 2 != 0) && temp[i].indexOf("_") != -1){
				
				String reportObject = temp[i].substring(0,temp[i].indexOf("_"));
				String reportIdString = temp[i].substring(temp[i].indexOf("_") + 1, temp[i].length());
				
				if(reportObject.equals("Query")){
					
					String id = reportIdString.substring(0,reportIdString.indexOf("."));
					
					QueryList.add(id);
					
				}
			}
		}
		
		String queryArray[] = new String[QueryList.size()];
		
		QueryList.toArray(queryArray);
		
		queryArray = Arr.distinct(queryArray);
		
		return queryArray;
	}
	
	/**
	 * Splits on the opening and closing tags of the non-editable yellow-highlight span and appends
	 * every returned piece. The tags vanish while the text they wrapped stays. The opening tag
	 * must match character for character, including quotes and case.
	 */
	public String replaceSpan(String content){
		
		StringBuffer newContent = new StringBuffer();
		String[] temp = null;
		
		temp = Search.splitKey(content,"<span contenteditable='false' style='COLOR: #000000; BACKGROUND-COLOR: #ffff00'>","</span>");
		
		for(int i = 0; i < temp.length; i++){
			
			newContent.append(temp[i]);
		}
				
		return newContent.toString();
	}
	
	/**
	 * Returns true at the first Report placeholder and false when there is none.
	 */
	public boolean getReportFlag(String content){
		
		boolean haveReport = false;
		
		String[] temp = null;
		
		temp = Search.splitKey(content,"${","}");
		
		for(int i = 0; i < temp.length; i++){
			
			if(i % 2 != 0){
				
				String reportObject = temp[i].substring(0,temp[i].indexOf("_"));
				String reportIdString = temp[i].substring(temp[i].indexOf("_") + 1, temp[i].length());
				
				if(reportObject.equals("Report")){
					
					haveReport = true;
					
					return haveReport;
				}
			}
		}
		
		return haveReport;
	}
	
	/**
	 * Runs one query and stores its result in root under "Query_" plus its id, adding nothing when
	 * the query returns no rows. With no dataId in the request, the query's full search conditions
	 * are used. Otherwise the "query" request value is parsed as JSON ("{}" when empty) and
	 * applied on top of the query's import conditions.
	 */
	public Map getQueryHash(Lanbeza lanbeza,Connection con,String queryId,Map root){
		
		Connection conTemp = null;
		
		String data_id = lanbeza.getStr("dataId");
		
		Map p = Factory.newHashMap();
		
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		
		QueryExtend QE = queryEF.getQueryExtend(con,queryId);
		
		Query query = QE.getQuery();
		
		String conString = QE.getConnectString();
		
		if(conString.length() != 0){
			
			conTemp = lanbeza.getConnection(conString);
		}else{
			conTemp = con;
		}
		
		if(data_id.equals("")){
			
			p = QueryExtend.getAllQuerySearchCondition(lanbeza,con,query,p);
			
		}else{
			
			try{
				
				String retQuery = lanbeza.getStr("query");
				
				if(retQuery.equals("")){
					retQuery = "{}";
				}
				
				JSONObject searchJson = new JSONObject(retQuery);
				
				p = QE.getQueryImportCondition(lanbeza,con,queryId);
				
				p = QueryExtend.getQuerySearchCondition(lanbeza,con,query,p,searchJson);
				
			}catch(Exception e){
				
			}
			
		}
		
		// Cell names become the map keys, so ${Query_5.name} reads the cell named "name".
		String[] title = query.getCells();
		
		String[][] data = QE.getData(lanbeza,con,title,p);
		
		Map columMap = new HashMap(); 
			
		if (data.length > 0) {
				
			// Several rows are stored as one array per column; a single row is stored as plain
			// values. For 2 rows and 3 columns, columns is 3 by 2, and title[k] maps to the k-th
			// column's 2 values. The template must therefore treat a field as a sequence or a
			// scalar depending on the row count.
			if (data.length > 1) {
				
				// transpose rows into columns
				String[][] columns = new String[data[0].length][data.length];
				
				for (int j = 0; j < data.length; j++) {
					
					for (int k = 0; k < data[0].length; k++) {
						
						columns[k][j] = data[j][k] ;
					}
				}
				
				// title[j] reads columns[j], so the query must not have more cells than its data
				// has columns.
				for (int j = 0; j < title.length; j++){
					
					columMap.put(title[j],columns[j]);
				}
				
			} else{
				
				for (int j = 0; j < title.length; j++) {
					
					columMap.put(title[j],data[0][j]);
				}
			}
			
			root.put("Query_"+queryId,columMap);
		}

		return root;
	}
	
	/**
	 * Array form of getQueryHash: applies the same steps to each id in turn, adding one "Query_"
	 * entry per id that returns rows, all into the same root. Each pass starts a fresh condition
	 * map p, so conditions do not carry over between queries.
	 */
	public Map getQueryHash(Lanbeza lanbeza,Connection con,String[] queryArray,Map root){
		
		Connection conTemp = null;
		
		String data_id = lanbeza.getStr("dataId");
		
		for(int i = 0; i < queryArray.length; i++){
			
			Map p = Factory.newHashMap();
			
			String query_id = queryArray[i];
			
			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			
			QueryExtend QE = queryEF.getQueryExtend(con,query_id);
			
			Query query = QE.getQuery();
			
			String conString = QE.getConnectString();
			
			if(conString.length() != 0){
				
				conTemp = lanbeza.getConnection(conString);
			}else{
				conTemp = con;
			}
			
			if(data_id.equals("")){
				
				p = QueryExtend.getAllQuerySearchCondition(lanbeza,con,query,p);
				
			}else{
				
				try{
					
					String retQuery = lanbeza.getStr("query");
					
					if(retQuery.equals("")){
						retQuery = "{}";
					}
					
					JSONObject searchJson = new JSONObject(retQuery);
					
					p = QE.getQueryImportCondition(lanbeza,con,query_id+"");
					
					p = QueryExtend.getQuerySearchCondition(lanbeza,con,query,p,searchJson);
					
				}catch(Exception e){
					
				}
				
			}
			
			String[] title = query.getCells();
			
			String[][] data = QE.getData(lanbeza,con,title,p);
			
			Map columMap = new HashMap(); 
				
			if (data.length > 0) {
					
				// With several rows, each cell maps to its whole column as an array; with one row,
				// to the single value. For rows {"a","1"} and {"b","2"} and cells name and qty,
				// name maps to ["a","b"] and qty to ["1","2"].
				if (data.length > 1) {
					
					// transpose rows into columns
					String[][] columns = new String[data[0].length][data.length];
					
					for (int j = 0; j < data.length; j++) {
						
						for (int k = 0; k < data[0].length; k++) {
							
							columns[k][j] = data[j][k] ;
						}
					}
					
					for (int j = 0; j < title.length; j++){
						
						columMap.put(title[j],columns[j]);
					}
					
				} else{
					
					for (int j = 0; j < title.length; j++) {
						
						columMap.put(title[j],data[0][j]);
					}
				}
				
				root.put("Query_"+query_id,columMap);
			}
		}
		
		return root;
	}
	
	/**
	 * Builds the spreadsheet-style report whose id is the tag and stores its HTML in root under
	 * "Report_" plus that id. The report's own query supplies the conditions, chosen by dataId as
	 * in getQueryHash but without the JSON search input. An empty id throws KingleException before
	 * anything is read, and a failure while parsing or rendering leaves the key out.
	 */
	public Map getReportMap(Lanbeza lanbeza,Connection con,String tag,Map root){

		Connection conTemp = null;
		
		String report_id=tag;
		
		String data_id = lanbeza.getStr("dataId");
		
		String query_id="0";
		
		Map p = new HashMap();
		
	    if(report_id.equals("")){
	    	
	    	throw new KingleException("无查询结果","请输入report_id");
	    }
	    
	    ReportFactory tf = ReportFactory.getInstance();
		
		Report rpt =  tf.getReport(con, report_id); 
		
		query_id = rpt.getQueryId();
		
		String reportContent = rpt.getContent();
		
		p = Factory.newHashMap();
		
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		
		QueryExtend QE = queryEF.getQueryExtend(con,query_id);
		
		Query query = QE.getQuery();
		
		String conString = QE.getConnectString();
		
		if(conString.length() != 0){
			
			conTemp = lanbeza.getConnection(conString);
		}else{
			conTemp = con;
		}
		
		if(data_id.equals("")){
			
			p = QueryExtend.getAllQuerySearchCondition(lanbeza,con,query,p);
			
		}else{
			
			p = QE.getQueryImportCondition(lanbeza,con,query_id+"");
			
			p = QueryExtend.getQuerySearchCondition(lanbeza,con,query,p);
		}
		
		String[] title = query.getCells();
		
		// The condition map p goes through parseSql with the query's cells before ParseExcel
		// receives it.
		QE.parseSql(lanbeza,con,title,p);
			
		try{
			
			// The report content is parsed as an XML document; its root element, the query's own
			// connection (or con when the query names none) and the conditions drive the rendered
			// layout.
			ParseExcel xls = new ParseExcel((new Document(reportContent)).getRoot(),conTemp,p);
			
			root.put("Report_"+report_id,show(lanbeza,xls));
		}catch(Exception e){
			
		}

		return root;
	}
	
	/**
	 * Turns a Chart tag into an img element that points at the chart servlet and stores it under
	 * "Chart_" plus the tag. The tag is the chart id followed by key_value pairs, and every key
	 * must be followed by its value.
	 */
	public Map getChartMap(Lanbeza lanbeza,Connection con,String tag,Map root){
		
		String height = "";
		String width = "";
		String align = "";
		String urlString = "renderType=chartfx";
		
		String[] paramsString = tag.split("_");
		
		// Trace for "12_width_300_height_200_align_center": index 0 adds chartId=12 and steps to
		// "width", which sets width='300' and jumps to "300". The loop step then reaches "height"
		// and later "align". The URL ends as renderType=chartfx&chartId=12&width=300&height=200,
		// since align only becomes a tag attribute.
		for (int i = 0; i < paramsString.length; i++) {
			
			if (i == 0) {
				
				urlString += "&chartId=" + encodeUrl(paramsString[i]);
				i++;
			}
			if (paramsString[i].equals("width")) {
				
				width = "width='" + paramsString[i + 1] + "'";
				urlString += "&width=" + encodeUrl(paramsString[i + 1]);
				i++;
			}

			if (paramsString[i].equals("height")) {
				
				height = "height='" + paramsString[i + 1] + "'";
				urlString += "&height=" + encodeUrl(paramsString[i + 1]);
				i++;	
			}
			if (paramsString[i].equals("align")) {
				
				align = "align='" + paramsString[i + 1] + "'";
				i++;	
			}
		}
		
		String data_id = lanbeza.getStr("dataId");
		
		// Without dataId, the raw "param" value is forwarded along with one searchfieldN value per
		// "::"-separated part: "a::b" sends searchfield0 and searchfield1, and even an empty param
		// sends searchfield0. With dataId, the four export values are forwarded instead.
		if(data_id.equals("")){
			
			String flename = "searchfield";

		    String[] paramArr = null;

			String paramImport = lanbeza.getStr("param").trim();

		    paramArr = paramImport.split("::");

		    urlString = urlString + "&param=" + encodeUrl(paramImport);

			for (int i = 0; i < paramArr.length; i++) {
			
				String tempStr = lanbeza.getStr(flename + i);
				
				urlString = urlString + "&" + flename + i + "=" + encodeUrl(tempStr);
			}
		}else{
			
			String export_item = lanbeza.getStr("exportItem");
			
			String export_tab = lanbeza.getStr("exportTab");
			
			String export_data = lanbeza.getStr("exportData");
			
			urlString = urlString + "&dataId=" + encodeUrl(data_id);
			
			urlString = urlString + "&exportItem=" + encodeUrl(export_item);
			
			urlString = urlString + "&exportTab=" + encodeUrl(export_tab);
			
			urlString = urlString + "&exportData=" + encodeUrl(export_data);
		}
		
		// Only width, height and align are written into the tag; any that were not given stay
		// empty and leave extra spaces.
		root.put("Chart_"+tag," <img " + width + " " + height + " " + align + " src='/bin/exe/chart.jcp?"+ urlString + "'>");
		
		return root;
	}
	
	/**
	 * Follows the same scheme as getChartMap but for the image servlet: the query id comes first,
	 * and dataColumn, fileName, fileType and fileSize are forwarded as URL parameters. Width,
	 * height and align only become tag attributes.
	 */
	public Map getDynamicImageMap(Lanbeza lanbeza,Connection con,String tag,Map root){
		
		String height = "";
		String width = "";
		String align = "";
		String urlString = "";
		
		String[] paramsString = tag.split("_");
		
		// For "7_dataColumn_photo_fileName_x" the URL part becomes
		// queryId=7&dataColumn=photo&fileName=x. The size and align keys are tested before the
		// index-0 check, so the id must come first.
		for (int i = 0; i < paramsString.length; i++) {
			
			if (paramsString[i].equals("width")) {
				
				width = "width='" + paramsString[i + 1] + "'";
				i++;
			}

			if (paramsString[i].equals("height")) {
				
				height = "height='" + paramsString[i + 1] + "'";
				i++;	
			}
			if (paramsString[i].equals("align")) {
				
				align = "align='" + paramsString[i + 1] + "'";
				i++;	
			}
			
			if (i == 0) {
				
				urlString += "queryId=" + encodeUrl(paramsString[i]);
				i++;
			}
			if (paramsString[i].equals("dataColumn")) {
				
				urlString += "&dataColumn=" + encodeUrl(paramsString[i + 1]);
				i++;
			}
			if (paramsString[i].equals("fileName")) {
				
				urlString += "&fileName=" + encodeUrl(paramsString[i + 1]);
				i++;
			}
			if (paramsString[i].equals("fileType")) {
				
				urlString += "&fileType=" + encodeUrl(paramsString[i + 1]);
				i++;
			}
			if (paramsString[i].equals("fileSize")) {
				
				urlString += "&fileSize=" + encodeUrl(paramsString[i + 1]);
				i++;
			}
		}
		
		// Request values are forwarded exactly as in getChartMap, keyed on whether dataId is
		// empty.
		String data_id = lanbeza.getStr("dataId");
		
		if(data_id.equals("")){
			
			String flename = "searchfield";

		    String[] paramArr = null;

			String paramImport = lanbeza.getStr("param").trim();

		    paramArr = paramImport.split("::");

		    urlString = urlString + "&param=" + encodeUrl(paramImport);

			for (int i = 0; i < paramArr.length; i++) {
			
				String tempStr = lanbeza.getStr(flename + i);
				
				urlString = urlString + "&" + flename + i + "=" + encodeUrl(tempStr);
			}
		}else{
			
			String export_item = lanbeza.getStr("exportItem");
			
			String export_tab = lanbeza.getStr("exportTab");
			
			String export_data = lanbeza.getStr("exportData");
			
			urlString = urlString + "&dataId=" + encodeUrl(data_id);
			
			urlString = urlString + "&exportItem=" + encodeUrl(export_item);
			
			urlString = urlString + "&exportTab=" + encodeUrl(export_tab);
			
			urlString = urlString + "&exportData=" + encodeUrl(export_data);
		}
		
		root.put("DynamicImage_"+tag," <img " + width + " " + height + " " + align + " src='/bin/exe/imageshow.jcp?"+ urlString + "' >");
		
		return root;
	}
	
	/**
	 * Wraps the report's style rules in a style element and appends its inner table markup;
	 * lanbeza is not read.
	 */
	public String show(Lanbeza lanbeza,ParseExcel xls){
		
		StringBuffer xmlString = new StringBuffer();
		
		xmlString.append("<style>" + xls.toStyle() + "</style>");
		
		xmlString.append(xls.toInnerTable());
		
		return xmlString.toString();
	}
	
	/**
	 * Encodes as an application/x-www-form-urlencoded UTF-8 value, so "a b&c" becomes "a+b%26c";
	 * on any exception it prints the trace and returns an empty string.
	 */
	public String encodeUrl(String url) {
		
		String urlString = "";
		try {
			urlString = URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlString;
	}
	
}
