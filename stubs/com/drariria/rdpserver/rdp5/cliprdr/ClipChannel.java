package com.drariria.rdpserver.rdp5.cliprdr;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.rdp5.VChannel;

/**
 * Stand-in for the clipboard channel of the RDP client (served by no registry): clipboard text
 * from the browser goes to the server on the cliprdr channel.
 */
public class ClipChannel extends VChannel {
	public ClipChannel(Common common, ConnectionOption option) {
		super(common, option);
	}

	public String name() {
		return "cliprdr";
	}

	public void handle_data_request(String data) {
		send(data);
	}
}
