package com.drariria.rdpserver.rdp5.rdpdr;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.rdp5.VChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device redirection channel of the RDP client (served by no registry): keeps the
 * redirected devices and announces each to the server by name.
 */
public class RdpdrChannel extends VChannel {
	private final List<Printer> devices = new ArrayList<Printer>();

	public RdpdrChannel(Common common, ConnectionOption option) {
		super(common, option);
	}

	public String name() {
		return "rdpdr";
	}

	public void register(Printer printer) {
		devices.add(printer);
		send("PRINTER," + printer.getName() + "," + printer.getDriver() + "," + printer.isDefault());
	}
}
