/*
 * Lists the three dictionary kinds, each with the numeric code stored in the database dict_type
 * column and a Chinese title. parseDictType maps a stored code back to its constant.
 */
package com.drariria.dictionary;

/**
 * 字典类型的定义
 */
public enum DictType {
        /**
         * 普通字典
         */
        SINGLE_ORDINARY_DICT(1, "常规单级字典"),
        /**
         * 值长度递增的多级字典
         */
        MULTI_SLOPE_DICT(2, "值长度递增多级字典"),
        /**
         * 等长值的两级字典
         */
        MULTI_EQUILONG_DICT(3, "等长值两级字典");

        /**
         * 字典类型的数值
         */
        private int p_value = -1;
        /**
         * 字典的标题，中文标题
         */
        private String title = null;

        /**
         * 返回字典类型的标题
         */
        public String toString() {
                // The title, not the constant name, is what SingleDict.getJSON writes as "type".
                return title;
        }

        /**
         * 获得字典类型的数值
         */
        public int getValue() {
                return p_value;
        }

        /**
         * 字典类型的构造函数
         * 
         * @param value
         *                字典类型的数值
         * @param title
         *                字典类型的标题
         */
        private DictType(int value, String title) {
                this.title = title;
                this.p_value = value;
        }

        /**
         * 把字符串形式的数值转为对应的字典类型
         * 
         * @param value
         *                字典类型的数值
         * @return 字典的类型(枚举中的一个)，找不到时为null
         */
        public static DictType parseDictType(String value) {
                // Integer.parseInt throws NumberFormatException for text such as "" or "1a" before
                // any lookup happens.
                return parseDictType(Integer.parseInt(value));
        }

        /**
         * 把数值转为对应的字典类型
         * 
         * @param value
         *                字典类型的数值
         * @return 字典的类型(枚举中的一个)，找不到时为null
         */
        public static DictType parseDictType(int value) {
                // Linear scan over the three constants, e.g. 2 matches MULTI_SLOPE_DICT.
                for (DictType sp : DictType.values()) {
                        if (sp.p_value == value)
                                return sp;
                }
                // An unknown code such as 4 yields null, so the resulting dictionary has a null
                // type.
                return null;
        }
}
