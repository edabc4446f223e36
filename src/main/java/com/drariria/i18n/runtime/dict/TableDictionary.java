/*
 * Loads translations for one locale from the i18n_index table of the plat connection, where the
 * locale names the column to read. Each row is index key, translated text and object id. copyTo
 * maps key to text, and getReferenceTable returns the rows themselves, null before load or after
 * clear.
 */
package com.drariria.i18n.runtime.dict;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;

import java.util.Map;

/**
 * Table国际化字典类。
 * 
 * @see com.drariria.i18n.runtime.dict.Dictionary
 */
public class TableDictionary extends Dictionary{
	protected String[][] referenceTable;
	
	/**
	 * Table国际化字典类
	 * @param locale 语系
	 * @param dictName 字典名称
	 */
	public TableDictionary( String locale , String dictName ) {
		super(locale, dictName);
	}

	@Override
	public void load(Param param) {
		if ( loaded ) {
			return ;
		} 
		
		try {
			final Connection con = param.getConnection( "plat" ) ;

			// Only rows with a value for this locale come back, so size counts translated keys.
			this.referenceTable = con.get("select index_key,"+locale+",object_id from $[plat].i18n_index where " + locale + " is not null") ;
			loaded = true ;
		} catch (Exception e) {
			e.printStackTrace() ;
			Log.error( "Table国际化字典载入错误。");
		}
	}

	@Override
	public void copyTo(Map<String, String> map) {
		if ( this.size() > 0 ) {
			for ( String[] r : referenceTable ){
				// For duplicate index keys, the later row's text is kept.
				if ( map.containsKey( r[0] ) ) {
					map.remove( r[0] ) ;
				}
				map.put( r[0] , r[1] ) ;
			}
		}
	}

	@Override
	public void clear() {
		this.referenceTable = null ;
		this.loaded = false ;
	}
	
	@Override
	public int size() {
		return loaded ? referenceTable.length : 0;
	}
	
	public boolean exists(Param param) {
        return true;
	}
	
	public String[][] getReferenceTable(){
		return referenceTable ;
	}
}
