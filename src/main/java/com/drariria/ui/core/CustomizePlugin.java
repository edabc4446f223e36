package com.drariria.ui.core;

import com.drariria.ui.core.utils.Param;

/**
 * Extension hook that receives the control it customizes together with the request Param.
 */
public interface CustomizePlugin {
    /**
     * 对控件定制扩展
     * @param param
     * @param obj
     */
    public void initialize(Param param,CustomizeObject obj);
}
