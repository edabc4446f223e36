package com.drariria.workbench.dataservice;

import com.drariria.ui.core.utils.Param;

/**
 * Contract turning a parameter name, or Param values plus data, into a string.
 */
public interface ServiceImplementor {
	public String getParam(String name);
	public String deal(Param paramters,String data);
}
