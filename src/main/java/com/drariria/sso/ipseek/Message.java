/*
 * Holds shared message constants for a bad IP library file and unknown locations.
 */
package com.drariria.sso.ipseek;

public interface Message {
        public static final String bad_ip_file = "IP地址库文件错误";
        public static final String unknown_country = "未知国家";
        public static final String unknown_area = "未知地区";
}
