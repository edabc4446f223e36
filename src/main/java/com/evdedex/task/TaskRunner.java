/*
 * Base class for task runners that records log entries as rows in SYS_TASK_LOGGER over the "plat"
 * connection; it also provides aliases for the java.util.logging levels.
 */
package com.evdedex.task;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleRunner;
import com.evdedex.sql.ConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;

public abstract class TaskRunner extends KingleRunner {

	private static final String connectName="plat";

	protected static Level CONFIG=Level.CONFIG;
	protected static Level FINE=Level.FINE;
	protected static Level FINER=Level.FINER;
	protected static Level FINEST=Level.FINEST;
	protected static Level INFO=Level.INFO;
	protected static Level SEVERE=Level.SEVERE;
	protected static Level WARNING=Level.WARNING;

	public void log(Level level,String message,Throwable t){
		EasyConnection econ=null;
		try{
			String detail=null;
			if(t!=null){
				ByteArrayOutputStream os=new ByteArrayOutputStream();
				PrintWriter pw=new PrintWriter(os);
				t.printStackTrace(pw);
				pw.flush();
				os.close();
				detail=os.toString();
				// Stack traces are cut to 4096 characters.
				if(detail.length()>4096){
					detail=detail.substring(0,4096);
				}
			}
			econ=ConnectionManager.currentManager().getConnection(connectName);

			String taskName=getRunnerName();
			// The runner name is expected in the form task_schedule, and its first two parts fill
			// TASK_ID and SCHEDULE_ID.
			String[] taskArray=taskName.split("_");
			// Written in the $[name] and $getdate() notation that SQLParser.parse rewrites.
			econ.execLarge("INSERT INTO  $["+connectName+"].SYS_TASK_LOGGER (LOG_DATE,LOG_LEVEL,TASK_ID,SCHEDULE_ID,LOG_MSG,LOG_DETAIL) VALUES  ($getdate(),?,?,?,?,?)",new String[]{level.toString(),taskArray[0],taskArray[1],message,detail});
			// Failures here, including a runner name without '_', are swallowed, and the
			// connection is closed in every case.
			econ.commit();
		}catch(Exception e){
		}finally{
			if(econ!=null){
				try{
					econ.close();
				}catch(Exception e){}
			}
		}

	}

	public void log(Level level,String message){
		log(level,message,null);
	}

}
