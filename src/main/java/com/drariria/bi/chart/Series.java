package com.drariria.bi.chart;

import java.util.HashMap;

/**
 * 每一条序列，包含一组对应的属性
 */
public class Series {
    /**
     * 属性容器
     */
    HashMap<String, String> attributes = null;

    /**
     * 序列索引
     */
    int index = 0;

    /**
     * 该系列的图表展现类型
     */
    ChartType type = null;

    /**
     * 初始化一个图表系列
     * 
     * @param chartType
     *            该图表对应的类型
     * @param attributes
     *            传进来的map属性实例
     * @param index
     *            索引标识
     */
    public Series(ChartType chartType, HashMap<String, String> attributes, int index) {
        this.attributes = attributes;
        this.index = index;
        this.type = chartType;
    }

    /**
     * @param name
     * @return
     */
    public String get(String name) {
        // Returns null when the attribute is missing.
        return attributes.get(name);
    }

    /**
     * 将String对象转换为int
     * 
     * @param key
     * @param defaultValue
     * @return 转换后的值，如果没有转换则返回默认值
     */
    protected int getInt(String key, int defaultValue) {
        // Returns defaultValue when the key is missing (parseInt(null) throws) or when the value
        // is not an integer.
        int intValue = defaultValue;
        try {
            intValue = Integer.parseInt(get(key));
        } catch (Exception e) {
            intValue = defaultValue;
        }
        return intValue;
    }

    /**
     * 取得所有的属性
     * 
     * @return
     */
    public HashMap<String, String> getAttributes() {
        // Returns the live map, so changes made through it also change this series.
        return this.attributes;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * 这个类型对应的图表类型
     * 
     * @return
     */
    public ChartType getChartType() {
        return type;
    }
}
