package com.drariria.notifier;

/**
 * 消息格式化工具
 */
public interface Formatter {
}
