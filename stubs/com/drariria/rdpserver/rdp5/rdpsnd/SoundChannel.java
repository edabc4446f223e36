package com.drariria.rdpserver.rdp5.rdpsnd;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.rdp5.VChannel;

/**
 * Stand-in for the sound channel of the RDP client (served by no registry); no audio is played.
 */
public class SoundChannel extends VChannel {
	public SoundChannel(Common common, ConnectionOption option) {
		super(common, option);
	}

	public String name() {
		return "rdpsnd";
	}
}
