/*
 * Drives a build of a source tree into a target tree. Callers first give the roots with setFile,
 * register categories with setSuffix or setSpecial, and may queue table updates with addTable,
 * then call run. run checks the settings, mirrors the directory tree while counting directories,
 * and runs the queued SQL updates. It then walks every file and hands it to a Processor chosen by
 * name or extension. Processors are loaded by reflection the first time a category is seen and
 * cached in compiler, and all of them share one Report.
 */
package com.drariria.compile;

import com.drariria.Connection;
import com.drariria.Lanbeza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 编译引擎
 */
public class Engine{
	/** 主程序引用 */
	private Lanbeza lanbeza = null;
	/** 编译器 */
	private HashMap compiler = null;
	/** 编译报告 */
	private Report rep = null;
	/** 计数 */
	private int dirCounter = 0;
	/** 表动作 */
	private HashSet tableSet = null;
	/** 来源的地址长度 */
	private int fromUrlLen = 0;
	/** 目的地址地址 */
	private String toUrl = null;
	/** 非默认处理的附件名 */
	private Set specialSet = null;
	/** 非默认处理的附件名对应的附件类型 */
	private HashMap specialMap = null; 
	/** 是否包含非默认处理的附件 */
	private boolean hasSpecial = false;
	/** 扩展名对应 */
	private HashMap suffixMap = null; 
	/** 扩展名 */
	private HashSet[] suffixSet = null;
	/** 扩展名标题 */
	private String[] suffixTitle = null;
	/**
	 * Number of extension categories; it stays 0 when only special names are set, so every
	 * non-special file falls to "Omitted".
	 */
	private int cateLen = 0;
	/** 文件 */
	File from_file = null;
	File to_file = null;
	
	public Engine(Lanbeza jac){
		lanbeza = jac;
		compiler = new HashMap();
		tableSet = new HashSet();
		suffixMap = new HashMap();
		specialMap = new HashMap();
		rep = new Report(jac);
		dirCounter = 0;
	}
	
	/**
	 * 执行编译
	 */
	public void run(){
		try{
			rep.reportInfo("预处理中....");
			if (!initParam()){//初始化参数
				rep.reportErr("gene程序中必须设置处理项.");
				writeFinish();
				return;
			}
			makeDirs(from_file,to_file); //建立相同的目录结构;
			// The count passed to setParam is kept at least 1, even when the source is a single
			// file and makeDirs counted nothing.
			if (dirCounter < 1) dirCounter = 1;
			rep.tell(new StringBuilder("parent.setParam(").append(dirCounter).append(");").toString());
			//执行数据库更新的动作
			updateData();
			//编译主程序
			copyAllFile(from_file,to_file);
			writeFinish();
		}catch(Exception e){
			rep.reportErr("编译过程中未捕获错误",e);
			writeFinish();
		}
	}
	
	/**
	 * 添加一个修改表任务
	 * @param conName 连接名称  
	 * @param tableName 表名称  
	 * @param fields 字段列表 
	 */
	public void addTable(String conName, String tableName, String[] fields){
		if (fields==null || fields.length==0) return;
		// Layout: index 0 unused, 1 connection name, 2 table, 3 onward the fields. For example,
		// two fields give length 5. Arrays compare by identity, so repeated calls add separate
		// entries.
		String[] tableInfo = new String[fields.length+3];
		tableInfo[1] = conName;
		tableInfo[2] = tableName;
		for (int i=0; i<fields.length; i++){
			tableInfo[i+3] = fields[i];
		}
		tableSet.add(tableInfo);
	}
	
	/**
	 * 设置处理文件及目录
	 * @param sourceFile 源文件
	 * @param targetFile 目标文件
	 */
	public void setFile(File sourceFile, File targetFile){
		from_file = sourceFile;
		to_file = targetFile;
		// getTargetFile cuts this many characters off each source path and puts toUrl in their
		// place.
		fromUrlLen = from_file.getPath().length();
		toUrl = to_file.getPath();
	}
	
	/**
	 * 返回报告类
	 * @return Report
	 */
	public Report getReport(){
		return rep;
	}
	
	/**
	 * 设置扩展名HashSet
	 * @param type 处理类型
	 * @param suf 扩展名
	 */
	public void setSuffix(String type, HashSet suf){
		suffixMap.put(type, suf);
	}
	
	/**
	 * 设置非正常处理的文件名
	 * @param spe 非正常处理的文件名
	 */
	public void setSpecial(HashMap spe){
		specialMap = spe;
	}
	
	/**
	 * @return 初始化参数是否成功
	 */
	private boolean initParam(){
		hasSpecial = specialMap.size() != 0;
		boolean hasSuffix = suffixMap.size() != 0;
		// Setup fails only when neither special names nor extension categories were given.
		if (!hasSpecial && !hasSuffix) return false;
		if (hasSpecial) specialSet = specialMap.keySet();
		if (hasSuffix){
			cateLen = suffixMap.size();
			suffixSet = new HashSet[cateLen];
			suffixTitle = new String[cateLen];
			// Key and value arrays come from the same unchanged HashMap, so they iterate in
			// matching order and title i pairs with set i.
			Object[] obset = suffixMap.keySet().toArray();
			Object[] obval = suffixMap.values().toArray();
			for (int i=0; i<cateLen; i++){
				suffixTitle[i] = (String)obset[i];
				suffixSet[i] = (HashSet)obval[i];
			}
			suffixMap = null;
			return true;
		}
		return true;
	}
	
	/**
	 * 编译完成
	 */
	private void writeFinish(){
		rep.reportInfo(new StringBuilder("编译完毕 共计错误").append(rep.getErrorCounter()).append("个,警告").append(rep.getWarnCounter()).append("个").toString());
		// The finish message is sent on every exit path of run, including setup failure and
		// uncaught errors.
		rep.tell("parent.cpFinish();");
	}
	
	/**
	 * 复制目录及文件
	 * @param cfile 源文件或目录
	 * @param tfile 目标文件或目录
	 */
	private void copyAllFile(File cfile,File tfile) throws IOException{
		//判断cfile这个文件或者是文件夹是否存在
		if(!cfile.exists()){
			rep.reportErr(new StringBuilder("源文件").append(cfile.getPath()).append("不存在").toString());
			return;
		}
		//如果是一个目录的话就递归调用这个方法
		if(cfile.isDirectory()){
			// The regex doubles each backslash, so a\b is reported as a\\b.
			rep.reportInfo(cfile.getPath().replaceAll("\\\\","\\\\\\\\"));
			File[] file = cfile.listFiles();
			for(int i =0;i <file.length;i++){
				copyAllFile(file[i],getTargetFile(file[i]));
			}
		}else{//文件则开始复制
			String sfName = cfile.getPath().replaceAll("\\\\","\\\\\\\\");
			rep.setFileName(sfName);
			String suffix = cfile.getName();
			// Special entries match the whole file name. If the mapped processor returns a
			// non-empty string, that string is used as a second category on the same file pair.
			if (hasSpecial && specialSet.contains(suffix)){
				suffix = (String)specialMap.get(suffix);
				suffix = core(suffix,cfile,tfile);
				if (!suffix.equals("")) core(suffix,cfile,tfile);
				return;
			}
			int sufPos = suffix.lastIndexOf(".");
			// Only the text after the last dot counts: "x.tar.gz" gives "gz", and a name with no
			// dot gives "".
			suffix = (sufPos==-1 ? "" : suffix.substring(sufPos + 1));
			int i = 0;
			for (; i<cateLen; i++){
				if (suffixSet[i].contains(suffix)) break;
			}
			// Files whose extension is in no set go to the processor category named "Omitted".
			if(i == cateLen) suffix = "Omitted";
			else suffix = suffixTitle[i];
			core(suffix,cfile,tfile);
		}
	}
	
	/**
	 * 执行编译内核
	 * @param suffix 扩展
	 * @param source 源文件
	 * @param target 目标文件
	 * @return String
	 */
	private String core(String suffix,File source,File target){
		String retval = "";
		Processor ps = null;
		try{
			if (compiler.containsKey(suffix)){
				ps = (Processor)compiler.get(suffix);
				// A cached processor is reset before each file, so state from the previous file
				// does not carry over.
				ps.reset();
				retval = ps.compile(source,target);
				return retval; 
			}
			try{
				// Processor class name is built from the category, e.g. "Copy" loads
				// com.drariria.compile.CopyProcessor.
				ps = (Processor)Class.forName(new StringBuilder("com.drariria.compile.").append(suffix).append("Processor").toString()).newInstance();
			}catch(Exception e){
				rep.reportErr(new StringBuilder("执行器'").append(suffix).append("'未找到,gene设置错误!").toString(),e);
				return "";
			}
			// The processor is initialised and cached first; the recursive call then finds it in
			// compiler and does the actual compile.
			ps.init(lanbeza,rep);
			compiler.put(suffix,ps);
			retval = core(suffix,source,target);
			return retval; 
		}catch(Exception e){
			rep.reportErr("编译器执行中发生错误!",e);
			return retval; 
		}
	}
	
	/**
	 * Creates the whole target directory tree up front and counts every source directory, the root
	 * included.
	 */
	private void makeDirs(File cfile,File tfile) throws IOException {
		if ( cfile.isDirectory() ) {
			//如果源文件夹存在,就建立目标文件夹
			dirCounter++;
			tfile.mkdirs();
			File[] file = cfile.listFiles();
			for ( int i = 0; i < file.length; i++ ) {
				makeDirs( file[i], getTargetFile( file[i] ) );
			}
		} else {
			return;
		}
	}
	
	private void updateData(){
		if (tableSet.size() == 0) return;
		String sql = "";
		HashMap conMap = new HashMap();
		Connection con = null;
		int j = 0;
		try{
			for (Iterator it = tableSet.iterator(); it.hasNext();) {
				String[] tableInfo = (String[])it.next();
				// Connections are opened once per name and kept in conMap, so the finally block
				// can close each one exactly once.
				if (conMap.containsKey(tableInfo[1])) con = (Connection)conMap.get(tableInfo[1]);
				else{
					//未缓存的连接则新建
					try{
						con = lanbeza.getConnection(tableInfo[1]);
					}catch(Exception e){
						con = null;
					}
					if (con==null){
						rep.reportErr(new StringBuilder("<br>更新表").append(tableInfo[2]).append("出现错误,无效的连接").append(tableInfo[1]).toString());
						continue;
					}
					conMap.put(tableInfo[1],con);
				}
				j = 3;
				sql = "";
				// Fields are read up to the first null or blank entry; any after it are ignored.
				while(tableInfo.length>j && tableInfo[j]!=null && !tableInfo[j].trim().equals("")){
					// For table t with fields url and path, this builds "update t set
					// url=replace(url,'.jcp','.jsp'),path=replace(path,'.jcp','.jsp')" once the
					// leading comma is removed.
					sql += new StringBuilder(",").append(tableInfo[j]).append("=replace(").append(tableInfo[j]).append(",'.jcp','.jsp')").toString();
					j++;
				}
				if (sql.equals("")){
					rep.reportErr(new StringBuilder("<br>更新表").append(tableInfo[2]).append("出现错误,未指定要更新的列").toString());
					continue;
				}
				sql = sql.substring(1);
				sql = new StringBuilder("update ").append(tableInfo[2]).append(" set ").append(sql).toString();
				con.exec(sql, new String[0]);
			}
		}catch(Exception e){
			// An exception here ends the loop, so later tables in the set are not updated.
			rep.reportErr("更新数据库错误",e);
		}finally{
			Object[] ob = conMap.values().toArray();
			for (int i=0; i<ob.length; i++)
				((Connection)ob[i]).close();
		}
	}
	
	private File getTargetFile(File sourceFile) throws IOException{
		// For example, from /src and to /out turn source /src/a/b.jcp into /out/a/b.jcp.
		String tPath = new StringBuilder(String.valueOf(toUrl)).append(sourceFile.getPath().substring(fromUrlLen)).toString();
		return new File(tPath);
	}
	
	private void writeb(String text){
		try{
			FileOutputStream fs = new FileOutputStream("c:\\a.txt");
			fs.write(text.getBytes());
			fs.close();
		}catch(Exception e){
		}
	}
}
