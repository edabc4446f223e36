/*
 * Loads a UTF-8 Properties dictionary for one locale from a folder under the js_lib system
 * property. load reads the file chosen by getFile and sets loaded only when the read succeeds;
 * when the file is missing nothing changes. Until then size, copyTo and getReferenceTable report
 * an empty dictionary, and exists always answers true.
 */
package com.drariria.i18n.runtime.dict;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * JCP国际化字典。
 * @see com.drariria.i18n.runtime.dict.Dictionary
 * @see java.util.Properties
 */
public class JcpDictionary extends Dictionary {

	protected Properties referenceTable ;
	protected Properties fileTable ;
	public static final String path = (String)KingleSystem.getProperty("js_lib");
	
	public JcpDictionary(String locale, String name) {
		super(locale, name);
	}

	@Override
	public void clear() {
		this.referenceTable = null ;
		this.loaded = false ;
	}

	@Override
	public void copyTo(Map<String, String> map) {
		if ( this.size() > 0 ) {
			Iterator<?> it = referenceTable.keySet().iterator() ;
			String key = null ;
			while ( it.hasNext() ) {
				key = it.next().toString() ;
				map.put( key , referenceTable.getProperty( key ) ) ;
			}
		}		
	}

	@Override
	public void load(Param param) {
		if ( loaded ) {
			return ;
		}
	
		File prop = getFile() ;
		
		InputStreamReader isr = null ;
		if ( prop.exists() ) {

			try {
				referenceTable = new Properties();
				isr = new InputStreamReader(new FileInputStream(prop),"UTF-8") ;
				referenceTable.load( isr ) ; 
				loaded = true ;
			}catch( Exception e){
				Log.error( "JCP国际化字典["+this.getName()+"]载入错误。");
			}finally{
				try {
					// The reader is closed whether or not loading failed, and a close error is
					// ignored.
					if ( isr != null ) isr.close() ;
				} catch (IOException e) {
					//donothing
				}
			}
			
		}
	}
	

	
	protected File getFile(){
		String p = "" ;
		// A name containing "usr" anywhere gets its own folder: "usr.app" with "en" gives
		// js_lib/usr/app/lang/en.properties, while "core" shares js_lib/lang/en.properties.
		if ( this.getName().indexOf( "usr" ) == -1 ) {
			p = path + File.separator + "lang"+File.separator + this.locale + ".properties" ;
		} else { 
			p = path + File.separator+ this.getName().replace('.',File.separatorChar)+File.separator+"lang"+File.separator +this.locale + ".properties" ;
		}
		
		return new File( p ) ;
	}
	
	public Properties getProperties(){
		// Returns the live table, not a copy; it is null until load finds a file, and after clear.
		return referenceTable ;
	}

	@Override
	public int size() {
		return loaded ? referenceTable.size() : 0;
	}
	
	@Override
	public boolean exists(Param param) {
		return true;
	}
	
	public String[][] getReferenceTable(){
		String[][] tabArr = null ;
		ArrayList<String[]> tabList = new ArrayList<String[]>() ;
		String[] arr = null ;
		String key = null ;
		String value = null ;
		String fileName = null ;
		// Before a successful load this yields an empty array; each row is key, value and the same
		// file name twice.
		if ( size() > 0 ) {
			Enumeration<Object> its = referenceTable.keys() ;
			while ( its.hasMoreElements() ) {
				key = its.nextElement().toString() ;
				value = referenceTable.getProperty( key ) ;
				// fileTable is never assigned here, so the file name stays null when it is absent.
				fileName = fileTable == null ? null : fileTable.getProperty( key );
				arr = new String[4] ;
				arr[0] = key ;
				arr[1] = value ;
				arr[2] = fileName ;
				arr[3] = fileName ;
				tabList.add( arr ) ;
			}
		}
		
		tabArr = new String[tabList.size()][4];
		tabList.toArray(tabArr) ;
		return tabArr ;
	}
}
