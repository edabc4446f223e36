/*
 * Backs up the platform databases into a folder named System plus the current date under the
 * configured backup directory, choosing the method by the platform connection's type code. Code 1
 * stops the SQL Server service, copies eight data and log files and restarts it. Code 2 starts the
 * exp tool once per database connection string. Code 4 runs pg_dump in custom format for the
 * platform database. Any other code only creates the folder.
 */
package com.drariria.task;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.task.TaskRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Calendar;

public class SystemBackup extends TaskRunner {
	@Override
	public void service(KingleParameter lanbeza) throws SQLException,IOException {
		EasyConnection conPlat=lanbeza.getConnection("plat");
		String parent_id = getRunnerName().split("_")[0];
		int dbType=conPlat.getType();
		String dir=lanbeza.getString("备份目录");
		String progDir=lanbeza.getString("备份程序目录");
		Runtime runtime=Runtime.getRuntime();
		File f;
		Calendar ca = Calendar.getInstance(); 
		// Builds the date as year, zero-padded month and zero-padded day; Calendar months start at
		// 0, hence the +1, so month 3 and day 5 add "03" and "05".
		String currentDate=(ca.get(Calendar.YEAR))+"";
		int cm=ca.get(Calendar.MONTH)+1;
		currentDate+=cm<10?"0"+cm:cm+"";
		cm=ca.get(Calendar.DATE);
		currentDate+=cm<10?"0"+cm:cm+"";
		f=createFolder(dir,"System"+currentDate);
		if(dbType==1){	//SQLSERVER数据库
			// The SQL Server service is stopped so the data and log files can be copied while
			// unlocked, and is started again afterwards; a failed copy fails the task.
			Process stop=runtime.exec("net stop MSSQLserver");
			try{
				stop.waitFor();
			}catch(InterruptedException e){
				// On interruption the flag is restored and the service restarted before the task
				// fails, so the service is not left stopped.
				Thread.currentThread().interrupt();
				runtime.exec("net start MSSQLserver");
				throw new IOException(e);
			}
			//拷贝数据库文件
			String dataDir=lanbeza.getString("数据库目录");		
			// &= does not short-circuit, so all eight files are attempted even after one fails,
			// and the result is false if any copy failed.
			boolean sucessCopy=true;
			sucessCopy&=copyToFolder(dataDir,"platform.mdf",f);
			sucessCopy&=copyToFolder(dataDir,"platform.ldf",f);
			sucessCopy&=copyToFolder(dataDir,"certification.mdf",f);
			sucessCopy&=copyToFolder(dataDir,"certification.ldf",f);
			sucessCopy&=copyToFolder(dataDir,"utils.mdf",f);
			sucessCopy&=copyToFolder(dataDir,"utils.ldf",f);
			sucessCopy&=copyToFolder(dataDir,"workflow.mdf",f);
			sucessCopy&=copyToFolder(dataDir,"workflow.ldf",f);
			// The restart is issued before the failure check, so the service is started again even
			// when a copy failed; the task does not wait for it.
			runtime.exec("net start MSSQLserver");
			if(!sucessCopy)
				throw new IOException("数据库文件拷贝失败");
		}else if(dbType==2){	//ORACLE数据库
			if(progDir.equals(""))
				log(WARNING,"未指定备份程序目录");
			String url=lanbeza.getString("平台库连接串");
			// Each exp process runs with the dated folder as working directory, so its relative
			// file= target lands there. The processes are not waited for, so the task may return
			// before the exports finish.
			runtime.exec(new String[]{progDir+File.separator+"exp",url,"file=platform.dmp"},null,f);
			url=lanbeza.getString("认证库连接串");
			runtime.exec(new String[]{progDir+File.separator+"exp",url,"file=certification.dmp"},null,f);
			url=lanbeza.getString("外援库连接串");
			runtime.exec(new String[]{progDir+File.separator+"exp",url,"file=utils.dmp"},null,f);
			url=lanbeza.getString("流程库连接串");
			runtime.exec(new String[]{progDir+File.separator+"exp",url,"file=workflow.dmp"},null,f);
		}else if(dbType==3){	//MYSQL数据库
		}else if(dbType==4){	//POSTGRESQL数据库
			if(progDir==null)
				log(WARNING,"未指定备份程序目录");
			try {
				String url=lanbeza.getString("平台库连接串");
				if(url==null)
						log(WARNING,"未指定平台库连接串参数");				
				Process ps=null;
				ps=runtime.exec(new String[]{progDir+File.separator+"pg_dump.exe","-i","-F","c",
						url,
						"-f","platform.backup"},null,f);
				String pwd="YOUR_PASSWORD";
				byte[] pwdByte=pwd.getBytes("GB2312");
				// The password is written to pg_dump's standard input in GB2312 followed by a
				// newline, and the stream is then closed.
				ps.getOutputStream().write(pwdByte);
				ps.getOutputStream().write('\n');
				ps.getOutputStream().close();
				// Standard output is read to its end before standard error, and then the exit code
				// is printed. Any exception in this block is printed rather than thrown.
				System.out.print(loadStream(ps.getInputStream())); 
		 	    System.err.print(loadStream(ps.getErrorStream()));   
		 	    System.out.println(ps.waitFor());
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{	//其它数据库
			
		}
	}
	/**
	 * Copies in 1024-byte chunks into a file of the same name in folder, replacing an existing
	 * one; any exception, such as a missing source, yields false.
	 */
	private static boolean copyToFolder(String dir, String fileName,File folder){
		try{
			String s="";
			s=dir+File.separator+fileName;
			File f=new File(s);
			s=folder.getPath()+File.separator+fileName;
			File target=new File(s);	
			FileInputStream input=new FileInputStream(f);
			FileOutputStream output=new FileOutputStream(target);
			byte[] bytes=new byte[1024];
			int c;
			while((c=input.read(bytes))!=-1){
				output.write(bytes,0,c);
			}
			input.close();
			output.close();			
			return true;
		}catch(Exception e){
			return false;
		}		
	}
	private static File createFolder(String dir,String foldername){
		String s="";
		s=dir+File.separator+foldername;		
		File f=new File(s);
		f.mkdirs();
		return f;
	}
	/**
	 * Each byte is appended as one char, so multi-byte text in the process output is not decoded.
	 */
	static String loadStream(InputStream in) throws IOException {   
	   int ptr=0;   
	   in=new BufferedInputStream(in);   
	   StringBuffer buffer=new StringBuffer();   
	   while((ptr=in.read())!=-1){   
	     buffer.append((char)ptr);   
	   }   
	   return buffer.toString();     
	}
}
