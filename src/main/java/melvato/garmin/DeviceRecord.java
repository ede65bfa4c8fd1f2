/*
 * Mutable holder for a device's identity, screen size and tags; printing it yields the text
 * builder's contents.
 */
package melvato.garmin;

import java.util.LinkedHashSet;

public class DeviceRecord {
	public String name;
	public short productId;
	public short softwareVersion;
	/**
	 * Keeps insertion order and ignores duplicate tags.
	 */
	public LinkedHashSet<String> tags = new LinkedHashSet<String>();
	public StringBuilder text = new StringBuilder();
	public int screenWidth;
	public int screenHeight;
	public boolean screenUpsideDown = false;
	
	@Override
	public String toString() {
		return text.toString();
	}
}
