/*
 * Looks up this runner's stored procedure definition in ctrl_logic, collects values for its
 * declared parameters from the task parameters by name, and calls the procedure by its title on
 * the connection named in database_link. If no definition row exists, it logs a warning and
 * returns.
 */
package com.drariria.task;

import com.drariria.Connection;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.task.TaskRunner;

import java.sql.SQLException;

public class ExeLogic extends TaskRunner {

    // 调用计算公式类
    @Override
    public void service (KingleParameter lanbeza) throws SQLException {
        EasyConnection conPlat = lanbeza.getConnection("plat");
        Connection conLink = null;
        String parent_id = getRunnerName().split("_")[0];
        String sql = "select title,database_link,content from $[plat].ctrl_logic  where ctrl_id=? ";
        String[] tab = conPlat.queryRow(sql, new String[] { parent_id });

        if (tab==null) {log(WARNING,"未设置录入计算公式");return;}

        // Parameters are read only when "(" comes before "begin" (case-insensitive); for "p(a,b)
        // begin" both tests pass, while text without "begin" gives -1 and no parameters.
        int beginPos = tab[2].toLowerCase().indexOf("begin");
        int leftBracket = tab[2].indexOf("(");
        String[] param = null;

        if(leftBracket >= 0 && leftBracket < beginPos) {
            // 有参数
            String[] paramArray = tab[2].substring(leftBracket + 1, tab[2].indexOf(")")).split(",");//将各元素放入到字符串数组中
            param = new String[paramArray.length];
            // For type 2, only the leading name is kept and spaces are removed, e.g. " p_id IN
            // varchar" becomes "p_id".
            if (conPlat.getType() == 2) {
                for(int i = 0; i < paramArray.length; i++) {
                    paramArray[i] = paramArray[i].trim().split("\\s+")[0];
                    paramArray[i] = paramArray[i].replaceAll(" ","");
                }
            }
            for(int i = 0; i < paramArray.length; i++) {
                // Values are taken by parameter name in declaration order; param stays null when
                // the definition has no parameter list.
                param[i] = lanbeza.getString(paramArray[i]);
            }
        }

        conLink = new Connection(lanbeza.getConnection(tab[1]));
        conLink.calls(tab[0],param);
        conPlat.close();
        conLink.close();
    }

}
