/*
 * Shared base for report objects: it resolves which report and program an object node refers to,
 * fills a JasperReports print from the report's query results, and serves it as a page list, a
 * search model, or a PDF, XLS or XHTML export. For program nodes, initialize must run before the
 * other calls, because it is the only place that sets reportId, the render settings and the
 * compiled template in xReport, which createReportPrint and printReport read. getData fills a
 * print and caches it in ReportStore under "userId-objectId". printReport reuses that cached print
 * when one exists, so paging through XHTML output does not re-run the query. Errors during filling
 * or export are written to the HTTP response as an HTML page.
 */
package com.drariria.ui.core.report;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.bi.QuerySearch;
import com.drariria.bi.Report;
import com.drariria.bi.ReportDataModel;
import com.drariria.bi.ReportFactory;
import com.drariria.bi.chart.ChartFactory;
import com.drariria.bi.chart.DynamicMonitor;
import com.drariria.database.DataType;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import com.drariria.util.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.tallelio.query.Query;
import com.evdedex.core.KingleSystem;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXhtmlExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.j2ee.servlets.BaseHttpServlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Base class for real report implements,common report methods are implemented here, reports type just
 * need inherent and implement itself interface methods.
 */
public abstract class AbstractReport implements IReport,HelpTemplateGeneration{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Report id.
	 */
	protected String reportId;
	
	/**
	 * Program id when the node is a program, otherwise "-1". createReportPrint tests this value to
	 * choose between all search conditions and the program's import conditions.
	 */
	protected String objectId;
	
	
	/**
	 * Report render type, read from the program's report_type property.
	 */
	protected String renderType =null;
	
	/**
	 * Whether the report is paginated.
	 */
	protected boolean pagenation = false;
	
	/**
	 * program?used report or used in others products,detect it.
	 */
	protected boolean isProgram = false;
		
	
	/**
	 * Report definition set by initialize and loaded again on each getModel call.
	 */
	protected Report report;
	/**
	 * Report object loaded from the compiled .jasper file.
	 */
	protected JasperReport xReport;
	
	
	/**
	 * Platform path separator, used to build paths under the temp_path directory.
	 */
	public static final String separator = File.separator;
	
	@Override
	public String getObjectId(){
		return objectId;
	}
	
	@Override
	public String getLocalLink(){
		return null;
	}
	
	/**
	 * For a program node the report id is not known yet, and initialize fills it in from the
	 * program. For any other node, the node id is the report id itself.
	 */
	protected AbstractReport(ObjectNode obj) {
		// type 7: the object is a program
		if(obj.getType()==ObjectType.PROGRAM){
			objectId = obj.getId();
			isProgram = true;
		}else{
			objectId = "-1";
			reportId = obj.getId();
			isProgram = false;
		}
        this.jasperCache = new HashMap<>();
	}
	
	/**
	 * Does nothing; ReportActor routes delete requests here.
	 */
	@Override
	public void deleteModel(Param param) throws Err {
	
	}
	
	/**
	 * Does nothing; ReportActor routes put requests here.
	 */
	@Override
	public void updateModel(Param param) throws Err {
	
	}	
	
	/**
	 * Asks the chart factory for a dynamic monitor keyed by reportId and renderType, and wraps its
	 * latest data. When no monitor exists, the result is an empty JSONPart.
	 */
	public JSONPart getDynamicData(Param param) throws Err {
		JSONPart jp = new JSONPart();
		Connection conPlat = param.getConnection("plat");
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		DynamicMonitor dm = ChartFactory.getInstance().getDynamicMonitor(reportId, renderType);
		if(dm!=null ){
			jp = new JSONPart(dm.getLatestData(lanbeza,conPlat));
		}
		return jp;
	}
	
	/**
	 * Loads the report and its extended query, and turns the request's JSON search string into SQL
	 * conditions. It runs the query on the server the query names, converts each text cell by its
	 * column's database type, and fills xReport through a table-model data source. On any
	 * exception, the error page is written to the response and null is returned. xReport must
	 * already be loaded by initialize.
	 */
	private JasperPrint createReportPrint(Param param){
		JasperPrint jasperPrint = null;
		Connection conPlat = param.getConnection("plat");
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		Map p = Factory.newHashMap();
		ReportFactory tf = ReportFactory.getInstance();
		Report rpt = tf.getReport(conPlat, reportId);
		String query_id = rpt.getQueryId();
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QueryExtend QE = queryEF.getQueryExtend(conPlat, query_id);
		Query query = QE.getQuery();
		String server = QE.getServer(conPlat, ""+query_id);
		// Opened from lanbeza for the query's own server and closed in the finally block, so every
		// path through the method releases it.
		Connection conTemp = lanbeza.getConnection(server);
		String retQuery = param.getStr("query");
		// An empty query parameter means no search; it becomes "{}" so the JSON parse below
		// succeeds.
		if(retQuery.equals("")){
			retQuery = "{}";
		}
		String tempDir = (String)KingleSystem.getProperty("temp_path");
	    HttpServletResponse response = lanbeza.getResponse();
		try {
			JSONObject searchJson = new JSONObject(retQuery);
			// Nodes that are not programs use every search condition of the query. Programs start
			// from the query's import conditions and add the search conditions on top of them.
			if(objectId.equals("-1")){
				p = QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);
			}else{
				p = QE.getQueryImportCondition(lanbeza, conPlat, ""+query_id);
				p = QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);
			}
			// Only template parameters that DefaultValue knows are given a value; the others are
			// left out of the map.
			JRParameter[] params = xReport.getParameters();
			HashMap paramMap = new HashMap();
			for (int i = 0; i < params.length; i++) {
				if(DefaultValue.getInstance().contains(params[i].getName())){
					paramMap.put(params[i].getName(),DefaultValue.getInstance().getValue(lanbeza,params[i].getName()));
				}
			}
			// Lifts the fill row limit by setting it to Integer.MAX_VALUE.
			paramMap.put("REPORT_MAX_COUNT",Integer.valueOf(Integer.MAX_VALUE)); 
			String dir = tempDir+separator;
			// Subreports are looked up in the same temp_path directory the compiled template was
			// loaded from. The trailing separator lets the template append a file name directly.
			paramMap.put("SUBREPORT_DIR", dir);
			String[] titles = query.getCells();
			// Rows come back as strings from the conditioned SQL, while column types come from the
			// unconditioned SQL. Both must therefore yield the same columns in the same order,
			// since types[j] is matched to rptData[i][j].
			String sql = query.parseSql(conPlat, titles, p);
			String[][] rptData = conTemp.get(sql, new String[0]);
			String sqlStr = query.parseNoConditionSql(conPlat, titles, p);
			int[] types = conTemp.getTypes(sqlStr);
			// Example: a row {"12","3.5",""} with types INT, FLOAT, INT becomes {12, 3.5, null}.
			// An empty string in a text column stays "". A non-numeric string in an INT or FLOAT
			// column throws, which sends the request to the error page.
			Object[][] resultData = new Object[rptData.length][types.length];
			for (int i = 0; i < rptData.length; i++) {
				for (int j = 0; j < types.length; j++) {
					DataType dataType = DataType.parseByValue(types[j]);
					if(!rptData[i][j].equals("")){
						if (dataType == DataType.INT) {
							resultData[i][j] = Integer.parseInt(rptData[i][j]);
						} else if (dataType == DataType.FLOAT) {
							resultData[i][j] = Double.parseDouble(rptData[i][j]);
						} else if (dataType == DataType.DATE) {
						} else {
							resultData[i][j] = rptData[i][j];
						}
					}else{
						if (dataType == DataType.INT) {
							resultData[i][j] = null;
						} else if (dataType == DataType.FLOAT) {
							resultData[i][j] = null;
						} else {
							resultData[i][j] = rptData[i][j];
						}
					}
				}
			}
			// JRTableModelDataSource hands this table model to the fill, and the template's fields
			// are read from its columns by name.
			ReportDataModel reportDataModel = new ReportDataModel(titles, resultData);
			jasperPrint = JasperFillManager.fillReport(xReport, paramMap,new JRTableModelDataSource(reportDataModel));
		} catch (Exception e) {
			e.printStackTrace();
			printException(lanbeza,response,e);
		} finally {
			conTemp.close();
		}
		return jasperPrint;
	}
	
	/**
	 * Exports in the format named by the type parameter: pdf and xls are sent as attachments, and
	 * anything else is sent as XHTML to lanbeza's writer. A print cached by getData is reused when
	 * present; otherwise a fresh one is built. Only a cached print is exported one page at a time.
	 */
	@Override
	public void printReport(Param param) throws Err{
		String type = param.getStr("type");
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
	    HttpServletResponse response = lanbeza.getResponse();
	    try {
	    	String name = xReport.getName();
		    String userId = param.getString("userId");
		    ReportStore RS = ReportStore.getInstance();
		    // Same key format that getData stores under, so a print cached there is found here.
		    String key = userId+"-"+objectId;
			JasperPrint jasperPrint = RS.getReportPrint(key);
			boolean paged = false;
			if(jasperPrint==null){
				jasperPrint = this.createReportPrint(param);
			}else{
				// A cached print comes from getData, which already told the client the page count.
				// The start parameter can therefore be treated as a page index.
				paged = true;
			}
			
			if(type.equals("pdf")){
				response.setContentType("application/pdf");
				try {
					// Re-encodes the report name's platform-default bytes as ISO-8859-1 for the
					// Content-Disposition header. If this fails, the original name is kept.
					name = new String(name.getBytes(), "iso-8859-1");
				} catch (Exception e) {}
				response.setHeader("Content-Disposition", "attachment;filename="+ name + ".pdf");
				JRPdfExporter exporter = new JRPdfExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
				OutputStream ouputStream = response.getOutputStream();
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, ouputStream);
				try {
					exporter.exportReport();
				} catch (JRException e) {
					printException(lanbeza, response, e);
				}finally {
					// Closes the response stream whether or not the export succeeded.
					if (ouputStream != null) {
						try {
							ouputStream.close();
						} catch (IOException ex) {
						}
					}
				}
			}else if(type.equals("xls")){
				response.setContentType("application/xls");
				try {
					name = new String(name.getBytes(), "iso-8859-1");
				} catch (Exception e) {}
				response.setHeader("Content-Disposition", "attachment;filename="+ name + ".xls");
				JRXlsExporter exporter = new JRXlsExporter();
				OutputStream ouputStream = response.getOutputStream();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, ouputStream);
				// False keeps every page on one worksheet instead of one sheet per page.
				exporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
				try {
					exporter.exportReport();
				}catch (JRException e) {
					printException(lanbeza, response, e);
				}finally {
					if (ouputStream != null) {
						try {
							ouputStream.close();
						} catch (IOException ex) {
						}
					}
				}
			}else{
				// Page index defaults to 0 when start is absent.
				int pageIndex = param.getInt("start",0);
				JRXhtmlExporter exporter = new JRXhtmlExporter();
				exporter.setParameter(JRHtmlExporterParameter.SIZE_UNIT,"pt");
				exporter.setParameter(JRHtmlExporterParameter.FRAMES_AS_NESTED_TABLES, false);
				// PAGE_INDEX is set only for a cached print that has at least one page. Otherwise
				// the exporter renders the whole print.
				if(paged==true&&jasperPrint.getPages().size()!=0){
					exporter.setParameter(JRExporterParameter.PAGE_INDEX,pageIndex);
				}
				// Stores the print in the session under the attribute that JasperReports servlets
				// such as the image servlet read, so resources referenced by the HTML can be
				// served.
				lanbeza.getRequest().getSession().setAttribute(BaseHttpServlet.DEFAULT_JASPER_PRINT_SESSION_ATTRIBUTE, jasperPrint);
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, lanbeza.getWriter());
				exporter.exportReport();
			}
	     }catch (Exception e) {
			// Covers failures outside the inner export blocks, such as XHTML export or response
			// errors, by writing the HTML error page.
			printException(lanbeza,response,e);
		}
	}
	
	
	@Override
   	public JSONPart getData(Param param) throws Err {
		JSONPart jp = new JSONPart();
		try {
			String userId = param.getString("userId");
			JasperPrint JP = createReportPrint(param);
			ReportStore RS = ReportStore.getInstance();
			String key = userId+"-"+objectId;
			RS.remove(key);
			RS.putReportPrint(key,JP);
			int pageSize = JP.getPages().size();
			jp.join("totalCount", pageSize);
			JSONArray JSONArray = new JSONArray();
			for(int i=0;i<pageSize;i++){
				JSONObject itemJSON = new JSONObject();
				itemJSON.put("id",i);
				JSONArray.put(itemJSON);
			}
			jp.join("dataItem",JSONArray);
			return jp;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jp;
	}		
	
	/**
	 * Get the report model.
	 */
	@Override
	public JSONPart getModel(Param param) throws Err {
		// Builds the client model: the query id, renderType and pagenation, the search editor, the
		// search facet when it is non-empty, the program's buttons, and any JavaScript form events
		// defined for objectId.
		JSONPart jp = new JSONPart();
		try{
			Connection conPlat = param.getConnection("plat");
			Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
			String userId = param.getString("userId");
			ReportFactory tf = ReportFactory.getInstance();
			// Fetches the report again on every call and stores it in the report field.
			report = tf.getReport(conPlat, ""+reportId);
			String queryId = report.getQueryId();
			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);
			
			QuerySearch qs = null;
			jp.join("query_id",queryId);
			jp.join("renderType", renderType);
			jp.join("pagenation", pagenation);		
			// Non-program nodes always get the full search. Programs get the full search only when
			// no dataId is given, and the query's regular search otherwise.
			if(!isProgram){
				qs = QE.getFullQuerySearch(conPlat);
			}else{
				String dataId = param.getStr("dataId");
				if (dataId.equals("")) {		
					qs = QE.getFullQuerySearch(conPlat);
				} else {
					qs = QE.getQuerySearch(conPlat);
				}
			}
			
			JSONObject searchEditor = qs.getSearchEditor(lanbeza, conPlat);
			jp.join("searchEditor", searchEditor);
			JSONObject searchFacet = qs.getSearchFacet(lanbeza, conPlat);
			if(searchFacet.length()>0){
				jp.join("searchFacet", searchFacet);
			}
			
			// Buttons are looked up only for programs and are added only when the lookup returns a
			// value.
			if(isProgram){
				JSONValue jval = ButtonFactory.getJson(conPlat, objectId, userId);
				if (jval != null) {
					jp.join("buttonArray", jval);
				}	
			}
		
			//Append model events.
			if (JSExtend.getInstance().hasDefined(objectId)) {
				// Unlike appendModelEvents, this parses every event row of the object, not only
				// rows whose field_name is "0".
				Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",new String[] { objectId });
				JSONObject formEvent = new JSONObject();
				for (int i = 0; i < enventBody.length; i++) {
					CtrlEvent.parseEventBody(enventBody[i],CtrlEvent.isUserDefine("FormPanel",(String)enventBody[i][1]),CtrlEvent.getEvent("FormPanel",(String)enventBody[i][1]),formEvent);
				}
				if (formEvent.length()>0){
					jp.join("events", formEvent);
				}
			}
			return jp;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jp;
	}
		
	/**
	 * Synchronized on the instance, so concurrent calls cannot interleave their writes to
	 * reportId, renderType, pagenation and xReport. For programs, it reads the report id and the
	 * pagenation and report_type properties, then loads the compiled template
	 * <temp_path>/<reportId>.jasper; a load failure becomes an Err. Other nodes only load the
	 * report definition.
	 */
	@Override
	public synchronized void initialize(Param param) throws Err {
		ReportFactory tf = ReportFactory.getInstance();
		Connection conPlat = param.getConnection("plat");
		if (isProgram) {
			Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
			reportId = prg.getReportId();
			report = tf.getReport(conPlat, "" + reportId);
			if(prg.getProperty("pagenation")!=null){
				pagenation = prg.getProperty("pagenation").equals("true");
			}
	
			if(prg.getProperty("report_type")!=null){
				//Report Type
				renderType = prg.getProperty("report_type");
				// Render types 1 and 2 always turn pagination off, because report_type is read
				// after pagenation. For example, pagenation=true with report_type=2 ends with
				// pagenation false.
				if(renderType.equals("1")||renderType.equals("2")){
					pagenation = false;
				}
			}
			
			try {
				String tempDir = (String)KingleSystem.getProperty("temp_path");
				File reportFile = new File(tempDir+separator+reportId+".jasper");
				xReport = (JasperReport) JRLoader.loadObject(reportFile);
			} catch (JRException e) {
				throw new Err(Err.DEFINED_ERROR,"图表定义解析错误",null,e,"<ol><li>返回图表设计器重新检查定义的XML文件。</li></ol>");

			}
		}else{
			report = tf.getReport(conPlat, ""+reportId);
		}
	}
	
	/**
	 * Append model events.
	 * @param fixed target of the parsed events
	 */
	protected void appendModelEvents(Param param, Connection conPlat, JSONPart fixed) throws Err {
		// Only rows whose field_name column reads "0" are parsed. The result is joined into fixed
		// under "events" only when at least one event was produced, and a JSON error becomes an
		// Err.
		Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",new String[] { objectId+"" });
		JSONObject formEvent = new JSONObject();
		try{
			for (int i = 0; i < enventBody.length; i++) {
				if(enventBody[i][0].toString().equals("0")){
					CtrlEvent.parseEventBody(enventBody[i],CtrlEvent.isUserDefine("FormPanel",(String)enventBody[i][1]),CtrlEvent.getEvent("FormPanel",(String)enventBody[i][1]),formEvent);
				}
			}
			if (formEvent.length()>0){
				fixed.join("events", formEvent);
			}
		}catch(JSONException je){
		throw new Err(Err.DEFINED_ERROR,"自定义事件解析错误",null,je,"<ol><li>1、返回应用管理->模块设计，点击js扩展。</li><li>2、查看语法</li></ol>");
		}
	}
	
	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		// Translation goes to the program localization keyed by objectId.
		return CoreUtils.programLocalize(objectId, t, true, json);
	}
	
	@Override
	public String generateHelpTemplate(Param param) {
		// The help template has two chapters, one from the buttons and one from the list
		// definition, both built for objectId.
		HelpTemplateGenerator htg = new HelpTemplateGenerator(objectId);
		Connection conPlat = param.getConnection("plat");
		htg.addChapter("功能按钮",htg.createButtonChapter(conPlat));
		htg.addChapter("界面定义",htg.createListChapter(conPlat));
		return htg.buildTemplate();
	}
	
	@Override
	public void destroy(Param param) {
		// Removes the cached object for objectId from CustomizeFactory; prints cached in
		// ReportStore are left in place.
		CustomizeFactory.removeFromCache(objectId);
	}

	/**
	 * Writes an HTML page with a translated title, a translated message and the exception's stack
	 * trace to the response. Failures while writing are only printed to stderr.
	 */
	private void printException(Lanbeza lanbeza,HttpServletResponse response,Exception e){
		try{
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println("<html>");
			out.println("<head>");
			out.println("<title>" + lanbeza.trans("报表错误") + "</title>");
			out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"stylesheet.css\" title=\"Style\">");
			out.println("</head>");
			out.println("<body bgcolor=\"white\">");
			out.println("<span class=\"bnew\">"+ lanbeza.trans("报表没能成功执行,原因:")+ "</span>");
			out.println("<pre>");
			e.printStackTrace(out);
			out.println("</pre>");
			out.println("</body>");
			out.println("</html>");
		}catch(Exception ex){
		ex.printStackTrace();
		}
	}
	
    private final HashMap<String, JasperPrint> jasperCache;

    public HashMap<String, JasperPrint> getJasperCache() {
        return jasperCache;
    }
}
