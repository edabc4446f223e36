/*
 * Writes notification rows for the one user who finished the most recent history step of a
 * workflow entry, as a FunctionProvider step function. It reads the CTRL_NOTIFY row named by the
 * "parent_id" argument and renders its content through FreeMarker over a model from NotifyUtils.
 * It then appends that step's caller's real name and comment to the content. For each
 * comma-separated notify kind it inserts an inform row and an inform_user row on the "utils"
 * connection. The transient vars must carry "entry", "configuration" and "store", and the outer
 * catch logs failures without rethrowing them.
 */
package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.util.NotifyUtils;
import com.drariria.workflow.FunctionProvider;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.drariria.workflow.config.Configuration;
import com.drariria.workflow.spi.Step;
import com.drariria.workflow.spi.WorkflowEntry;
import com.drariria.workflow.spi.WorkflowStore;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyCaller implements FunctionProvider {

	private static final Log log = LogFactory.getLog(Notify.class);

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException, StoreException {
		try {
		    
		WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
		
		EasyConnection conPlat =
			ConnectionManager.currentManager().getConnection("plat");
		Configuration config =
			(Configuration) transientVars.get("configuration");
		VariableResolver variableResolver = config.getVariableResolver();
		
		//根据ID查找通知类型，回执类型，标题，内容，回执Id,及查询Id
		String parent_id = (String)args.get("parent_id");
		Object[] result = null;
		// The indexes into result follow this select list: result[0] is notify_type, result[3] is
		// content and result[4] is subject.
		String sql = "select notify_type,query_id,address_item,content,subject,report_id from $[plat].CTRL_NOTIFY where object_id=?";
		String[] param1 = new String[]{
				parent_id
			};
		try {
			result = conPlat.queryBinaryRow(sql, param1);
		} catch (IOException e) {
			log.error("查询错误",e);
		}
		
		// If the query threw IOException, result is still null, so this line throws and the outer
		// catch ends the call with no rows written.
		String notifyType = result[0].toString();
		String[] notifyTypes = notifyType.split(",");
		String replacedContent = "";
		
		String notifyContent = result[3].toString();
		String[] tableArray = NotifyUtils.getTableArray(notifyContent);
		Map<String, Map> root = new HashMap<String, Map>();
		//获得Map
		String instancId = entry.getWorkflowName();//获得实例ID
		// The model is keyed by the table names found in the content and built from the entry's
		// workflow name. The email title template reuses it further down.
		root = NotifyUtils.getTableHash(conPlat, instancId, tableArray, ps, root);
		
		freemarker.template.Configuration cfg = new freemarker.template.Configuration();
			cfg.setObjectWrapper(new DefaultObjectWrapper());
			
			try {
				Reader reader =  new StringReader(notifyContent);
				
				Template temp = new Template("notifyText", reader, cfg);
				StringWriter out=new StringWriter();
				temp.process(root , out);
				replacedContent = out.toString();
				replacedContent = NotifyUtils.replaceSpan(replacedContent);
				
			} catch (Exception e) {
				// After a failure replacedContent stays "", so only the approver line appended
				// below reaches the rows.
				log.error("查询错误,模板错误",e);
			}
		
		//获取历史步骤中的执行人
		WorkflowStore store = (WorkflowStore) transientVars.get("store");
		List historySteps = store.findHistorySteps(entry.getId());
		String caller = "";
		String comment = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
		Date latest;
		try {
			// latest starts at a fixed early date. A step takes over only when its finish date is
			// strictly later, so among steps with equal finish dates the first in list order wins.
			latest = sdf.parse("1990-01-01");
		
		Iterator iterator = historySteps.iterator();
		while (iterator.hasNext()) {
			Step step = (Step) iterator.next();
			Date date = step.getFinishDate();
			
			if(date.after(latest)){
				latest = date;
				caller = step.getCaller();
				comment = step.getComment();
			}
		}
		}
		catch (Exception e) {
			// A step with a null finish date makes date.after throw. This catch then ends the scan
			// and keeps the caller and comment found so far, which are empty strings if no step
			// qualified yet.
			e.printStackTrace();
		}
		
		//用人的name获取用户------------------------------------------------
		User user = CertManager.getUser(caller);
		String realName = user.getRealName();
		String address = "";
		
		EasyConnection conUtil =
			ConnectionManager.currentManager().getConnection("utils");
		
		//原始数据拼加审批人和审批结果信息
		replacedContent += "\r\n";
		replacedContent += "审批人:" + realName + "," + "审批结果:" + comment; 
		
		// Only one user is involved, so each kind writes at most one inform and inform_user pair.
		// Kinds outside "0" to "3" write nothing.
		for (int kk = 0; kk < notifyTypes.length; kk++) {				
			if (notifyTypes[kk].equals("0")
					|| notifyTypes[kk].equals("1")
					|| notifyTypes[kk].equals("3")) {// 站内信,MSN,浏览器通知
				if (notifyTypes[kk].equals("0")) {
					address = user.getUserId();
				}
				if (notifyTypes[kk].equals("1")) {
					address = user.getMsn();
				}
				if (notifyTypes[kk].equals("3")) {
					address = user.getCeller();
				}
				// An empty address for the chosen getter skips this kind. Otherwise the combined
				// text becomes the inform title, with both counters and the receiver status set to
				// "0".
				if(!address.equals("")){
					String informId = UUID.randomUUID().toString();
					sql = "insert into $[utils].inform (inform_id, inform_title, inform_kind, entry_date, entry_person, send_num, receive_num)" +
							" values(?,?,?,$getdate(),?,?,?) ";
					
					param1 = new String[] { informId, replacedContent,
							notifyTypes[kk], "系统管理员", "0", "0" };	
					
					conUtil.exec(sql, param1);
					
					sql = "insert into $[utils].inform_user (inform_id, receiver, status)" +
							" values(?,?,?) ";
					
					param1 = new String[] {
							informId, address, "0" };	
					
					conUtil.exec(sql, param1);
				}
			} else {
				if (notifyTypes[kk].equals("2")) {// email
					
					String replaceTitle = "";
					try {
						// For email, the subject column is rendered against the same root and then
						// passed through the configuration's VariableResolver before it is stored
						// as the title.
						Reader titleReader =  new StringReader(result[4].toString());
						Template titleTemplate = new Template("notifyTitle",titleReader , cfg);
						StringWriter out=new StringWriter();
						titleTemplate.process(root , out);
						replaceTitle = out.toString();
						replaceTitle = NotifyUtils.replaceSpan(replaceTitle);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String subject = replaceTitle;
					subject = variableResolver.translateVariables(subject, transientVars, ps).toString();					
					address = user.getEmail();
					if(!address.equals("")){
						String informId = UUID.randomUUID().toString();
						sql = "insert into $[utils].inform (inform_id, inform_title, content, inform_kind, entry_date, entry_person, send_num, receive_num)" +
								" values(?,?,?,?,$getdate(),?,?,?) ";
							
						param1 = new String[] { informId, subject,replacedContent,
								notifyTypes[kk], "系统管理员", "0", "0" };	
							
						// This is the only insert that fills the content column, and it uses
						// execLarge instead of exec.
						conUtil.execLarge(sql, param1);
							
						sql = "insert into $[utils].inform_user (inform_id, receiver, status)" +
								" values(?,?,?) ";
							
						param1 = new String[] {
								informId, address, "0" };	
							
						conUtil.exec(sql, param1);
					}					  
				}
			}
		} 
		conUtil.close();
		
		} catch (Exception e) {			
			log.error("查询错误",e);
		}

	}

}
