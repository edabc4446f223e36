/*
 * Builds a JavaScript text dictionary for one locale by scanning page and script files for texts
 * marked with .loc() and pairing each with a translation from the locale's .jss file. load parses
 * that file into a flat text-to-translation object, then records the marked texts per scanned file
 * in referenceTable, keyed by file name. size counts those files rather than texts. copyTo
 * flattens the groups into one map, and getReferenceTable returns one row per text.
 */
package com.drariria.i18n.runtime.dict;

import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Files;
import com.drariria.util.Log;
import com.drariria.util.Search;
import org.json.JSONException;
import org.json.JSONObject;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * JavaScript国际化词典。
 */
public class JsDictionary extends Dictionary{
	
	protected JSONObject referenceTable ; //需要是哟给的参照表
	public static final String path  = (String)KingleSystem.getProperty("js_lib");
	
	/**
	 * Js国际化字典。
	 * @param locale
	 * @param name
	 */
	public JsDictionary(String locale, String name) {
		super(locale, name);
	}

	@Override
	public void clear() {
		this.referenceTable = null ;
		this.loaded = false ;
	}

	@Override
	public void copyTo(Map<String, String> map) {
		if ( this.size() > 0 ){
			Iterator<?> its = referenceTable.keys() ;
			String key = null ;
			while( its.hasNext() ) {
				key = its.next().toString() ;
				try {
					JSONObject tempObj = referenceTable.getJSONObject( key ) ;
					Iterator<?> childIts = tempObj.keys() ;
					while ( childIts.hasNext() ) {
						String childKey = childIts.next().toString() ;
						map.put( childKey , tempObj.getString( childKey ) ) ;
					}
				} catch (JSONException e) {
					Log.error( "Js国际化字典["+key+"]载入错误。");
				}
			}
		}		
	}
	
	@Override
	public int size() {
		return loaded ? referenceTable.length() : 0;
	}
	
	protected File getFile(){
		// Example: name "js:app.main" and locale "en" give js_lib/app/main/lang/en.jss.
		String p = path + File.separator+ this.getName().replace('.',File.separatorChar) ;
		return new File( p + File.separator+"lang"+File.separator +this.locale + ".jss" ) ;
	}
	
	@Override
	public void load(Param param) {
		JSONObject transObj = new JSONObject() ;
		if ( loaded ) {
			return ;
		}
	
		File file = getFile() ;
		if ( file.exists() ){
			try {
				String content = I18nUtils.readUTF8(file) ;
				
				// Keeps only the span from the first '{' to the last '}', so text around a JSON
				// object, such as an assignment, is dropped; a file with no brace makes substring
				// throw, which the catch below reports.
				content = content.substring(content.indexOf('{') , content.lastIndexOf('}') + 1 ) ;
				transObj = new JSONObject( content ) ;
				// A map written back is grouped by file name; its texts are gathered into one object.
				transObj = flattenByFile( transObj ) ;
			} catch (Exception e) {
				e.printStackTrace() ;
			}
		}
		
		// Set even when the translations file is missing or unreadable, so later calls skip both
		// the parse and the scan.
		loaded = true ;
		// Texts already taken, shared across all scanned files, so a text is listed only under the
		// first file where it appears.
		HashSet<String> transSet = new HashSet<String>() ;
		referenceTable = new JSONObject() ;
		try {
			// The folder holding lang, which is the dictionary's own folder; only files directly
			// in it are scanned.
			File dir = file.getParentFile().getParentFile() ;
			File[] files = dir.listFiles() ;
			String path = null ;
			JSONObject tempObj = null ;
			for ( int j = 0 ; j < files.length ; j ++ ){
				path = files[j].getCanonicalPath() ;
				if ( path.endsWith( ".jss" ) || path.endsWith( ".html" ) || path.endsWith( ".htm" ) ) {
					tempObj = new JSONObject(); 
					String[] lines = Files.readString( files[j] ,"UTF-8") ;
					String[] textArr = null ;
					String line = null ;
					for(int m = 0 ; m < lines.length ; m ++){
						line = lines[m] ; 
						textArr = Search.getVerseKeys( line  , "'" , "'.loc()" ) ;
						if( textArr != null ) {
							for ( int k = 0 ; k < textArr.length  ; k++ ) {
								if ( ! transSet.contains( textArr[k] ) ){
									transSet.add( textArr[k] ) ;
									if ( transObj.isNull( textArr[k] ) ){
										// A text with no translation, or a null one, gets a single
										// space as its value.
										tempObj.put( textArr[k] , " " ) ;
									} else {
										tempObj.put( textArr[k], transObj.getString( textArr[k] ) ) ;
									}
								}
							}
						}
						textArr = Search.getVerseKeys( line  , "\"" , "\".loc()" ) ;
						if ( textArr != null ) {
							for ( int k = 0; k < textArr.length ; k ++ ) {
								// Text up to and including the last single quote is dropped, so
								// "a'b" becomes "b".
								if ( textArr[k].indexOf( "'" ) != -1 ) {
									textArr[k] = textArr[k].substring( textArr[k].lastIndexOf( "'" ) + 1 , textArr[k].length() ) ;
								}
								if ( ! transSet.contains( textArr[k] ) ){
									transSet.add( textArr[k] ) ;									
									if ( transObj.isNull( textArr[k] ) ) {
										tempObj.put( textArr[k] , " " ) ;
									} else {
										tempObj.put( textArr[k], transObj.getString( textArr[k] ) ) ;
									}
								}
							}
						}
					}
					// A file with no marked texts still gets an empty group.
					referenceTable.put( files[j].getName() , tempObj ) ;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace() ;
		}
	}

	/**
	 * Gathers the texts of a map grouped by file name into one object; a top-level text that is
	 * not a group is kept as it is.
	 */
	protected static JSONObject flattenByFile( JSONObject transObj ) throws JSONException {
		JSONObject flatObj = new JSONObject() ;
		Iterator<?> fileKeys = transObj.keys() ;
		while ( fileKeys.hasNext() ) {
			String fileKey = fileKeys.next().toString() ;
			JSONObject fileObj = transObj.optJSONObject( fileKey ) ;
			if ( fileObj == null ) {
				// Example: {"a.html":{"Save":"S1"},"b.jss":{"Save":"S2"},"x":"y"} gives "x" mapped
				// to "y" and "Save" mapped to whichever group's value is read last, since later
				// groups overwrite earlier ones.
				flatObj.put( fileKey , transObj.get( fileKey ) ) ;
				continue ;
			}
			Iterator<?> textKeys = fileObj.keys() ;
			while ( textKeys.hasNext() ) {
				String textKey = textKeys.next().toString() ;
				flatObj.put( textKey , fileObj.get( textKey ) ) ;
			}
		}
		return flatObj ;
	}

	@Override
	public boolean exists(Param param) {
		return true;
	}

	@Override
	public String[][] getReferenceTable() {
		String[][] tabArr = null ;
		ArrayList<String[]> tabList = new ArrayList<String[]>() ;
		String[] arr = null ;
		JSONObject tempObj = null ;
		String key = null ;
		String value = null ;
		String fileName = null ;
		if ( size() > 0 ) {
			Iterator<?> its = referenceTable.keys() ;
			fileName = null ;
			while ( its.hasNext() ) {
				fileName = its.next().toString() ;
				try {
					tempObj = referenceTable.getJSONObject( fileName );
					Iterator<?> childIts = tempObj.keys() ;
					while ( childIts.hasNext() ) {
						key = childIts.next().toString() ;
						value = "" ;
						// Null translations become an empty string; each row is text, translation
						// and the file name twice.
						if ( ! tempObj.isNull( key ) ) {
							value = tempObj.getString( key ) ;
						} 
						arr = new String[4] ;
						arr[0] = key ;
						arr[1] = value ;
						arr[2] = fileName ;
						arr[3] = fileName ;
						tabList.add( arr ) ;
					}
				} catch (JSONException e) {
					Log.error( "Js国际化字典["+fileName+"]载入错误。");
				}
			}
		}	
		// toArray stores the four-element rows built above into this array, so each row keeps four
		// entries despite the width given here.
		tabArr = new String[tabList.size()][3];
		tabList.toArray(tabArr) ;
		return tabArr ;
	}

}
