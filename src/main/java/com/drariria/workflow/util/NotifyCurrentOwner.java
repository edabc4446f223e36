/*
 * Writes notification rows for the owners of a workflow entry's current steps, as a
 * FunctionProvider step function. The CTRL_NOTIFY row chosen by the "parent_id" argument supplies
 * the notify kinds, a content template and a subject template. The content is rendered with
 * FreeMarker only when getTableArray finds table names in it. Each current-step owner string is
 * turned into a list of users, taken from a transient variable, a strategy, a department-limited
 * strategy, a role or a plain user name. For each user and each comma-separated kind, inform and
 * inform_user rows go to the "utils" connection, and the outer catch logs failures without
 * rethrowing them.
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
import com.opensymphony.util.TextUtils;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.Role;
import com.torletor.api.core.model.Strategy;
import com.torletor.api.core.model.User;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyCurrentOwner implements FunctionProvider {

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
		String notifyContent = result[3].toString();
		// Because this starts as the raw template text, content with no table names, or a failed
		// render, sends the unrendered text.
		String replacedContent = notifyContent;
		String[] tableArray = null;
		Map<String, Map> root = new HashMap<String, Map>();
		freemarker.template.Configuration cfg = new freemarker.template.Configuration();
		tableArray = NotifyUtils.getTableArray(notifyContent);
		// With no table names, root stays an empty map and cfg keeps its default object wrapper.
		// The email subject template is still rendered against them later.
		if(tableArray.length > 0){
			//获得Map
			String instancId = entry.getWorkflowName();//获得实例ID
			root = NotifyUtils.getTableHash(conPlat, instancId, tableArray, ps, root);
			
			cfg.setObjectWrapper(new DefaultObjectWrapper());
			
			try {
				Reader reader =  new StringReader(notifyContent);
				
				Template temp = new Template("notifyText", reader, cfg);
				StringWriter out=new StringWriter();
				temp.process(root , out);
				replacedContent = out.toString();
				replacedContent = NotifyUtils.replaceSpan(replacedContent);
				
			} catch (Exception e) {
				log.error("查询错误,模板错误",e);
			}
		}
		
		//获取当前步骤中的执行人
		WorkflowStore store = (WorkflowStore) transientVars.get("store");
		List currentSteps = store.findCurrentSteps(entry.getId());
		
		EasyConnection conUtil =
			ConnectionManager.currentManager().getConnection("utils");
		// Each current step with a non-empty owner is resolved and notified separately.
		Iterator iterator = currentSteps.iterator();

		while (iterator.hasNext()) {
			Step step = (Step) iterator.next();

			if (TextUtils.stringSet(step.getOwner())) {
				//iterator.next()为 执行人
				String caller = step.getOwner();
				String address = "";
				User[] userArray = null;
				// The checks run in this order, and the first match wins: "${" first, then an
				// "r:" prefix, then a "d:" prefix, then an "a:" prefix. Any other owner string
				// is taken as a plain user name.
				if(caller.indexOf("${")!=-1){
					// The whole owner string, braces included, is the key looked up in
					// transientVars. The toString of that value names the single user.
					userArray = new User[1];
					userArray[0] = CertManager.getUser(transientVars.get(caller).toString());
				}else if(caller.startsWith("r:")){//如果是角色类型
					// This scans every user in the organization of the entry's caller, not of the
					// step owner. It keeps users whose role has a strategy whose id equals the
					// text after the first colon, so "r:abc" matches id "abc". A user is added
					// once per matching strategy, and users without a role are skipped.
					ArrayList<User> userList = new ArrayList<User>();
					String initer = entry.getCaller();
					User user = CertManager.getUser(initer);
					User userlocal = null;
					for(Iterator it = user.getOrganization().getUsers().iterator(); it.hasNext();){
						userlocal = (User)it.next();
						Role userRole = userlocal.getRole();
						if (userRole != null) {
							Strategy[] userStrategy = userRole.getStrategys();
							for(int j = 0;j < userStrategy.length;j++){
								if(userStrategy[j].getId().equals(caller.substring(caller.indexOf(":")+1,caller.length()))){//如果用户角色Id等于数组元素Id，就添加进入List中
									userList.add(userlocal);
								}
							}
						}
					}
					userArray = new User[userList.size()];
					userList.toArray(userArray);
				}else if(caller.startsWith("d:")){//如果是部门类型
					//获取此用户所在部门用户数组
					ArrayList<User> userList = new ArrayList<User>();
					String initer = entry.getCaller();
					User user = CertManager.getUser(initer);
					String[] deptIds = user.getAllDeptIds();
					User userlocal = null;
					for(String d : deptIds){
						Dept dept = CertManager.getDept(d);
						for(Iterator it = dept.getUsers().iterator(); it.hasNext();){
							userlocal = (User)it.next();
							Role userRole = userlocal.getRole();
							if (userRole != null) {
								Strategy[] userStrategy = userRole.getStrategys();
								for(int j = 0;j < userStrategy.length;j++){
									if(userStrategy[j].getId().equals(caller.substring(caller.indexOf(":")+1,caller.length()))){//如果用户角色Id等于数组元素Id，就添加进入List中
										userList.add(userlocal);
									}
								}
							}
						}
					}
					
					userArray = new User[userList.size()];
					userList.toArray(userArray);
				}else if(caller.startsWith("a:")){//如果是岗位类型
					ArrayList<User> userList = new ArrayList<User>();
					String initer = entry.getCaller();
					User user = CertManager.getUser(initer);
					User userlocal = null;
					for(Iterator it = user.getOrganization().getUsers().iterator(); it.hasNext();){
						userlocal = (User)it.next();
						Role userRole = userlocal.getRole();
						if (userRole != null) {
							// The test prefixes the role id with "a:" and compares it to the whole
							// owner, so role id "42" matches owner "a:42". Strategies are not
							// consulted here.
							if(("a:"+userRole.getRoleId()).equals(caller)){
								userList.add(userlocal);
							}
						}
					}
					userArray = new User[userList.size()];
					userList.toArray(userArray);
				}else{
					userArray = new User[1];
					// Any other owner string is passed straight to CertManager.getUser as a user
					// name.
					userArray[0] = CertManager.getUser(caller);
				}
				
				// An empty list from the r:, d: or a: branches writes no rows for this step.
				for (int i = 0;i < userArray.length;i ++){
					for (int kk = 0; kk < notifyTypes.length; kk++) {
						if (notifyTypes[kk].equals("0")
								|| notifyTypes[kk].equals("1")
								|| notifyTypes[kk].equals("3")) {// 站内信,MSN,浏览器通知
							if (notifyTypes[kk].equals("0")) {
								address = userArray[i].getUserId();
							}
							if (notifyTypes[kk].equals("1")) {
								address = userArray[i].getMsn();
							}
							if (notifyTypes[kk].equals("3")) {
								address = userArray[i].getCeller();
							}
							// Rows are written only when the getter for this kind gave a non-empty
							// string. The rendered or raw content becomes the inform title, with
							// counters and status set to "0".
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
									// The email title is rendered from the subject column for
									// every user and kind, then passed through the
									// VariableResolver. Kinds outside "0" to "3" write nothing.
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
								
								 address = userArray[i].getEmail();
								if(!address.equals("")){
									String informId = UUID.randomUUID().toString();
									sql = "insert into $[utils].inform (inform_id, inform_title, content, inform_kind, entry_date, entry_person, send_num, receive_num)" +
											" values(?,?,?,?,$getdate(),?,?,?) ";
										
									param1 = new String[] { informId, subject,replacedContent,
											notifyTypes[kk], "系统管理员", "0", "0" };	
										
									// This is the only insert that also stores the content column,
									// and it uses execLarge.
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
				}
			}
		}
			conUtil.close();
		} catch (Exception e) {			
			log.error("查询错误",e);
		}

	}

}
