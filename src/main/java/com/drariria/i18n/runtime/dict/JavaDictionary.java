/*
 * Loads a Properties dictionary for one locale, first from a file under a resource folder and
 * otherwise from the class path. The folder comes from a system property, or is derived once in
 * the static block and created if absent. load fills referenceTable and sets loaded only on a
 * successful read. size, copyTo and getReferenceTable read that table.
 */
package com.drariria.i18n.runtime.dict;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * Java语言文字国际化字典。
 * @see com.drariria.i18n.runtime.dict.Dictionary
 * @see java.util.Properties
 */
public class JavaDictionary extends Dictionary {
				public static String path = (String)KingleSystem.getProperty("java_source_lib");
				protected Properties referenceTable ;
	static {
			 // When java_source_lib is unset, the folder is derived from js_lib: for "/w/js" the
			 // parent "/w" is joined with "java", giving "/w/java/resource".
			 if ( path  == null ) {
					 path = (String)KingleSystem.getProperty("js_lib");
					 File web = new File( path ) ;
					 path = web.getParent() + File.separator + "java"+ File.separator + "resource" ;
					 web = new File( path ) ;
					 if ( ! web.exists() ) {
							 web.mkdirs() ;
					 }
			 }						 
	};

	
	public JavaDictionary(String locale, String name) {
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
				Set<Entry<Object, Object>> es = referenceTable.entrySet() ;	
				for ( Map.Entry e : es ) {
						String key = e.getKey().toString() ;
						String value = e.getValue().toString() ;
						map.put( key , value ) ;
				}
		}
	}

	@Override
	public void load(Param param) {
		if ( loaded ) {
			return ;
		} 
		
		File u = getFile();
		
		// A fresh empty table is set before reading, so a failed load leaves it empty, with loaded
		// still false and size 0.
		referenceTable = new Properties() ;
		if ( u.exists() ) {  
			try{				
				// The file is read as UTF-8, while the class-path branch below uses
				// Properties.load(InputStream), which reads ISO-8859-1 with escapes.
				referenceTable.load(new InputStreamReader(new FileInputStream(u),"UTF-8")) ;
				loaded = true ;
			}catch(Exception e ){
				Log.error( "JAVA国际化字典["+this.getName()+"]载入错误。");
			}
			
		} else {
			URL url = getLoader().getResource( getFileName() );
			if ( url != null ){
				try {
					referenceTable.load( url.openStream() );
					loaded = true ;
				} catch (Exception e) {
					Log.error( "JAVA国际化字典["+this.getName()+"]载入错误。");
				}
			}			
		}
	}

	protected String getFileName(){
		// Example: name "java:com.a.Msg" and locale "en" give com/a/Msg/lang/en.properties, using
		// the platform separator.
		return this.getName().replace('.',File.separatorChar)+File.separatorChar+"lang"+File.separatorChar+this.locale+".properties" ;
	}
	
	protected File getFile(){
		return new File( this.path + File.separatorChar + this.getFileName() ) ;
	}
	
	
	private ClassLoader getLoader(){
		ClassLoader cl = getClass().getClassLoader(); 
		 
		 // Only when this class has no loader does it take one from a class in the array
		 // getClassContext returns, falling back to the system class loader.
		 if ( cl == null ) {
			 Class[] stack = getClassContext() ;
			 Class c = stack[2] ;
			 
			 cl = c == null ? null : c .getClassLoader() ;
	         if (cl == null) {
	        	 cl = ClassLoader.getSystemClassLoader();
	         }				 
		 }
		 
	     return cl;
	}
	
	private static native Class[] getClassContext();
	
	@Override
	public int size() {
		return loaded ? referenceTable.size() : 0;
	}

	@Override
	public boolean exists( Param param  ) {
        ClassLoader loader = getLoader() ;
		// Checks the class path only, not the file under path that load tries first.
		URL u =  loader.getResource( this.getFileName() );
		if ( u != null ) {
			return true;
		} 
	
		return false;
	}
	
	public String[][] getReferenceTable(){
		// Each row holds key, value, the full prefixed name and the name after the colon.
		final String[][] arr = new String[ this.size() ][4] ;
		int i = 0 ;
		Set<Entry<Object, Object>> es = referenceTable.entrySet() ;	
		for ( Map.Entry e : es ) {
				arr[i][0] = e.getKey().toString() ;
				arr[i][1] = e.getValue().toString() ;
				arr[i][2] = this.name ;
				arr[i][3] = this.getName() ;
				i ++ ;
		}
		return arr ;
	}
}// end JavaDictionary
