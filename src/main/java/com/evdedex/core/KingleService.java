/*
 * Base for services driven through __start and __stop, which call the subclass hooks and record
 * the result in status: STARTED or STOPPED on success, ERRORED when the hook throws anything. The
 * processing flag makes a call that arrives while another start or stop is running return without
 * effect. A repeated start or stop that finds the service already in the target state is ignored.
 * Failures are logged, not rethrown.
 */
package com.evdedex.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 配置好的容器托管类，由容器统一负责初始化，生命周期控制，卸载，
 * 此接口支持无参数构造方法
 *
 */
public abstract class KingleService {
    protected static final Logger log = Logger.getLogger("com.evdedex.service");

    public static final int VIRGIN = -1;//初始时状态
    public static final int ERRORED = 2;//启动错误状态
    public static final int STARTED = 1;//启动后状态
    public static final int STOPPED = 0;//停止后状态

    private boolean processing = false;
    private int status = VIRGIN;
    private int mode = 1;
    private String serviceName = toString();
    private String serviceDescription = "";

    public final void setServiceName(String name) {
        serviceName = name;
    }

    public final String getServiceName() {
        return serviceName;
    }

    public final int getServiceState() {
        return status;
    }

    public final boolean isStarted() {
        if (status == STARTED)
            return true;
        return false;
    }

    final void setServiceDescription(String desc) {
        serviceDescription = desc;
    }

    final String getServiceDescription(String desc) {
        return serviceDescription;
    }

    final void __start() {
        if (processing)
            return;
        // An ERRORED service is not STARTED, so a later __start calls startService again.
        if (status == STARTED)
            return;
        processing = true;

        log.info("正在启动服务:" + serviceName);
        try {
            startService();
            status = STARTED;
        } catch (Throwable e) {
            log.log(Level.SEVERE, "服务[" + serviceName + "]启动失败", e);
            status = ERRORED;
        } finally {
            processing = false;
        }
    }

    final void __stop() {
        log.info("正在停止服务:" + serviceName);
        if (processing)
            return;
        // Only STOPPED short-circuits here, so stopping a VIRGIN or ERRORED service still calls
        // stopService.
        if (status == STOPPED)
            return;
        processing = true;
        log.info("正在停止服务:" + serviceName);
        try {
            stopService();
            status = STOPPED;
        } catch (Throwable e) {
            log.log(Level.SEVERE, "服务[" + serviceName + "]关闭失败", e);
            status = ERRORED;
        } finally {
            processing = false;
        }
    }

    protected abstract void startService();

    protected abstract void stopService();
}
