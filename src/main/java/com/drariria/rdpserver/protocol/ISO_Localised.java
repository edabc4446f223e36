/*
 * A subclass of ISO that adds nothing and passes Common and ConnectionOption straight to its
 * parent constructor.
 */
package com.drariria.rdpserver.protocol;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;

public class ISO_Localised extends ISO {

	public ISO_Localised(Common common, ConnectionOption opt) {
		super(common, opt);
	}	
	
}
