package com.drariria.ui.core.parser;

import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;

import java.util.Set;

/**
 * 特殊parser的供应标准
 */
public interface Parser {
    /**
     * 把表格数据转为JSON（把显示数据和value值组合为JSON）
     * @param param
     * @param table 表格数据
     * @param colnum 字段所在的列
     * @param c
     * @param widget 控件
     * @return 表格数据
     */
    public String[][] parseTable(Param param, String[][] table, int colnum, Column c, Widget widget) throws Err;

    /**
     * 解析控件的editor
     * @param libs 需要引用的库
     * @param param
     * @param id     html的id
     * @param name   html的name
     * @param widget 控件
     * @return 解析得到的json
     * @throws com.drariria.Err
     */
    public JSONObject parseEditor(Set<String> libs, Param param, String id, String name, Widget widget) throws Err;

    /**
     * 把控件值转换为文字描述
     * @param param
     * @param widget 控件
     * @param value  控件值
     * @return 文字描述
     */
    public String parseText(Param param, Widget widget, String id, String value) throws Err;
}
