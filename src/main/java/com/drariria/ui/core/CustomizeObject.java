package com.drariria.ui.core;

import com.drariria.Err;
import com.drariria.i18n.Localizable;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.Serializable;

/**
 * A UI object driven through Param; an Actor casts it to its concrete type and prints the JSON
 * from getModel and getData.
 */
public interface CustomizeObject extends Localizable, Serializable {
    public String getObjectId();

    /**
     * 初始化，组装配置文件或方案
     * @param param
     * @throws Err
     */
    public void initialize(Param param) throws Err;

    /**
     * 获取数据
     * @param param
     * @return
     * @throws Err
     */
    public JSONPart getData(Param param) throws Err;

    /**
     * 获取模型
     * @param param
     * @return
     * @throws Err
     */
    public JSONPart getModel(Param param) throws Err;

    /**
     * 返回当前的静态链接
     * @return
     */
    public String getLocalLink();

    /**
     * 关闭资源
     * @param param
     */
    public void destroy(Param param);
}
