package com.drariria.rdpserver.protocol;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;

/**
 * Stand-in for the ISO (X.224) layer of the RDP client (served by no registry); the X.224 request
 * itself is made by the Rdp5 stand-in.
 */
public abstract class ISO {
	protected Common common;
	protected ConnectionOption option;

	public ISO(Common common, ConnectionOption option) {
		this.common = common;
		this.option = option;
	}
}
