package com.drariria.rdpserver.rdp5;

import com.drariria.rdpserver.RdesktopException;
import com.drariria.rdpserver.common.ConnectionOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the virtual channel table of the RDP client (served by no registry): at most
 * MAX_CHANNELS channels, names unique.
 */
public class VChannels {
	public static final int MAX_CHANNELS = 4;
	private final List<VChannel> channels = new ArrayList<VChannel>();

	public VChannels(ConnectionOption option) {
	}

	public void register(VChannel channel) throws RdesktopException {
		if (channels.size() >= MAX_CHANNELS)
			throw new RdesktopException("Channel table full");
		for (VChannel c : channels) {
			if (c.name().equals(channel.name()))
				throw new RdesktopException("Channel " + channel.name() + " already registered");
		}
		channels.add(channel);
	}
}
