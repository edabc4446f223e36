/*
 * Reads the caller id from the WorkflowContext in transientVars and resolves it to a user and that
 * user's department. It scans the department's users and stores the id of the first one flagged as
 * master under the transientVars key callerSupervisor. If no member is master, an empty string is
 * stored.
 */
package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.workflow.FunctionProvider;
import com.drariria.workflow.WorkflowContext;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;

import java.util.Map;

// 取得当前用户所在部门的负责人
public class CallerSupervisor implements FunctionProvider {
    public void execute(Map transientVars, Map args, PropertySet ps) {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String caller = context.getCaller();
        String master = "";

        CertManager.getInstance();
        User user = CertManager.getUser(caller);
        Dept callerDept = user.getDept();
        for (User u : callerDept.getUsers()) {
            if (u.isMaster()) {
                master = u.getUserId();
                break;
            }
        }

        transientVars.put("callerSupervisor", master);
    }
}
