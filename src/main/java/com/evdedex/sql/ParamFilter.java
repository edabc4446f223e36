package com.evdedex.sql;

import java.util.Map;

/**
 * 参数过滤器，内部使用
 */
class ParamFilter {
    /**
     * maps[i] holds the value replacements for the argument at index ids[i].
     */
    private final Map[] maps;
    private final int[] ids;

    /**
     * 构建一个指定结构的参数过滤器
     * @param ids 要过滤的参数的ID
     * @param maps 各参数对应的过滤用Map，索引与ids一一对应
     */
    public ParamFilter(int[] ids, Map[] maps) {
        this.maps = maps;
        this.ids = ids;
    }

    /**
     * 使用当前过滤器过滤指定的参数列表
     * @param args 参数列表
     */
    public void doFilter(String[] args) {
        // Only mapped values are replaced; an unmapped value is kept as it is.
        for (int i = 0; i < ids.length; i++) {
            String s = (String)maps[i].get(args[ids[i]]);
            if (s != null) args[ids[i]] = s;
        }
    }
}
