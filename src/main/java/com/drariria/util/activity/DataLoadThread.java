/*
 * Runs as a background loop that, every 5000 ms, drains every row queued in the given
 * ActivityFactory and writes them to the database as one batch insert through insertActivity.
 */
package com.drariria.util.activity;

import java.util.ArrayList;

/**
 * 数据加载线程
 * 继承Thread类 并且重写run()方法，run()方法的方法体作为线程的执行体。
 * 
 */
public class DataLoadThread extends Thread {
	
	private ActivityFactory AF;

	final private Object lock;
	
	
	/**
	 * 构造器，带入活动流工厂
	 * @param AF
	 */
	public DataLoadThread(ActivityFactory AF){
		this.AF = AF;
		this.lock = new Object();

	}
	
	/** (non-Javadoc)
	 * @Title: run
	 * @Description: 每隔5000ms取出活动流工厂队列中的全部数据，批量写入数据库。
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run(){

		try {
			int count = 0 ;
			
			while( true )
			{
				 
				 try {
					// An interrupt only prints its stack trace, and the loop keeps running.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String[] activity = null;
				ArrayList<String[]> activities  = new  ArrayList<String[]>() ;
				synchronized(lock){
					while(!this.AF.getActivityQueue().isEmpty()){
						activity = this.AF.getActivityQueue().remove();
						activities.add(activity);	
						count ++;
					}
					
					// toArray fills this array with the queued row arrays themselves, so the inner
					// length of 5 is replaced and each row keeps its own length.
					String data[][] = new String[ activities.size() ][5] ;
					activities.toArray(data);
					if( activities.size() != 0)
					this.AF.insertActivity(data);
				}
		     }
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
		
}
