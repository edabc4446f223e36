/*
 * Loads a report template row by id and keeps a compiled JasperReports file for it in the temp
 * directory, recompiling only when that file is absent, empty or older than the row. The
 * constructor first asks EventLoader for a class defined from bytes stored under the same id. It
 * then reads the template, takes the first query id from the raw source, and rebuilds the content
 * from the first and third pieces Search.splitKey yields around the <Table and </Table> markers.
 * Before compiling, the design gains SUBREPORT_DIR, the addParams parameters and, when a class
 * loaded, that class as its scriptlet.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.util.Files;
import com.drariria.util.Search;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import com.pritenix.engine.scriptlets.DefaultScriptletFactory;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Report implements Serializable{
	
	/**
	 * 报表对象
	 */
	String reportContent ="";
	/**
	 * Set from the raw stored source, before the <Table section is cut, so the id is read even
	 * from text the cut removes.
	 */
	String queryId ="";
	String name=null;
	/**
	 * Points at temp_path/<report_id>.jasper and is set even when nothing is compiled, so
	 * getReportFile can return a file compiled by an earlier run.
	 */
	File jasperFile ;     //编译后的Jasper文件
	
	public final static String separator = File.separator;
	
	/**
	 * Loads the row for report_id and compiles it into temp_path/<report_id>.jasper when that file
	 * is missing, empty or older than the row's entry_date. Exceptions are printed, not thrown, so
	 * a failed load leaves the fields at "" or null.
	 */
	public Report(Connection conPlat,String report_id){
		// Stays null when no class row exists for the id or loading throws; the report is then
		// compiled with no scriptlet class.
		Class clazz = null;
		try {
			// A new loader for each Report lets the same class name be defined again, since
			// defining one name twice in a single loader throws a LinkageError.
			EventLoader e = new EventLoader();
			clazz = e.loadClass(conPlat,report_id);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			//从数据库取得特定报表
   			Object[] result =conPlat.getLarge("select source,report_name,$date_str(entry_date,15) from $[plat].app_query_report where report_id=?"
   					,new String[]{report_id});
   			// Thrown only to reach the catch below, where it is printed; the caller gets a Report
   			// whose fields were never filled.
   			if(result.length==0)throw new KingleException("无查询结果","输入的 report_id 不存在,请检查重新输入");
   			reportContent= result[0].toString();
   			name=result[1].toString();
   			String[] queryArr = null;
   			// Reads from result[0], the unstripped source, not from reportContent.
   			queryArr = Search.getKeys(result[0].toString(), "<query id='", "'");
   			this.queryId = queryArr[0];
   			String tempDir = (String)KingleSystem.getProperty("temp_path");
   			// Every Report for the same id uses this one path, so a compile from any of them
   			// overwrites the file the others point at.
   			jasperFile = new File(tempDir+Report.separator+report_id+".jasper");
   			name = result[1].toString();
   			String[] rptArr = Search.splitKey(reportContent, "<Table", "</Table>");
   			// Both the compiled design and getContent see this rebuilt text, not the stored
   			// source.
   			reportContent=rptArr[0]+rptArr[2];
   			// Built before the branch and read only by whichever branch compiles; the branch that
   			// keeps the existing file never touches it.
   			ByteArrayInputStream is = new ByteArrayInputStream(reportContent.getBytes("UTF-8"));
   			// A missing or zero-length file is compiled without looking at the row's date.
   			if(!jasperFile.exists()|| jasperFile.length()==0 ){
				JasperDesign jasperDesign = JRXmlLoader.load(is);
				// Added through addParameter, so a template that declares SUBREPORT_DIR itself
				// keeps its own declaration.
				JRDesignParameter parameter = new JRDesignParameter();
				parameter.setName("SUBREPORT_DIR");
				parameter.setValueClassName("java.lang.String");
				parameter.setSystemDefined(true);
				parameter.setForPrompting(false);
				addParameter(jasperDesign,parameter);
				// The context parameters have to be on the design before compileReportToFile,
				// because the compiled file carries only what the design held at that point.
				addParams(jasperDesign);
				if(clazz != null) {
					// Registered under clazz.getName(), the same string passed to
					// setScriptletClass below; the two must stay identical.
					DefaultScriptletFactory DSF = DefaultScriptletFactory.getInstance();
					DSF.addScriplet(clazz.getName(), clazz);
					jasperDesign.setScriptletClass(clazz.getName());
				}
				JasperCompileManager.compileReportToFile(jasperDesign,jasperFile.getPath());
			}
   			else {
				SimpleDateFormat dateformat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				// The third column must come back as yyyy/MM/dd HH:mm:ss text; any other form
				// makes parse throw, and the constructor jumps to its catch with the existing file
				// left in place.
				Date entryTime = dateformat.parse(result[2].toString());
				// Example: file last written at 10:00 and row entered at 10:05 gives true and a
				// recompile; a file written at 10:10 is kept.
				boolean modified = needUpdate(entryTime,jasperFile);		//更改了
				if(modified){ 
					// Same build as the first-compile branch, so a change to one branch has to be
					// made in the other as well.
					JasperDesign jasperDesign = JRXmlLoader.load(is);
					JRDesignParameter parameter = new JRDesignParameter();
					parameter.setName("SUBREPORT_DIR");
					parameter.setValueClassName("java.lang.String");
					parameter.setSystemDefined(true);
					parameter.setForPrompting(false);
					addParameter(jasperDesign,parameter);
					addParams(jasperDesign);
					if(clazz != null) {
						DefaultScriptletFactory DSF = DefaultScriptletFactory.getInstance();
						DSF.addScriplet(clazz.getName(), clazz);
						jasperDesign.setScriptletClass(clazz.getName());
					}
					JasperCompileManager.compileReportToFile(jasperDesign,jasperFile.getPath());
				}
				else if(clazz != null) {
					// The file compiled earlier names the scriptlet class, which this loader has
					// defined anew, so the factory has to know it for the fill.
					DefaultScriptletFactory.getInstance().addScriplet(clazz.getName(), clazz);
				}
   			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Declares the fixed context parameters every compiled report accepts, all system-defined and
	 * non-prompted. currentDay, previousDay, previousMonthDay, nextDay and nextMonthDay are
	 * java.util.Date; the rest are String. Values passed at fill time must match these types.
	 * A parameter the template declares itself keeps the template's declaration.
	 */
	public void addParams(JasperDesign jasperDesign){
		try{
			// Each parameter is a new object because the design keeps the object it is given;
			// reusing one would rename parameters already added.
			JRDesignParameter param = new JRDesignParameter();
			param.setName("realName");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("currentMonth");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("currentYear");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("currentDay");
			param.setValueClassName("java.util.Date");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("previousYear");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("previousMonth");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("previousDay");
			param.setValueClassName("java.util.Date");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("previousMonthDay");
			param.setValueClassName("java.util.Date");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("nextYear");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("nextMonth");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("nextDay");
			param.setValueClassName("java.util.Date");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("nextMonthDay");
			param.setValueClassName("java.util.Date");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("ip");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("deptId");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("roleName");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("status");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("roleId");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("userId");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("parentDept");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("exportData");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
			
			param=new JRDesignParameter();
			param.setName("dataId");
			param.setValueClassName("java.lang.String");
			param.setSystemDefined(true);
			param.setForPrompting(false);
			addParameter(jasperDesign,param);
		}catch(Exception e){
			// An exception stops the list part-way: parameters already added stay on the design,
			// and the rest are missing from the compiled file.
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the parameter unless the template already declares one of that name, which
	 * addParameter would reject as a duplicate.
	 */
	private static void addParameter(JasperDesign jasperDesign,JRDesignParameter param) throws JRException{
		// The map is keyed by name, so a template parameter of the same name but another type is
		// kept as the template declared it.
		if(!jasperDesign.getParametersMap().containsKey(param.getName()))
			jasperDesign.addParameter(param);
	}
	
	public String getContent(){
		return this.reportContent;
	}
	
	public String getQueryId(){
		return this.queryId;
	}
	
	/**
	*得到报表名称
	* @return
	*/
	public String getName(){
		return this.name;
	}
	
	
	/**
	 * 得到编译后的报表文件
	 */
	public File getReportFile(){
		return this.jasperFile;
	}
	
	/**
	 * 如果报表更新了，则需要重新生成文件
	 * @param d	报表录入时间
	 * @param f	报表文件
	 * @return
	 */
	public Boolean needUpdate(Date d,File f){
		if(!f.exists()){
			return true;
		}
		// The comparison is strict, so a file whose timestamp equals the entry time counts as
		// current.
		if(f.lastModified() < d.getTime()){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Delegates to Report's own loader as parent, so the defined class can resolve the classes
	 * Report itself sees.
	 */
	private static class EventLoader extends ClassLoader{
		EventLoader(){
			super(Report.class.getClassLoader());
		}
		
		public Class loadClass(Connection conPlat,String objectId) throws ClassNotFoundException{
			Object[] r =
				conPlat.getLarge("select binary_code,CLASS_NAME from $[plat].ctrl_event where object_id=?", new String[]{
					objectId});
			Class c = null;
			if(r != null && r.length != 0) {
				// Only the first column of the first row is read, and it must be an EFile or the
				// cast throws.
				EFile ef = (EFile)r[0];
				// The stored file is renamed to C<id>.class in its own directory before its bytes
				// are read.
				File classFile = new File(ef.getFile().getParent() + File.separator + getClassName(objectId) + ".class");
				ef.rename(classFile);
				byte[] binary = Files.readByte(classFile);
				 // The name given here must match the class name inside the bytes, or defineClass
				 // throws NoClassDefFoundError.
				 c = defineClass(getClassName(objectId), binary, 0, binary.length);
			}
			return c;
		}
	}
	
	private static String getClassName(String id){
		// Example: id "ab-12-cd" becomes "Cab12cd"; the leading C keeps the name starting with a
		// letter even when the id starts with a digit.
		return (new StringBuilder("C")).append(id.replaceAll("-", "")).toString();
	}
}
