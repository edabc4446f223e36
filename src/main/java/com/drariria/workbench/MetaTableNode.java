/*
 * Handles deleting or exporting to XML a metadata table through a chain of inherited xmlCompile
 * calls. The chain covers object_base, meta_table, meta_column, meta_constraint,
 * meta_constraint_detail and meta_appendix, then app_query with its columns, imports and params,
 * and finally a_app_globnum. Later steps take their ids from itemHash keys named after earlier
 * tags (META_TABLE_OBJ_OBJECT_ID, TAB_QUERY_QUERY_ID), so the order of calls matters. drop also
 * hands the table to the designer that MetaFactory returns for this id, while getXML only runs the
 * chain in "xml" mode.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.database.MetaFactory;
import org.json.JSONArray;

import java.util.Hashtable;

/*******************************************************************************
 * 基础表的树节点
 */
public class MetaTableNode extends ObjectNode {
	private static final long serialVersionUID = 1808761350440015281L;

	public MetaTableNode(String objectId,String object_name,int object_type){
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat,Hashtable<String, String> itemHash,JSONArray installArray,String systemId,String userId)
	{
		// The interface drop always passes metaDataOnly as false; a caller that wants true must
		// call the six-argument overload directly.
		return this.drop(conPlat,itemHash,installArray,false,systemId,userId);
	}

	/**
	 * Runs the delete chain and then the designer drop for this.id, passing metaDataOnly through
	 * unchanged. An exception from either step is printed and swallowed, so the caller gets
	 * itemHash in whatever state it had reached.
	 */
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray, boolean metaDataOnly, String systemId, String userId) {
		try {
			// Presetting "0" lets the three TAB_QUERY_QUERY_ID null checks in processObject pass
			// in delete mode, so the query column, import and param steps run with "0" unless an
			// earlier step replaces it.
			itemHash.put("TAB_QUERY_QUERY_ID", "0");

			itemHash = this.processObject(conPlat, "delete", itemHash, installArray, systemId, userId);

			// This runs only after processObject returns normally; if the chain throws, the
			// designer is never called.
			MetaFactory.getObjectDesigner(this.id).drop(conPlat, metaDataOnly, userId);
		} catch (Exception e) {
			e.printStackTrace();
		}


		return itemHash;
	}
	@Override
	public Hashtable<String, String> getXML(Connection conPlat,Hashtable<String, String> itemHash,JSONArray installArray){
		itemHash = this.processObject(conPlat, "xml", itemHash,installArray, "","");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId,String userId){
		String comment = "程序对象定义";
		itemHash = this.xmlCompile(conPlat ,"object_base","object_id","META_TABLE_OBJ" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "基础表";
		itemHash = this.xmlCompile(conPlat ,"meta_table","object_id","META_TABLE" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "表列";
		itemHash = this.xmlCompile(conPlat ,"meta_column","object_id","META_COLUMN" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "约束";
		itemHash = this.xmlCompile(conPlat ,"meta_constraint","object_id","META_CONSTRAINT" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "约束字段";
		itemHash = this.xmlCompile(conPlat ,"meta_constraint_detail","object_id","META_CONSTRAINT_DETAIL" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "表扩展";
		itemHash = this.xmlCompile(conPlat ,"meta_appendix","object_id","META_APPENDIX" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "查询基础定义";
		// The query step is matched on the object id read back from itemHash, not on this.id. That
		// key must exist by this point, or toString throws a NullPointerException, which drop
		// catches but getXML does not.
		itemHash = this.xmlCompile(conPlat ,"app_query","object_id","TAB_QUERY" ,itemHash.get("META_TABLE_OBJ_OBJECT_ID").toString() ,type , comment,itemHash,installArray,systemId,userId);
		// In xml mode this step runs only if the caller or the TAB_QUERY step has put
		// TAB_QUERY_QUERY_ID into itemHash. Each of the three checks reads the key again, so if a
		// step removes it, the steps after it are skipped.
		if(itemHash.get("TAB_QUERY_QUERY_ID") != null){
			comment = "查询列定义";
			itemHash = this.xmlCompile(conPlat ,"app_query_column","query_id","TAB_QUERY_COLUMN" ,itemHash.get("TAB_QUERY_QUERY_ID").toString() ,type , comment ,itemHash,installArray,systemId,userId);
		}
		if(itemHash.get("TAB_QUERY_QUERY_ID") != null){
			comment = "查询导入定义";
			itemHash = this.xmlCompile(conPlat ,"app_query_import","query_id","TAB_QUERY_IMPORT" ,itemHash.get("TAB_QUERY_QUERY_ID").toString() ,type , comment,itemHash,installArray,systemId,userId);
		}
		if(itemHash.get("TAB_QUERY_QUERY_ID") != null){
			comment = "查询参数定义";
			itemHash = this.xmlCompile(conPlat ,"app_query_param","query_id","TAB_QUERY_PARAM" ,itemHash.get("TAB_QUERY_QUERY_ID").toString() ,type , comment,itemHash,installArray,systemId,userId);
		}
		comment = "序列";
		// The sequence table is matched on tab_id against the same object id as the query step.
		itemHash = this.xmlCompile(conPlat ,"a_app_globnum","tab_id","TAB_A_APP_GLOBNUM" ,itemHash.get("META_TABLE_OBJ_OBJECT_ID").toString() ,type , comment,itemHash,installArray,systemId,userId);

		return itemHash;

	}
}
