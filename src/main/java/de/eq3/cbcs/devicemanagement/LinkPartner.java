package de.eq3.cbcs.devicemanagement;

/**
 * The partner channel of a link and the state of the link; a new link is established.
 */
public class LinkPartner {

	/**
	 * The ID under which the central unit itself is a link partner.
	 */
	public static final String CENTRAL_DEVICE_ID = "CENTRAL";

	private String linkPartnerID;
	private int channelIndex;
	private String address;
	/**
	 * New links start ESTABLISHED, so they leave linkConfigPending false until a TO_BE_ state is
	 * set.
	 */
	private LinkState state = LinkState.ESTABLISHED;

	private LinkPartner() {
		// for Kryo
	}

	public LinkPartner(String linkPartnerID, int channelIndex, String address) {
		this.linkPartnerID = linkPartnerID;
		this.channelIndex = channelIndex;
		this.address = address;
	}

	public String getLinkPartnerID() {
		return linkPartnerID;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public String getAddress() {
		return address;
	}

	public LinkState getState() {
		return state;
	}

	public void setState(LinkState state) {
		this.state = state;
	}

	public boolean isCentralDeviceLink() {
		// The constant comes first, so a null ID gives false instead of throwing.
		return CENTRAL_DEVICE_ID.equals(linkPartnerID);
	}
}
