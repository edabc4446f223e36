/*
 * Works like the same-department lookup, but one level up: it takes the parent of the caller's
 * department. It stores the id of the first master user found there under the transientVars key
 * callerUpSupervisor.
 */
package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.workflow.FunctionProvider;
import com.drariria.workflow.WorkflowContext;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;

import java.util.Map;

// 取得当前用户上级部门的负责人
public class CallerUpSupervisor implements FunctionProvider {
    public void execute(Map transientVars, Map args, PropertySet ps) {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String caller = context.getCaller();
        String master = "";

        CertManager.getInstance();
        User user = CertManager.getUser(caller);
        Dept callerDept = user.getDept();
        // 取父部门
        Dept callerSupDept = callerDept.getParent();
        // A top-level department has no parent, and a parent may have no user list; in either case
        // master stays empty, and the empty string is still put.
        if (callerSupDept != null) {
	        if (callerSupDept.getUsers() != null) {
	        for (User u : callerSupDept.getUsers()) {
	            if (u.isMaster()) {
	                master = u.getUserId();
	                break;
	            } // if
	        } // for
	        }
         }

        transientVars.put("callerUpSupervisor", master);
    }
}
