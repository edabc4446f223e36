/*
 * Base for named units of work: subclasses implement service and may override init and destroy,
 * which do nothing here. The name defaults to the object's toString at construction and the
 * description to an empty string.
 */
package com.evdedex.core;

import java.io.IOException;
import java.sql.SQLException;

public abstract class KingleRunner {
    private String runnerName = toString();
    private String description = "";

    public void setRunnerName(String name) {
        runnerName = name;
    }

    public String getRunnerName() {
        return runnerName;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public String getDescription() {
        return description;
    }


    public abstract void service(KingleParameter kp) throws SQLException, IOException;


    public void init(KingleParameter kp) throws SQLException, IOException {
    }

    /**
     * 销毁当前运行器
     *
     * @param kp
     */
    public void destroy(KingleParameter kp) throws SQLException, IOException {
    }

}
