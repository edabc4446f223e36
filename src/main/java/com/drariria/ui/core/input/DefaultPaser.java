/*
 * Fills a JSON object of default values keyed by each column's physical name by overriding the
 * per-column hooks of ColumnDivider. Auto-increment, creation date and creator fields are written
 * only when isInsert is true, while operator fields and the current date are written on every
 * pass. Operator details come from the user found by the userId in the parameters. Dictionary
 * columns have their default turned into a text/value pair.
 */
package com.drariria.ui.core.input;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.AttributeDict;
import com.drariria.database.AttributeSequence;
import com.drariria.database.Column;
import com.drariria.database.ColumnDivider;
import com.drariria.dictionary.Dict;
import com.drariria.dictionary.DictFactory;
import com.drariria.ui.core.parser.DictParser;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultPaser extends ColumnDivider {
   protected boolean isInsert=false;
   /**
    * The constructor replaces this empty object with the caller's, and every handler writes into
    * that same object, so the caller sees the results.
    */
   protected JSONObject defaultValue=new JSONObject();
   
   /**
    * Wraps CoreUtils' text/value JSON in a JSONValue; the dictionary handler uses it.
    */
   protected JSONValue v(String text,String value) {
		return new JSONValue(CoreUtils.createTextValueJSON(text, value));
	}
	public DefaultPaser(JSONObject defaultValue){
	   this.defaultValue=defaultValue;
   }
	public boolean isInsert() {
		return isInsert;
	}
	public void setInsert(boolean isInsert) {
		this.isInsert = isInsert;
	}
	@Override
	protected boolean beforeDeal(Param param,Column c) throws Exception{
		return true;	
   }

	@Override
	protected void afterDeal(Param param,Column c) throws Exception{
		
   }
	@Override
	protected void SpecialSetAutoIncrease(Param param,Column c) throws Exception{
		// The next sequence value is fetched only on insert, so updates never call getNext.
		if(isInsert){
			AttributeSequence att=(AttributeSequence) c.getAttribute("sequence");
			// A column handled as auto-increment but without a "sequence" attribute stops the
			// whole pass with an Err.
			if(att==null){
				throw new Err(Err.DEFINED_ERROR,"关联表中，自增列设定错误，可能是由于系统升级或元数据损坏造成错误。","<ol><li>1、返回应用管理->数据库管理。</li><li>2、找到关联的表，找到特殊选项为'自动增长的列'</li><li>3、在列修改界面中，先将特殊选项设为空，点击保存</li><li>4、再打开列修改界面，重新设为自动增长，点击保存</li></ol>");
			}
			defaultValue.put(c.getPname(), att.getNext(param.getConnection("plat")));
		}
	}
	@Override
	protected void SpecialSetCreateDate(Param param,Column c) throws Exception{
		if(isInsert){
			SpecialSetNow(param,c);
		}
   }
	
	@Override
	protected void SpecialSetCreatorDeptID(Param param,Column c) throws Exception{	
		if(isInsert){
			SpecialSetOperatorDeptName(param,c);
		}
	}
	
   @Override
	protected void SpecialSetCreatorUserID(Param param,Column c) throws Exception{
	   if(isInsert){
		   SpecialSetOperatorUserID(param,c);
		}
	}
   @Override
	protected void SpecialSetCreatorDeptName(Param param,Column c) throws Exception{
	   if(isInsert){
		   SpecialSetOperatorDeptName(param,c);
		}
	}
	
	 @Override
	protected void SpecialSetCreatorUserName(Param param,Column c) throws Exception{
		if(isInsert){
			SpecialSetOperatorUserName(param, c);			
		}
	}
	
	@Override
	protected void SpecialSetNow(Param param,Column c) throws Exception {
		// The pattern gives a four-digit year with a zero-padded month and day, separated by
		// slashes, in the JVM's default time zone.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
		
		defaultValue.put(c.getPname(), sdf.format(new Date()));
	}	
	
	@Override
	protected void SpecialSetOperatorDeptID(Param param,Column c) throws Exception {
		User u = CertManager.getUser(param.getString("userId"));
		// An unknown user leaves the key unset, and the same holds for the other user lookups
		// below.
		if (u != null) {
			Dept d = u.getDept();
			defaultValue.put(c.getPname(),String.valueOf( d.getDeptId()));
		}		
	}
	@Override
	protected void SpecialSetOperatorDeptName(Param param,Column c) throws Exception {
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
			defaultValue.put( c.getPname(), u.getDept().getName());
		}	
	}	
	
	@Override
	protected void SpecialSetOperatorUserID(Param param,Column c) throws Exception{
		// Writes the raw userId without a user lookup, so the key is set even for an unknown user.
		defaultValue.put(c.getPname(),param.getString("userId"));
	}
	
	@Override
	protected void SpecialSetOperatorUserName(Param param,Column c) throws Exception{
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
			defaultValue.put( c.getPname(), u.getRealName());
		}
	}

	@Override
	protected void SpecialSetOperatorOrgID(Param param,Column c) throws Exception{
		SpecialSetOperatorDeptName(param, c);
	}
	
	@Override
	protected void SpecialSetOperatorOrgName(Param param,Column c) throws Exception{
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
				defaultValue.put( c.getPname(), u.getOrganization().getName());
		}
	}
	@Override
	protected void SpecialSetDict(Param param,Column c) throws Exception{
		AttributeDict attd=(AttributeDict) c.getAttribute("option_id");
		if(attd==null||param== null){
			throw new Err(Err.DEFINED_ERROR,"列{0}(id:{1})未关联字典或被关联字典被删除",new String[]{c.getLname(),c.getId()+""},
					"<ol><li>1、返回应用管理->模块设计，查到引用的表。</li><li>2、到数据库管理，查看表上绑定的字典是否已被删除，请重建字典或重新绑定其它字典</li></ol>");
		}
		InputColumn ic=(InputColumn)c;
		Dict d=null;
		Connection conPlat=param.getConnection("plat");
		// A column-level optionId takes priority over the table attribute's dictionary; a
		// non-numeric optionId makes parseLong throw.
		if(ic.getOptionId().length()>0){
			d=DictFactory.getInstance().getDict( conPlat,Long.parseLong(ic.getOptionId())  );
		}else{
			d=attd.getDict(conPlat);
		}
		if(d==null){
			// The message names the missing dictionary id only when the column's own optionId was
			// used.
			if(ic.getOptionId().length()>0){
				throw new Err(Err.DEFINED_ERROR,"列{0}(id:{1})被关联的字典(id:{2})未找到",new String[]{c.getLname(),c.getId()+"",ic.getOptionId()},
						"<ol><li>1、返回应用管理->模块设计，查到引用的表。</li><li>2、到数据库管理，查看表上绑定的字典是否已被删除，请重建字典或重新绑定其它字典</li></ol>");
			}
			throw new Err(Err.DEFINED_ERROR,"用户自定义的字典被删除，请重新定义。","<ol><li>在字典管理中增加字典，请重建字典或重新绑定其它字典</li></ol>");
		}	
		String dv="";
		
		// A value already present, set by the caller or an earlier handler, wins over the
		// dictionary's own default.
		if(defaultValue.has(c.getPname()) ){
			dv=defaultValue.getString(c.getPname());
		}else{
			dv=d.getDefaultValue() ;
		}		
		// Hidden columns and empty values keep the raw value; otherwise it becomes a text/value
		// pair whose text is looked up in the dictionary chosen above.
		if(dv!=null&&!dv.equals("")&&!ic.isHideFlag()){
			defaultValue.put( c.getPname(),v(DictParser.parseText(param.getConnection("plat"), d.getId(), dv) ,dv));
		}	
	}
	
}
