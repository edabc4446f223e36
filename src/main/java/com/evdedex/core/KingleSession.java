/*
 * In-memory HttpSession bound to one user id, with times taken from CacheTimer.currentTime in
 * milliseconds. access clears the new flag and refreshes lastAccessedTime, and isTimeout compares
 * the idle time with maxInactive seconds. Invalidation goes through the KingleSystem session
 * context and then the expire hook, which does nothing here. The deprecated value methods and
 * getSessionContext throw UnsupportedOperationException.
 */
package com.evdedex.core;

import com.evdedex.util.CacheTimer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class KingleSession implements HttpSession, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The creation time is the CacheTimer value at construction, and it also serves as the first
     * lastAccessedTime.
     */
    private final long creationTime = CacheTimer.currentTime;
    protected String id;
    private final String userId;
    private final HashMap<String, Object> attrs = new HashMap();
    protected AtomicBoolean isNew = new AtomicBoolean(true);
    protected long lastAccessedTime = creationTime;//毫秒为单位
    /**
     * maxInactive is in seconds while lastAccessedTime is in milliseconds; isTimeout converts
     * between them.
     */
    protected int maxInactive = 1800;//默认最大生存时间30分钟

    protected KingleSession(String id, String userId) {
        super();
        this.id = id;
        this.userId = userId;
    }

    public void access() {
        if (isNew.get()) {
            isNew.set(false);
        }
        lastAccessedTime = CacheTimer.currentTime;
    }

    public void expire() {
        /**
         * 请根据@KingleSystemManager启动时是否配置了事件跟踪模式进行过用户自定义
         */
    }

    public Object getAttribute(String name) {
        // user_id is answered from the final field and never from attrs, so a value stored under
        // that name through setAttribute cannot be read back, and user_id does not appear in
        // getAttributeNames.
        if ("user_id".equals(name)) {
            return userId;
        }
        return attrs.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attrs.keySet());
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getId() {
        return id;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public int getMaxInactiveInterval() {
        return maxInactive;
    }

    public ServletContext getServletContext() {
        return KingleSystem.getSessionContext().getServletContext();
    }

    public HttpSessionContext getSessionContext() {
        throw new UnsupportedOperationException("Deprecated.");
    }

    public String getUserId() {
        return userId;
    }

    public Object getValue(String name) {
        throw new UnsupportedOperationException("Deprecated.");
    }

    public String[] getValueNames() {
        throw new UnsupportedOperationException("Deprecated.");
    }

    public void invalidate() {
        // The context drops the session before the expire hook runs.
        KingleSystem.getSessionContext().destroySession(this);
        expire();
    }

    public void invalidate1() {
        // Same order as invalidate, but through the context's destroySession1.
        KingleSystem.getSessionContext().destroySession1(this);
        expire();
    }

    public boolean isNew() {
        return isNew.get();
    }

    public boolean isTimeout() {
        // For example, with maxInactive 1800 the session times out after more than 1,800,000 ms
        // without access. The product is computed as a long; a negative maxInactive never times out.
        if (maxInactive >= 0 && CacheTimer.currentTime - lastAccessedTime > maxInactive * 1000L) {//超时
            return true;
        }
        return false;
    }

    public void putValue(String name, Object value) {
        throw new UnsupportedOperationException("Deprecated.");
    }

    public void removeAttribute(String name) {
        attrs.remove(name);
    }

    public void removeValue(String name) {
        throw new UnsupportedOperationException("Deprecated.");
    }

    public void setAttribute(String name, Object value) {
        attrs.put(name, value);
    }

    /**
     * The value is not checked: zero times out as soon as any time passes after the last access,
     * and a negative value turns the timeout off.
     */
    public void setMaxInactiveInterval(int interval) {
        maxInactive = interval;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        return new StringBuilder("@KingleSession[id:").append(id).append(",").append(userId)
                .append(";creationTime:").append(creationTime)
                .append(";maxInactive:").append(maxInactive)
                .append("lastAccess:").append(lastAccessedTime)
                .append("]").toString();
    }
}
