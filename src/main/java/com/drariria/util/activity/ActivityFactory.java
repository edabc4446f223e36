package com.drariria.util.activity;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 活动流工场，
 * 负责活动流数据的排队与入库。
 *
 */
public class ActivityFactory {

	/**
	* 活动流实体队列
	*/
	private ConcurrentLinkedQueue<String[]> activityQueue = new ConcurrentLinkedQueue<String[]>();
	/**
	* 证书库数据连接
	*/
	private Connection conCert;
	//系统实例维持一个活动流工厂实例，系统要保证活动流工厂的单例性
	public static ActivityFactory instance = null;
	
	
	/**
	 * Only push and clear lock on this object; insertActivity and the consumer thread do not share
	 * it.
	 */
	final private Object lock;
	
	
	/**
	 * 获取工厂实例，系统要保证活动流工厂的单例性
	 * @return
	 */
	synchronized public static ActivityFactory getInstance(){
		if(instance == null){
			instance = new ActivityFactory();
		}
		return instance;
	}
	
	/**
	 * Clears only the static reference; an existing instance and its queue stay reachable to
	 * whoever holds them.
	 */
	synchronized public static void destroy(){
		instance = null;
	}

	/**
	 * 私有构造器，获取证书库连接
	 */
	private ActivityFactory(){
		// A failed lookup only prints the trace, leaving conCert null, and every later use then
		// retries the lookup before using the connection.
		try {
			this.conCert = ObjectManager.getConnection("cert");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.lock = new Object();
	}

	/**
	 * 获得活动流队列
	 * @return
	 */
	public ConcurrentLinkedQueue<String[]> getActivityQueue() {
		return activityQueue;
	}

	/**
	 * 设置活动流队列
	 * @param activityQueue
	 */
	public void setActivityQueue(ConcurrentLinkedQueue<String[]> activityQueue) {
		this.activityQueue = activityQueue;
	}

	/**
	 * 将已解析的实体队列循环解析为批量sql插入数据库
	 * @param data
	 */
	public void insertActivity(String[][] data){

		try {
			// A closed connection is replaced before the insert, so one dropped connection does
			// not lose later batches.
			if(this.conCert == null || this.conCert.con.isClosed()){
				this.conCert = ObjectManager.getConnection("cert");
			}

			this.conCert.exec("insert into " +
					"$[cert].activity " +
					"(oid, version, object_id, body, title, url, user_id, exp_table, export_item, data_id,program_type , entry_date) " +
					" values(?,?,?,?,?,?,?,?,?,?,?,$getdate())", data);
		} catch (Exception e) {
			e.printStackTrace();
			requeueIfDisconnected(data);
		}
	}
	
	/**
	 * 将已解析的实体队列循环解析为单条sql插入数据库
	 * @param data
	 */
	public void insertActivity(String[] data){

		try {
			
			if(this.conCert == null || this.conCert.con.isClosed()){
				this.conCert = ObjectManager.getConnection("cert");
			}
			
			this.conCert.exec("insert into " +
					"$[cert].activity " +
					"(oid, version, object_id, body, title, url, user_id, exp_table, export_item, data_id,program_type, entry_date) " +
					" values(?,?,?,?,?,?,?,?,?,?,?,$getdate())", data);
			
		} catch (Exception e) {
			e.printStackTrace();
			requeueIfDisconnected(new String[][] { data });
		}
	}

	/**
	 * Puts rows whose insert failed for want of a connection (none could be had, or it was lost)
	 * back in the queue, so that the next flush writes them; rows the database refused on an open
	 * connection are not queued again.
	 */
	private void requeueIfDisconnected(String[][] data) {
		try {
			if (this.conCert != null && !this.conCert.con.isClosed()) {
				return;
			}
		} catch (SQLException e) {
		}
		this.activityQueue.addAll(Arrays.asList(data));
	}

	/**
	 * 将活动流实体插入实体队列
	 * @param argument
	 */
	public void push(String[] argument){
		
		synchronized(lock){
		
			try {
				if(this.conCert == null || this.conCert.con.isClosed()){
					this.conCert = ObjectManager.getConnection("cert");
				}
				this.activityQueue.add(argument);
			} catch (Exception e) {
					e.printStackTrace();
			}
		
		}
	}
 
	/**
	 * 返回当前已解析的实体数目
	 * @return
	 */
	public int getQueueSize(){
		return activityQueue.size();
	}

	/**
	 * The block is empty; the queue is not emptied here.
	 */
	public void clear(){
			synchronized(lock){
			
			}
	}
	
}
