/*
 * Serves one or more JavaScript libraries as a single XML document with one CDATA class element
 * per library, taking the library names from the query string as a comma-separated list. For each
 * name it asks the JavaScriptFactory singleton for the library and passes the running libSet and
 * libHash into every call, so each lookup adds to the same collections. When js_debug is "1" it
 * recompiles a library whose .jss source is newer than its compiled file, then evicts the cached
 * copies and looks the library up again. It answers 304 only if every requested library passed the
 * If-Modified-Since check; otherwise it sends the XML with the newest library time as
 * Last-Modified.
 */
package lanbeza;

import com.drariria.KingleException;
import com.drariria.KingleServlet;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.core.KingleSystem;
import com.evdedex.js.JavaScript;
import com.evdedex.js.JavaScriptFactory;
import com.evdedex.util.FastHttpDateFormat;
import com.drariria.util.Files;
import com.drariria.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class jsvm_JavaScript extends KingleServlet {
	private static final String separator = java.io.File.separator;
	private String path;//javascript类路径
	private String jsDebug = "0";//是否开启调试模式 1是运行时编译,0是使用预编译好的文件
	private String cache;
	/**
	 * Runs before service so that path and jsDebug are set, with the current "0" passed as the
	 * second argument when js_debug is read.
	 */
	public void init(){
		path = (String)KingleSystem.getProperty("js_lib");
		jsDebug = (String)KingleSystem.getProperty("js_debug", jsDebug);
	}
	@SuppressWarnings("unchecked")
	public void service(ServletRequest request, ServletResponse response) throws IOException {
		KingleServletRequest req = (KingleServletRequest) request;
		KingleServletResponse res = (KingleServletResponse) response;
		req.getMethod();
		String param = req.getQueryString();
		File srcFile = null;//js库源文件
		File jsFile = null;//js库预编译后的文件
		// A query of "a.b,c.d" yields two names, and the loop below handles each in turn.
		String[] jsarr = param.split(",");
		Hashtable<String, StringBuffer> libHash = new Hashtable<String, StringBuffer>();//存放多个被请求的类
		HashSet<String> libSet = new HashSet<String>();//存放所有类
		long lastModified = 0;//请求js库中最后一次编译时间
		boolean notModified = true;//所有请求的js库都未更新时才回304
		try{
			for(int i=0;i<jsarr.length;i++){
				JavaScriptFactory JSF = JavaScriptFactory.getInstance();
				// The set and hash come back from the library and replace the local ones, so after
				// the loop they hold everything gathered for all requested names.
				JavaScript js = JSF.getJavaScript(jsarr[i], libSet, libHash);
				libSet = js.getLibSet();
				libHash = js.getLibs();
				jsFile = js.getJavaScriptFile();
				boolean modified = false;
				if(jsDebug.equals("1")){
					//每次访问时都判断文件是否有所更新，如果有将重新编译
					String[] arr = jsarr[i].split("\\.");
					// Maps a dotted name to its source file: with js_lib "/lib" and separator "/",
					// "ui.Grid" becomes "/lib/ui/Grid.jss".
					srcFile = new File(path+separator+Strings.arrayJoin(arr,separator)+".jss");
					modified = this.needUpdate(srcFile,jsFile);
					if (modified) {
			            //编译文件
			            js.setCharSet("UTF-8");
			            js.setPreserveAllSemiColons(true);
			            js.setDisableOptimizations(true);
			            js.setLineBreakPos(-1);
			            js.setMunge(false);
			            // Compiles with fixed options: UTF-8, all semicolons kept, no
			            // optimizations, no line breaking (-1) and no munging.
			            js.compile(srcFile);
				
				        //清缓存，重新获取js对象
				        JSF.remove(jsarr[i]);
				        libSet.remove(jsarr[i]);
				        libHash.remove(jsarr[i]);
				        
				        js = JSF.getJavaScript(jsarr[i], libSet, libHash);
				        libSet = js.getLibSet();
						libHash = js.getLibs();
						jsFile = js.getJavaScriptFile();
					}
				}
				//使用缓存
				boolean unchanged = false;
				// Outside debug mode the check always runs; in debug mode it runs only when
				// nothing was recompiled and the compiled file exists, so a recompiled library
				// leaves unchanged false and forces a full response.
				if(!jsDebug.equals("1")||(!modified&&jsFile.exists())){
					//在此验证文件的最后更新时间和客户端If-Modified-Since是否一样
					long headerValue = 0;//客户端缓存的最后修改时间
					try{
						// getDateHeader gives -1 when the header is absent; if parsing throws,
						// headerValue stays 0.
						headerValue = req.getDateHeader("If-Modified-Since");
					}
					catch(Exception e){}
					long lastModifiedTime = jsFile.lastModified();//服务器js文件的最后修改时间
					// The extra 1000 ms allows for HTTP dates holding whole seconds: a file time
					// of 5400 ms against a header of 5000 gives 5400 <= 6000, so it counts as
					// unchanged.
					unchanged = headerValue != -1&&lastModifiedTime<= headerValue + 1000;
				}
				// A single changed library turns notModified false for the whole response.
				notModified = notModified && unchanged;
				//取请求js里的最大更新时间
				if(lastModified < js.LastModified()){
					// Last-Modified is taken from js.LastModified(), not from the file time used
					// in the comparison above.
					lastModified = js.LastModified();
				}
			}
			// A 304 only when no requested library changed since the client's copy.
			if (notModified) {
				res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			res.setHeader("Last-Modified", FastHttpDateFormat.getDate(lastModified));
			res.setContentType("text/xml;charset=UTF-8");
			//开始生成xml
			Iterator it = libSet.iterator();
			StringBuffer content = new StringBuffer();
			content.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			content.append("<root>");
			while(it.hasNext()){
				String libName = (String)it.next();
				content.append("<class name=\"" + libName + "\"><![CDATA[");//类
				// If libHash has no entry for the name, appending a null StringBuffer writes the
				// text "null".
				StringBuffer contentBuffer = libHash.get(libName);
				content.append(contentBuffer);//类内容
				content.append("]]>");
				content.append("</class>");//类结束
			}
			content.append("</root>");
			InputStreamReader in = null;
			try {
				try{
					res.getWriter().write(content.toString());
				}
				catch(IOException ie){
					throw new KingleException("文件流操作错误", ie, "文件流操作错误"); 
				}
			}
			finally{
				try {
					if(in != null) in.close();
				} catch (Exception ex) {
					throw new KingleException("文件流无法关闭", ex, "文件流无法关闭"); 
				}
			}
		}
		catch(Throwable e){
			// Any Throwable from the loop, the XML build or the write is reported on the same
			// writer as an XML error document.
			PrintWriter pw = res.getWriter();
			res.setXML();
			KingleException.printErrorXML("整理文件出错", "整理类时出现错误", e, pw);
		}
	}
	private boolean needUpdate(File srcFile, File jsFile) {
		// Files.isUpdated compares the source with the compiled file, and a true result triggers
		// recompilation.
		if (Files.isUpdated(srcFile, jsFile)) {
			return true;
		}
		return false;
	}
}
