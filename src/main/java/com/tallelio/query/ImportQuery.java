/*
 * Holds a reference from one query to an imported query, together with the parameter assignments
 * passed to it. getParamMap resolves each assigned value. It fills "${name}" placeholders from the
 * caller's parameters using the master query's ParamNode prefix and suffix, and evaluates any
 * remaining "{...}" expression with Eval. Values that come out empty are left out of the returned
 * map.
 */
package com.tallelio.query;

import com.drariria.KingleException;
import com.drariria.util.Factory;
import com.drariria.util.Search;
import com.tallelio.util.Eval;

import java.io.Serializable;
import java.util.Map;

/**
 * 引用查询
 *
 */
public final class ImportQuery implements Serializable {
    private final Query masterQuery;
    private final String rename;
    private final String importId;
    private final String[] params;
    private final String[] values;
    private final int size;

    /**
     * Each row of pairs is read as the parameter name at [0] and the value expression at [1]. An
     * empty pairs array gives size 0, so hasParam returns false.
     */
    public ImportQuery(Query masterQuery,String rename, String importId, String[][] pairs) {
        this.masterQuery = masterQuery;
        this.rename = rename;
        this.importId = importId;
        size = pairs.length;
        params = new String[size];
        values = new String[size];
        for (int j = 0; j < size; j++) {
            params[j] = (pairs[j])[0];
            values[j] = (pairs[j])[1];
        }
    }

    public boolean hasParam(){
        if (size > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取引用查询ID
     * @return ID
     */
    public String getImportId() {
        return importId;
    }

    /**
     * 获取唯一键
     *
     * @return String
     */
    public String getRename() {
        return rename;
    }

    /**
     * 获得参数表中包含的参数个数
     *
     * @return int
     */
    public int size() {
        return size;
    }

    /**
     * 计算赋值表参数
     *
     * @return params
     */
    public  Map getParamMap(Map map) {
        String[] arr = new String[0];
        Map param = Factory.newHashMap();
        String v;
        for (int i = 0; i < size; i++) {
            v = values[i];
            // Placeholders are substituted before evaluation, so a substituted value can become
            // part of a brace expression.
            if (v.indexOf("${") != -1) {
                v = parseParam(v, map);
            }
            if (v.indexOf("{") != -1) {
                    v = Eval.getInstance().excuteKey(v, '{', '}');
            }
            // Values that end up empty are not put in the map at all, rather than being mapped to
            // "".
            if (!v.equals("")) {
                param.put(params[i], v);
            }
        }
        return param;
    }

    private String parseParam(String base, Map paramMap) {
        String[] arr = Search.splitKey(base, "${", "}");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            // Even positions of the split are literal text and odd positions are parameter names.
            // For example, a split of ["x = ", "id", ""] with id mapped to 7 and a quote as both
            // prefix and suffix gives x = '7'.
            if (i % 2 == 0) {
                sb.append(arr[i]);
            }
            else {
                ParamNode pn = masterQuery.getParam(arr[i]);
                Object value = paramMap.get(arr[i]);
                // A missing optional parameter adds nothing, so its placeholder disappears from
                // the text. A missing required parameter stops with an exception naming the query
                // and the parameter.
                if (value == null) {
                    if (pn.isNotNull()) {
                        throw new KingleException("查询 [" + masterQuery.getName() + "] 中的参数 (" + arr[i] + ") 必须提供");
                    }
                }
                else {
                    sb.append(pn.getPerfix()).append(value).append(pn.getSuffix());
                }
            }
        }
        return sb.toString();
    }

}
