/*
 * A request-scoped key/value bag: when built from a request, a missing key falls back to request
 * parameters and then session attributes, and any value found is cached in the map. Typed getters
 * parse or cast stored values, and the shift variants read a value and then remove it. Database
 * connections are stored as ordinary entries, and their names are recorded in a comma-delimited
 * string. closeAllConnection, releaseResources and removeUnSerializble read that string to commit,
 * close or drop the connections.
 */
package com.drariria.ui.core.utils;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleException;
import com.drariria.workbench.ObjectManager;
import com.evdedex.EFile;
import com.evdedex.KingleServletRequest;
import com.evdedex.upload.FileUpload;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: 参数类</p>
 * <p>Description: 这个类封装了对请求的操作</p>
 */

public class Param extends HashMap<String,Object>
{
  private static final long serialVersionUID = -5786825940739748521L;
  
  protected HttpSession hs = null;
  protected KingleServletRequest req = null;
  protected boolean hasLanbeza = false;
  /**
   * Registered connection names, each wrapped in commas, e.g. ",db,log,". A name is looked up by
   * searching for ",name,". Stays null after the no-arg constructor until the first connection is
   * added.
   */
  protected StringBuilder conName = null;
  
  /**
   * When true, releaseResources deletes the file of every EFile value whose file exists.
   */
  protected boolean hasTempFile = false;
  
  /**
   * 设置是否有临时文件，如果有Param就会在资源释放的时候删除掉
   * @param hasTempFile 
   */
  public void setTempFile(boolean hasTempFile)
  {
    this.hasTempFile = hasTempFile;
  }
  
  /**
   * hasLanbeza stays false, so get does no request or session fallback and getConnection only
   * returns connections already put here.
   */
  public Param(){
  }
  
  public Param(KingleServletRequest request){
    conName = new StringBuilder(",");
    hs = new HttpSession(request.getSession());
  	req = request;
  	
  	//PUT、DEL时，如果contentType是application/x-www-form-urlencoded，那么解析数据部分
  	String method = req.getMethod();
  	if(method==null){
  		method = "GET";
  	}
  	// The servlet API parses form bodies into parameters only for POST, so PUT and DELETE form
  	// bodies are parsed here and put straight into the map. On IOException the trace is only
  	// printed and the body fields are absent.
  	if(method.equalsIgnoreCase("DELETE") || method.equalsIgnoreCase("PUT")){
  		String contentType = req.getContentType();
  		//application/x-www-form-urlencoded; charset=UTF-8
  		if(contentType!=null && contentType.indexOf("application/x-www-form-urlencoded")!=-1){
  			try {
  				HashMap<String,String> sub = RESTAid.parsePostData(req.getContentLength(), req.getInputStream(), "UTF-8");
  				putAll(sub);
  			} catch (IOException e) {
  				e.printStackTrace();
  			}
  		}
  	}
  	put("userId",String.valueOf(hs.uid));
  	// Turns on the request and session fallbacks in get, have, getConnection and getEFiles.
  	hasLanbeza = true;
  }
  
  public Param(Lanbeza lanbeza){
  	this(lanbeza.getRequest());
  }


  public String getString(String key) {
      return (String)get(key);
  }

  public String getString(String key, String defaultValue) {
    String ret = getString(key);
  	return (ret == null ? defaultValue : ret);
  }

  public String getStr(String key) {
    String ret = getString(key);
    return (ret == null ? "" : ret);
  }


  /**
   * A non-Integer value is parsed from its toString and stored back as an Integer, so "42" becomes
   * 42 and later calls skip parsing. A missing key throws from o.toString().
   */
  public int getInt(String key) throws NumberFormatException {
  	Object o = get(key);
  	if(!(o instanceof Integer)){
  		int s = Integer.parseInt(o.toString());
  		put(key, s);
  		return s;
  	}
    return (Integer)get(key);
  }

  /**
   * Any failure, including a missing key or an unparsable value, yields defaultValue.
   */
  public int getInt(String key, int defaultValue) {
    try {
      return getInt(key);
    }catch(Exception e) {
      return defaultValue;
    }
  }
  
  /**
   * 获取请求
   */
  public KingleServletRequest getRequest(){
  	return req;
  }

  public float getFloat(String key) {
      return Float.parseFloat( get(key).toString());
  }
  
  /**
   * 获取文件
   * @param key String
   * @return EFile
   */
  public EFile getEFile(String key)
  {
  	return (EFile)get(key);
  }
  
  /**
   * 获取一组同名的文件
   * @param key 键值
   * @return EFile[] 文件数组
   */
  public EFile[] getEFiles(String key)
  {
  	if(hasLanbeza)
    {
      // Only the "upload" entry is consulted. When the object is not request-backed the result is
      // null.
      FileUpload upload = (FileUpload)get("upload");
      return upload.getFiles(key);
    }
  	return null;
  }
  
  /**
   * 获取所有的文件字段名
   * @return String[] 字段名数组
   */
  public String[] getFileFieldNames()
  {
  	ArrayList<String> names = new ArrayList<String>();
  	for(Map.Entry<String,Object> e : entrySet()){
  		if(e.getValue() instanceof EFile){
  			names.add(e.getKey());
  		}
  	}
  	return names.toArray(new String[names.size()]);
  }

  public float getFloat(String key, float defaultValue) {
    try{
      return getFloat(key);
    }catch(Exception e){
      return defaultValue;
    }
  }
  
  public String getFromRequest(String key){
  	if(req==null){
  		return null;
  	}
	return req.getParameter(key);
  }
  
  public Object getFromSession(String key){
	  if(hs==null){
		  return null;
	  }
	return hs.get(key);
  }

  public Object getObject(String key) {
  	return get(key);
  }

  /**
   * Needs a Boolean object. Any other value throws ClassCastException, which the two-argument form
   * turns into the default.
   */
  public boolean getBoolean(String key) {
    Object o = get(key);
    return ((Boolean)o).booleanValue();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    try{
      return getBoolean(key);
    }catch(Exception e){
      return defaultValue;
    }
  }

  public double getDouble(String key) {
    return Double.parseDouble(get(key).toString());
  }

  public double getDouble(String key, double defaultValue) {
    try {
      return getDouble(key);
    }catch(Exception e){
      return defaultValue;
    }
  }

  public long getLong(String key) {
    return Long.parseLong(get(key).toString());
  }

  public char getChar(String key) {
    Object v = get(key);
    return v == null ? null : ((Character) v).charValue();
  }

  public long getLong(String key, long defaultValue) {
    try {
      return getLong(key);
    }catch(Exception e){
      return defaultValue;
    }
  }
  
  /**
   * 把一个额外的数据库连接放进参数类
   * @param name String 名称
   * @param con Connection 数据库连接
   */
  public void addConnection(String name,Connection con)
  {
  	addToConName(name);
  	put(name,con);
  }
  
  protected void addToConName(String name)
  {
  	if(conName == null){
  		conName = new StringBuilder(",");
  	}
    // Searching with surrounding commas avoids partial matches: with ",db," the name "d" searches
    // ",d," and is added.
    if (conName.indexOf(new StringBuilder(",").append(name).append(",").toString()) == -1) {
      conName.append(name).append(",");
    }
  }

  /**
   * 获取数据库连接对象
   * @param name 连接名
   * @return Connection
   * @throws KingleException
   */
  public Connection getConnection(String name) {
    Connection con = null;
    // Uses super.get so a connection name is never resolved from request parameters or the
    // session. If nothing is stored, a connection is opened from the request, stored and
    // registered.
    if (hasLanbeza) {
      con = (Connection) super.get(name);
      if (con == null) {
        try {
          con = new Connection(req.getConnection(name));
        }
        catch (SQLException e) {
          throw new KingleException("获取数据库连接错误 " + name, e);
        }
        put(name, con);
        addToConName(name);
      }
      else
      {
        try {
          // A closed connection is replaced. Its own name is cut at the first ":", e.g. "db:read"
          // becomes "db". If that prefix differs from the key, the recursive call reopens it under
          // the prefix and the result is stored under both keys. An SQLException from isClosed is
          // only printed and the old connection is returned.
          if (con.isClosed()) {  //自动重新建立连接
            remove(name);
            String nm = con.getName();
          	if(nm.indexOf(":")!=-1){
          		nm = nm.substring(0,nm.indexOf(":"));
          	}
            
          	if(!nm.equals(name)){	//如果前缀有变化，就再尝试一次获取连接
          		remove(nm);
          		con = getConnection(nm);
          		put(name,con);
          	}else{
          		con = getConnection(name);
          	}
          }
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }else{
    	// Not request-backed: only a Connection already stored is returned, reopened through
    	// ObjectManager when closed. Otherwise the result is null.
    	Object conn = get(name);
    	if(conn!=null && conn instanceof Connection){
	    	addToConName(name);
	    	con = (Connection)conn;
	    	try {
				if (con.isClosed()) {  //自动重新建立连接
				  remove(name);
				  String nm = con.getName();
				  if(nm.indexOf(":")!=-1){
					  nm = nm.substring(0,nm.indexOf(":"));
				  }
				  if(!nm.equals(name)){
					  remove(nm);
					  con = ObjectManager.getConnection(nm);
					  put(name,con);
				  }else{
					  con = ObjectManager.getConnection(name);
					  put(name,con);
				  }
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
      }
    }
    return con;
  }
  
  /**
   * 释放资源<br>
   * 关闭数据库连接，删除临时文件
   */
  public void releaseResources(){
  	// 关闭数据库连接
  	closeAllConnection();
  	
  	if(hasTempFile){
  		EFile ef = null;
  		for(Object o : values()){
  			if(o instanceof EFile){
  				ef = (EFile)o;
  				if(ef.getFile().exists()){
  					ef.delete();
  				}
  			}
  		}
  	}
  }

  /**
   * 关闭掉所有用到的数据库连接
   */
  public void closeAllConnection() {
    Connection con;
    // Names are never removed from conName, so entries already closed and removed come back as
    // null here and are skipped.
    String[] names = getAllConnectionName();
    // 判断是否有连接正在使用
    if (names == null){
    	return;
    }

    KingleException failure = null;
    for (String name : names){
      try {
        // super.get avoids the request and session fallback.
        con = (Connection) super.get(name);
        // 如果连接没有被关闭，就关闭连接
        if (con == null || con.isClosed()) {
          continue;
        }
        try {
          // An auto-commit connection has no transaction to commit.
          if (!con.getAutoCommit())
            con.commit();
        }
        finally {
          con.close();
          remove(name);
        }
      }
      catch (SQLException e) {
        // The other connections are still closed; the first failed commit is thrown at the end.
        if (failure == null)
          failure = new KingleException("提交数据库连接错误 " + name, e);
      }
    }
    if (failure != null)
      throw failure;
  }
  
  public String[] getArray(String name){
  	if(req==null){
  		return null;
  	}
  	return req.getParameterValues(name);
  }
  
  /**
   * 获取所有的数据库连接名称
   * @return String[]
   */
  public String[] getAllConnectionName(){
  	// "," alone has length 1 and yields null; ",db,log," yields {"db","log"}.
  	if(conName==null || conName.length()<2){
  		return null;
  	}
  	return conName.substring(1,conName.length() - 1).split(",");
  }
  
  public boolean isNull(String key){
    Object o = get(key);
    if (o == null) {
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public Object get(Object key)
  {
  	Object o = super.get(key);
  	// Parameters take precedence over session attributes. A value found is cached, so later
  	// changes to that parameter or attribute are not seen for this key.
  	if(o == null && hasLanbeza){
  		String k = key.toString();
  		o = req.getParameter(k);
  		if(o == null){
  			o = hs.get(k);
  		}
  		if(o!=null){
  			put(k,o);
  		}
  	}
  	
  	return o;
  }
  
  public void set(String key,Object value)
  {
    put(key,value);  
  }  
  
  public boolean have(String key)
  {
    // containsKey is true even for a stored null. Unlike get, a value found in the request or
    // session is not cached.
    boolean haskey = containsKey(key);
    if(!haskey && hasLanbeza){
	  haskey = req.getParameter (key) != null;
	  if(!haskey){
		haskey = hs.get(key) != null;
	  }
    }
    return haskey;
  }
  
  public Object shift(String key){
  	// Going through get caches a request or session value and then removes it. The request and
  	// session are untouched, so a later get fetches it again.
  	Object o = get(key);
  	remove(key);
  	return o;
  }
  
  public String shiftString(String key){
    return (String) shift(key);
  }
  
  public String shiftStr(String key){
  	String ret = shiftString(key);
  	return (ret == null ? "" : ret);
  }
  
  public int shiftInt(String key){
  	// Casts without parsing, unlike getInt, so a String value such as a request parameter throws
  	// ClassCastException.
  	return (Integer)shift(key);
  }
  
  public long shiftLong(String key){
  	return (Long)shift(key);
  }
  
  public float shiftFloat(String key){
  	return (Float)shift(key);
  }
  
  public double shiftDouble(String key){
  	return (Double)shift(key);
  }
  
  public char shiftChar(String key){
  	return (Character)shift(key);
  }
  
  public boolean hasLanbeza(){
  	return hasLanbeza;
  }
  
  /**
   * 去掉不能序列化的数据
   */
  public void removeUnSerializble(){
  	//移除Jacper
  	if(hasLanbeza){
  		// Connection names remain in conName after their entries are removed.
  		remove("lanbeza");
  	}
  	//移除所有的Connection
  	String[] names = getAllConnectionName();
  	if (names == null){
    	return;
    }
  	for(String name : names){
  		remove(name);
  	}
  }
}
