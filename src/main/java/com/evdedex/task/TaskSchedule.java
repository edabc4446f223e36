/*
 * Runs a TaskRunner at times supplied by a TaskTime, with the runner wrapped in a TaskRunnerBase
 * that is handed to TaskManager. init runs the runner's init stage and then schedules the first
 * run. Each run goes through runCatch, and destroy cancels pending work before running the destroy
 * stage. After every stage, runCatch commits or rolls back the thread's ConnectionManager and
 * closes its connections.
 */
package com.evdedex.task;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.core.TaskManager;
import com.evdedex.core.TaskRunnable;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskSchedule extends TaskManager {
	
	private static final Logger log=Logger.getLogger("com.evdedex.task");
	
	private final TaskTime taskTime;

	public static final TaskSchedule newInstance(TaskTime taskTime,TaskRunner runner,Map<String,String> parameterMap){
		return new TaskSchedule(taskTime,new TaskRunnerBase(runner,parameterMap));
	}
	
	/**
	 * Time of the currently scheduled run; getNextTime uses it, together with the current time, as
	 * the lower bound for the next run.
	 */
	private long prevTime=0;

	private TaskSchedule(TaskTime taskTime,TaskRunnerBase runner) {
		super(runner);
		this.taskTime=taskTime;
	}

	private static final int TASK_INIT=0;
	
	private static final int TASK_ACTION=1;
	
	private static final int TASK_DESTROY=2;
	
	public void init(){
		((TaskRunnerBase)runner).runCatch(TASK_INIT);
		this.runNext();
	}
	
	public void destroy(){
		this.cancel();
		((TaskRunnerBase)runner).runCatch(TASK_DESTROY);
	}
	
	@Override
	protected synchronized void runNext(){
		this.prevTime=this.getNextTime();
		if(prevTime==-1){
			this.setFinish();
			return;
		}
		super.cancel();
		super.runNxt(prevTime-System.currentTimeMillis(),0);
	}
	
	public long getNextTime(){
		return taskTime.getNextTime(Math.max(prevTime,System.currentTimeMillis()));
	}
	
	public long getPreTime(){
		return prevTime;
	}
	
	/**
	 * Both fixed-delay overloads are refused, because run times come only from TaskTime.
	 */
	@Override
	public synchronized void runNext(long delay) {
		throw new UnsupportedOperationException("不支持此方法");
	}
	
	@Override
	public synchronized void runNext(long delay,long period) {
		throw new UnsupportedOperationException("不支持此方法");
	}
	
	private static final class TaskRunnerBase implements TaskRunnable {
		
		private final TaskRunner runner;
		/**
		 * Created once per schedule and passed to init, every run and destroy, so anything it
		 * caches carries across stages.
		 */
		private final TaskParameter parameter;
		
		private TaskRunnerBase(TaskRunner runner,Map<String,String> parameterMap){
			this.runner=runner;
			this.parameter=new TaskParameter(parameterMap);
		}
		
		/**
		 * 执行指定阶段,成功时提交事务并关闭连接,出错时回滚
		 * @param type 阶段类型
		 */
		private void runCatch(int type){
			boolean onError=false;
			try{
				if(type==TASK_ACTION){
					log.info("计划任务["+this.toString()+"]开始运行...");
				}
				switch(type){
				case TASK_INIT:runner.init(parameter);break;
				case TASK_ACTION:runner.service(parameter);break;
				case TASK_DESTROY:runner.destroy(parameter);break;
				}
				if(type==TASK_ACTION){
					log.info("计划任务["+this.toString()+"]成功执行结束!");
					runner.log(Level.FINE,"计划任务["+this.toString()+"]成功执行结束!");
				}
				// The commit sits inside the try, so a failing commit is treated as an error and
				// rolled back.
				ConnectionManager cm=ConnectionManager.currentManager(false);
				if(cm!=null) cm.commit();
			}catch(Exception e){
				onError=true;
				log.log(Level.WARNING,"计划任务["+this.toString()+"]在运行时出现一个问题.",e);
				runner.log(Level.WARNING,"计划任务["+this.toString()+"]在运行时出现一个问题.",e);
			}finally{
				ConnectionManager cm=ConnectionManager.currentManager(false);
				if(cm!=null){
					// On error the manager is rolled back and closed; on success clear hands back
					// its connections and each one still open is closed, ignoring close failures.
					if(onError){
						cm.rollback();
						cm.close();
					}else{
						EasyConnection[] arr=cm.clear();
						for(int i=0;i<arr.length;i++){
							EasyConnection con=arr[i];
							try{
								if(!con.isClosed()) con.close();
							}catch(Throwable e){}
						}
					}
				}
			}
		}
		
		
		@Override
		public void runTask() {
			this.runCatch(TASK_ACTION);
		}
		
		@Override
		public String toString() {
			return runner.getRunnerName();
		}
		
	}
	
	public static final class TaskParameter extends KingleParameter {
		
		private final Map<String,String> params;
		
		private ConnectionManager cm;
		
		public TaskParameter(Map<String,String> params){
			this.params=params;
		}

		@Override
		public EasyConnection getConnection(String name) throws SQLException {
			// The current ConnectionManager is looked up on first use and kept for later calls.
			if(cm==null) cm=ConnectionManager.currentManager();
			return cm.getConnection(name);
		}

		@Override
		public String getParameter(String name) {
			return params.get(name);
		}

		@Override
		public Enumeration<String> getParameterNames() {
			// Enumerates the keys of the supplied map; getParameterMap gives a read-only view of
			// the same map.
			return Collections.enumeration(params.keySet());
		}

		@Override
		public Map<String,String> getParameterMap() {
			return Collections.unmodifiableMap(params);
		}
		
	}
	
	public static void main(String[] s){
	}
}
