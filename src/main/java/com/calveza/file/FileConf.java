/*
 * Chain element that can release itself and its resources through destroy.
 */
package com.calveza.file;

import com.drariria.util.OneWayChain;

public interface FileConf extends OneWayChain {

	public void destroy();
}
