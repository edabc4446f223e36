/*
 * Stores per-user values in the user_data table reached through the cert connection, and keeps an
 * in-memory index of the data_key plus category pairs each user has rows for. has answers from
 * that index alone, so set and the delete methods change both the table and the index, while get
 * and getList read the table directly. The index is built from the table on SESSION_CREATE and
 * dropped when the user's last session ends or on USER_DELETE. Index and session changes hold the
 * UserData.class lock, which the static synchronized methods also take.
 */
package com.drariria.util;

import com.drariria.Connection;
import com.drariria.util.event.Event;
import com.drariria.util.event.ISystemEventRegister;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import com.drariria.workbench.ObjectManager;
import com.torletor.api.core.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UserData implements ISystemEventRegister{

	/**
	 * Maps a user id to index entries, each data_key followed directly by category with no
	 * separator; set prepends new entries.
	 */
	HashMap<String,String[]> index=new HashMap(100);
	
	/**
	 * Open sessions per user; the user's entry is dropped when the last one ends.
	 */
	HashMap<String,Integer> sessions=new HashMap(100);
	
	/**
	 * Created eagerly; the constructor is private, so static methods reach the maps through this
	 * one instance.
	 */
	private static UserData instance=new UserData();
	
	private UserData(){
		
	}
	
	public static UserData getInstance(){
		return instance;
	}
	
	/**
	 * Checks only the in-memory index, so it returns false for a user whose index has not been
	 * built, even if rows exist.
	 */
	public static synchronized boolean has(String userId,String category,String key){
		String[] idx=instance.index.get(userId);
		if(idx==null)return false;
		String k=key+category;
		for(int i=0;i<idx.length;i++)if(k.equals(idx[i]))return true;
		return false;
	}
	
	public static Object[][] getList(String userId,String category,String key){
		return instance.getValues(userId,category,key);
	}
	
	public static String get(String userId,String category,String key){
		return instance.getRawValue(userId,category,key);
	}
	
	public static synchronized void set(String userId,String category,String key,String value){
		// An indexed pair is updated in place; otherwise a row with a random UUID id is inserted
		// and the pair is prepended to the index, but only when exec reports success.
		if(has(userId,category,key))instance.exec("update  $[cert].user_data set value=? where user_id=? and category=? and data_key=?", new String[]{value,userId,category,key});
		else{
			String nextId=UUID.randomUUID().toString();
			if(!instance.exec("insert into  $[cert].user_data(id,value,user_id,category,data_key) values(?,?,?,?,?)", new String[]{nextId,value,userId,category,key}))return;
			String k=key+category;
			String[] idx=instance.index.get(userId);
			if(idx==null)instance.index.put(userId,new String[]{k});
			else{
				String[] target=new String[idx.length+1];
				target[0]=k;
				System.arraycopy(idx,0,target,1,idx.length);
				instance.index.put(userId,target);
			}
		}
	}
	
	public static synchronized void set(String userId,String category,String key,String name,String value){
		// Existence is decided by a table query that includes name rather than by the index; a
		// pair may already be indexed when a new name is inserted, and it is then prepended again.
		String[] rs=instance.getRow("select id from  $[cert].user_data where  user_id=? and category=? and data_key=? and name=?", new String[]{userId,category,key,name});
		if(rs!=null&&rs.length>0)instance.exec("update  $[cert].user_data set value=? where user_id=? and category=? and data_key=? and name=?", new String[]{value,userId,category,key,name});
		else{
			String nextId=UUID.randomUUID().toString();
			if(!instance.exec("insert into  $[cert].user_data(id,value,user_id,category,data_key,name) values(?,?,?,?,?,?)", new String[]{nextId,value,userId,category,key,name}))return;
			String k=key+category;
			String[] idx=instance.index.get(userId);
			if(idx==null)instance.index.put(userId,new String[]{k});
			else{
				String[] target=new String[idx.length+1];
				target[0]=k;
				System.arraycopy(idx,0,target,1,idx.length);
				instance.index.put(userId,target);
			}
		}
	}
	
	public static synchronized void delete(String id){
		Connection con=null;
		try{
			con=ObjectManager.getConnection("cert");
			// Looks up the row's owner, category and data_key first; nothing is deleted when the
			// id is unknown or the pair is not indexed, and any exception is ignored.
			String[] r=con.getRow("select user_id,category,data_key from $[cert].user_data where id=?",new String[]{id});
			if(r==null||r.length<=0)return;
			if(has(r[0],r[1],r[2])){
				// index entries are data_key followed by category
				String k=r[2]+r[1];
				String[] idx=instance.index.get(r[0]);
				for(int i=0;i<idx.length;i++)if(k.equals(idx[i])){
					removePair(r[0], idx, i);
					break;
				}
				instance.exec("delete from $[cert].user_data where id=? ", new String[]{id});
			}
		}catch(Exception e){
			;
		}finally{
			if(con!=null)con.close();	
		}
	}
	
	public static synchronized void delete(String userId,String category,String key){
		if(has(userId,category,key)){
			// Removes every index entry equal to key+category, then all matching rows.
			putIndex(userId, without(instance.index.get(userId), key+category));
			instance.exec("delete from $[cert].user_data where user_id=? and category=? and data_key=?", new String[]{userId,category,key});
		}
	}
	
	public static synchronized void delete(String userId,String category){
		String[] idx=instance.index.get(userId);
		if(idx!=null){
			ArrayList<String> al=new ArrayList(idx.length);
			for(String k:idx){
				// Matches by suffix, so entries of other categories ending with category are removed
				// too; the index is rebuilt from the remaining rows after the delete.
				if(!k.endsWith(category))al.add(k);
			}
			putIndex(userId, al);
			instance.exec("delete from $[cert].user_data where user_id=? and category=?", new String[]{userId,category});
			instance.createIndex(userId);
		}
	}
	
	public static synchronized void deleteKey(String category,String key){
		String p=key+category;
		// iterate over a copy, entries may be removed from the index
		for(Map.Entry<String,String[]> e:new ArrayList<Map.Entry<String,String[]>>(instance.index.entrySet())){
			ArrayList<String> al=without(e.getValue(), p);
			// Rewrites a user's entry only when the pair was found in it; putIndex drops users
			// left with no entries.
			if(al.size()<e.getValue().length)putIndex(e.getKey(), al);
		}
		instance.exec("delete from $[cert].user_data where data_key=? and category=?", new String[]{key,category});
	}
	
	/**
	 * Replaces the user's entry with one per row; when the user has no rows, or the query fails,
	 * the existing entry is left as is. The database read runs outside the lock.
	 */
	protected void createIndex(String userId){
		Connection con=null;
		try{
			con=ObjectManager.getConnection("cert");
			String[][] rs=con.get("select category,data_key from $[cert].user_data where user_id=?", new String[]{userId});
			if(rs==null||rs.length<=0)return;
			String[] idx=new String[rs.length];
			for(int i=0;i<idx.length;i++){
				idx[i]=rs[i][1]+rs[i][0];
			}
			synchronized(UserData.class){index.put(userId, idx);}
		}catch(Exception e){
			;
		}finally{
			if(con!=null)con.close();
		}
	}
	
	protected void removeIndex(String userId){
		synchronized(UserData.class){index.remove(userId);}
	}
	
	private String getRawValue(String userId,String category,String key){
		Connection con=null;
		String result=null;		
		try{
			con=ObjectManager.getConnection("cert");
			Object[] r=con.getLarge("select value from $[cert].user_data where user_id=? and category=? and data_key=?", new String[]{userId,category,key});
			// Only the first row's value is returned; null when there is no row or the read
			// throws.
			if(r.length>0)result=r[0].toString();
		}catch(Exception e){
			return result;
		}finally{
			if(con!=null)con.close();
		}
		return result;
	}
	
	private Object[][] getValues(String userId,String category,String key){
		Connection con=null;
		Object[][] result=null;		
		try{
			con=ObjectManager.getConnection("cert");
			// Each row holds id, name and value for the pair; null if the query throws.
			result=con.getLarges("select id,name,value from $[cert].user_data where user_id=? and category=? and data_key=?", new String[]{userId,category,key});
		}catch(Exception e){
			return result;
		}finally{
			if(con!=null)con.close();
		}
		return result;
	}
	
	/**
	 * Returns false instead of throwing, which set uses to skip indexing a failed insert.
	 */
	private boolean exec(String sql,String[] param){
		Connection con=null;
		try{
			con=ObjectManager.getConnection("cert");
			con.exec(sql,param);
			return true;
		}catch(Exception e){
			return false;
		}finally{
			if(con!=null)con.close();	
		}
	}
	
	private String[] getRow(String sql,String[] param){
		Connection con=null;
		String[] result=null;
		try{
			con=ObjectManager.getConnection("cert");
			result=con.getRow(sql, param);
		}catch(Exception e){
			;
		}finally{
			if(con!=null)con.close();
		}
		// Null on any failure, which the five-argument set treats as no existing row.
		return result;
	}
	
	/**
	 * The index entries without k.
	 */
	private static ArrayList<String> without(String[] idx,String k){
		ArrayList<String> al=new ArrayList<String>(idx.length);
		for(String s:idx)if(!k.equals(s))al.add(s);
		return al;
	}
	
	/**
	 * Keeps the user's remaining index entries, or drops the user's entry when none remain.
	 */
	private static void putIndex(String userId,ArrayList<String> kept){
		if(kept.size()>0)instance.index.put(userId, kept.toArray(new String[kept.size()]));
		else instance.index.remove(userId);
	}
	
	/**
	 * Copies all entries except the one at index into an array one shorter: length 3 and index 1
	 * keep entries 0 and 2. A single-entry array removes the user's entry.
	 */
	private static synchronized void removePair(String userId,String[] arr,int index){
		if(arr.length==1){
			instance.index.remove(userId);
			return;
		}
		String[] cp=new String[arr.length-1];
		if(index>0)System.arraycopy(arr,0,cp,0,index);
		if(index!=arr.length-1)System.arraycopy(arr,index+1,cp,index,arr.length-index-1);
		instance.index.put(userId,cp);
	}
	
	@Override
	public void initializeEvent() {
		SystemEvent.on("USER_DELETE", new Listener(){
			public void handleEvent(Event evt){
				Object[] args=evt.getArguments();
				// USER_DELETE carries the User in args[0]. Its rows and its index entry are deleted.
				String userId=((User)args[0]).getUserId();
				instance.exec("delete from $[cert].user_data where user_id=?", new String[]{userId});
				instance.removeIndex(userId);
			}
		});
		SystemEvent.on("SESSION_CREATE", new Listener(){
			public void handleEvent(Event evt){
				Object[] args=evt.getArguments();
				// SESSION_CREATE carries the user id as a String in args[1]; each new session
				// counts and reloads the index from the table.
				String userId=(String)args[1];
				synchronized(UserData.class){
					Integer n=instance.sessions.get(userId);
					instance.sessions.put(userId,n==null?1:n+1);
				}
				instance.createIndex(userId);
			}
		});
		SystemEvent.on("SESSION_DESTROY", new Listener(){
			public void handleEvent(Event evt){
				Object[] args=evt.getArguments();
				String userId=(String)args[1];
				synchronized(UserData.class){
					Integer n=instance.sessions.remove(userId);
					// Another session of the user is still open and keeps the entry.
					if(n!=null&&n>1)instance.sessions.put(userId,n-1);
					else instance.removeIndex(userId);
				}
			}
		});
	}
	
}
