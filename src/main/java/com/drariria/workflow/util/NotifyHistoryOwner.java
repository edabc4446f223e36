/*
 * Looks up a notification configuration row by the "parent_id" argument and renders its content as
 * a FreeMarker template over table data gathered by NotifyUtils. It then walks the entry's history
 * steps, and for each step with an owner set it writes inform and inform_user rows to the utils
 * database addressed to that step's caller. Notify codes "0", "1" and "3" take the user id, MSN or
 * cell number as the address. Code "2" takes the email and also renders a subject. Any exception
 * is logged rather than rethrown.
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
import com.torletor.api.core.model.User;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyHistoryOwner implements FunctionProvider{

	/**
	 * The logger is obtained for Notify.class, so messages from this class appear under that
	 * category.
	 */
	private static final Log log = LogFactory.getLog(Notify.class);

	public void execute(Map transientVars, Map args, PropertySet ps)throws WorkflowException ,StoreException{

		try {
			EasyConnection conPlat = ConnectionManager.currentManager().getConnection("plat");

			WorkflowEntry entry = (WorkflowEntry)transientVars.get("entry");
			Configuration config = (Configuration)transientVars.get("configuration");
			VariableResolver variableResolver = config.getVariableResolver();

			String parent_id = (String)args.get("parent_id");
			Object[] result = null;

			try {
				//查询该对象所需要发送的通知配置
				result = conPlat.queryBinaryRow("select notify_type,query_id," +
						"address_item,content,subject,report_id from $[plat].CTRL_NOTIFY " +
						"where object_id=?",new String[]{parent_id});
			} catch (IOException e) {
				log.error("查询错误",e);
			}

			// Column 0 holds a comma-separated list of codes, e.g. "0,2" splits into two entries,
			// so each qualifying step gets one user-id record and one email record.
			String notifyType = result[0].toString();
			String[] notifyTypes = notifyType.split(",");			//获取通知类型数组

			String replacedContent = "";

			//通知内容
			String notifyContent = result[3].toString();
			String[] tableArray = NotifyUtils.getTableArray(notifyContent);

			Map<String,Map> root = new HashMap<String,Map>();

			// The workflow name is what is passed to getTableHash as the instance key, not the
			// entry id.
			String instancId = entry.getWorkflowName();

			//获取通知表内容
			root = NotifyUtils.getTableHash(conPlat,instancId, tableArray, ps,root);

			//定义模板
			freemarker.template.Configuration cfg = new freemarker.template.Configuration();
			cfg.setObjectWrapper(new DefaultObjectWrapper());

			//替换变量
			try {
				Reader reader = new StringReader(notifyContent);
				Template temp = new Template("notifyText",reader,cfg);
				StringWriter out = new StringWriter();
				temp.process(root, out);
				replacedContent = out.toString();
				replacedContent = NotifyUtils.replaceSpan(replacedContent);
			} catch (Exception e) {
				log.error("查询错误,模板错误",e);
			}

			WorkflowStore store = (WorkflowStore)transientVars.get("store");

			List historySteps = store.findHistorySteps(entry.getId());

			//获取连接池内的连接
			EasyConnection conUtil = ConnectionManager.currentManager().getConnection("utils");

			// A caller who appears on several owned steps receives one set of notifications per
			// step.
			Iterator iterator = historySteps.iterator();
			while (iterator.hasNext()) {
				Step step = (Step) iterator.next();
				if (TextUtils.stringSet(step.getOwner())) {

					String caller = step.getCaller();
					String address = "";

					User user = CertManager.getUser(caller);	//获取相关执行人信息

					//按每种通知类型写入utils里的通知表inform及inform_user
					for (int kk = 0; kk < notifyTypes.length; kk++) {

						// Codes other than 0 to 3 match neither branch and produce no rows.
						if(notifyTypes[kk].equals("0") || notifyTypes[kk].equals("1") || notifyTypes[kk].equals("3")){
							if (notifyTypes[kk].equals("0"))
								address = user.getUserId();
							else if(notifyTypes[kk].equals("1"))
								address = user.getMsn();
							else if(notifyTypes[kk].equals("3"))
								address = user.getCeller();

							if (!address.equals("")) {

								String informId = UUID.randomUUID().toString();
								// For these kinds the rendered content goes into inform_title.
								// send_num and receive_num start at "0", and the receiver row's
								// status also starts at "0"; both inserts share one random
								// informId so they link up.
								conUtil.exec("insert into $[utils].inform (inform_id, inform_title, inform_kind, entry_date, entry_person, send_num, receive_num) values(?,?,?,$getdate(),?,?,?) ", 
										new String[] { informId, replacedContent, notifyTypes[kk], "系统管理员", "0", "0" });

								conUtil.exec("insert into $[utils].inform_user (inform_id, receiver, status) values(?,?,?) ", 
										new String[] { informId, address, "0" });

							}
						}
						else if (notifyTypes[kk].equals("2")) {
							//用template
							String replaceTitle = "";
							// The subject template from column 4 is re-rendered for every step and
							// every "2" code. The result is then passed through the workflow's
							// variable resolver as a second substitution pass.
							try {
								Reader reader = new StringReader(result[4].toString());

								Template temp = new Template("notifyTitle",reader,cfg);
								StringWriter out = new StringWriter();
								temp.process(root, out);
								replaceTitle = out.toString();
								replaceTitle = NotifyUtils.replaceSpan(replaceTitle);

							} catch (Exception e) {
								e.printStackTrace();
							}
							String subject = replaceTitle;
							subject = variableResolver.translateVariables(subject, transientVars, ps).toString();

							address = user.getEmail();

							if (!address.equals("")) {

								String informId = UUID.randomUUID().toString();
								// execLarge is used here because this insert also stores the full
								// rendered content column alongside the subject.
								conUtil.execLarge("insert into $[utils].inform (inform_id, inform_title, content, inform_kind, entry_date, entry_person, send_num, receive_num) values(?,?,?,?,$getdate(),?,?,?) ", 
										new String[] { informId, subject, replacedContent, notifyTypes[kk], "系统管理员", "0", "0" });

								conUtil.exec("insert into $[utils].inform_user (inform_id, receiver, status) values(?,?,?) ", 
										new String[] { informId, address, "0" });
							}
						}


					}	//end for
				}
			}
			//释放资源
			conUtil.close();

		} catch (Exception e) {
			// Failures from the config lookup, transient vars or the store are logged here, so
			// execute returns normally instead of raising WorkflowException.
			log.error("查询错误",e);
		} 
	}

}
