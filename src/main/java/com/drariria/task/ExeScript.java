/*
 * Evaluates a BeanShell script stored for this runner's module id in app_script, using a new
 * interpreter on each run; any exception from loading or running the script is rethrown as
 * RuntimeException.
 */
package com.drariria.task;

import bsh.Interpreter;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.task.TaskRunner;

import java.sql.SQLException;

public class ExeScript extends TaskRunner {

    @Override
    public void service (KingleParameter lanbeza) throws SQLException {
        EasyConnection conPlat = lanbeza.getConnection("plat");
        String parent_id = getRunnerName().split("_")[0];
        Interpreter inter = new Interpreter();

        try {
            String sql = "select script_content  from $[plat].app_script  where module_id=?";
            Object[] scriptContent = conPlat.queryBinaryRow(sql, new String[] {parent_id});
            // Only the first column of the row is used, turned into text with toString.
            String content = scriptContent[0].toString();

            // 执行脚本
            inter.set("lanbeza", lanbeza);
            // The script can reach the task parameters as "lanbeza" and this runner as "logger".
            inter.set("logger", this);
            // Evaluation happens after both bindings are set, so the script can use them from its
            // first line.
            inter.eval(content);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
