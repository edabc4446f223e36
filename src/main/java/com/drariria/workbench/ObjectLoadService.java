/*
 * Starts and stops the workbench's shared registries as a service. The constructor takes the
 * connection name from its configuration map. startService loads the object tree, then
 * MetaFactory, CertManager, MenuFactory and the workflow definitions in that order, timing each
 * step, and then starts a background data load thread. stopService tears the factories down.
 */
package com.drariria.workbench;

import com.drariria.database.MetaFactory;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.util.activity.ActivityFactory;
import com.drariria.util.activity.DataLoadThread;
import com.drariria.workflow.loader.JDBCWorkflowFactory;
import com.torletor.api.core.model.CertManager;
import com.evdedex.core.KingleService;

import java.util.Map;

public class ObjectLoadService extends KingleService {
    private final String conName;

    /**
     * A missing "connection-name" entry fails construction, so the service cannot start without a
     * connection name for ObjectManager.
     */
    public ObjectLoadService(Map<?, ?> map) {
        conName = (String) map.get("connection-name");
        if (conName == null) {
            throw new RuntimeException("请为计划服务配置连接数据库!");
        }
    }

    public void startService() {
        StringBuffer info = new StringBuffer(100);
        try {
            info.append("\n系统对象加载成功!\n");
            // last marks the start of the current step and begin the start of the whole load. Each
            // step appends cur - last milliseconds, so a tree load from 1000 to 1250 logs 250.
            long last = System.currentTimeMillis();
            long cur = 0L;
            long begin = last;
            // connectionName must be set before createInstance, which opens its connection by that
            // name.
            ObjectManager.connectionName = conName;
            ObjectManager.createInstance();
            cur = System.currentTimeMillis();
            info.append("\t系统对象加载用:").append(cur - last).append("毫秒\n");
            last = cur;
            MetaFactory.initialize();
            cur = System.currentTimeMillis();
            info.append("\t元数据对象加载用:").append(cur - last).append("毫秒\n");
            last = cur;
            CertManager.createInstance();
            cur = System.currentTimeMillis();
            info.append("\t认证对象加载用:").append(cur - last).append("毫秒\n");
            last = cur;
            MenuFactory.createInstance();
            cur = System.currentTimeMillis();
            info.append("\t菜单对象加载用:").append(cur - last).append("毫秒\n");
            last = cur;
            JDBCWorkflowFactory JWF = JDBCWorkflowFactory.newInstance();
            JWF.initDone();
            cur = System.currentTimeMillis();
            info.append("\t工作流定义加载用:").append(cur - last).append("毫秒\n");
            last = cur;
            ActivityFactory AF = ActivityFactory.getInstance();
            DataLoadThread dataLoad = new DataLoadThread(AF);
            // The data load runs on its own thread, so the total below, cur - begin, covers only
            // the steps above it.
            dataLoad.start();
            info.append("\t所有对象共用:").append(cur - begin).append("毫秒\n");
        } catch (Exception e) {
            e.printStackTrace();
            info.append("\n系统对象加载失败!");
        }
    }

    /**
     * Clears the loaded registries. An exception from one call skips the calls after it.
     */
    public void stopService() {
        try {
            ObjectManager.destroy();
            MetaFactory.destroy();
            MenuFactory.destroy();
            MenuFactory.destroy();
            JDBCWorkflowFactory.destroy();
            ActivityFactory.destroy();
        } catch (Exception e) {

        }

    }
}
