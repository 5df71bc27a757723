package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of a device: one channel description per channel, in channel order.
 */
public class HMIPDeviceDescription {

	/**
	 * A description's position in this list is the channel index that HMIPDevice.getChannel uses.
	 */
	private List<ChannelDescription> channelDescriptionList = new ArrayList<>();

	public List<ChannelDescription> getChannelDescriptionList() {
		return channelDescriptionList;
	}
}
