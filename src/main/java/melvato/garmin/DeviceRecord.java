package melvato.garmin;

import java.util.LinkedHashSet;

/**
 * The LinkedHashSet keeps tags unique in first-insertion order. toString shows only the text.
 */
public class DeviceRecord {
	public String name;
	public short code;
	public short subCode;
	public LinkedHashSet<String> tags = new LinkedHashSet<String>();
	public StringBuilder text = new StringBuilder();
	public int offset;
	public int length;
	public boolean dirty = false;
	
	@Override
	public String toString() {
		return text.toString();
	}
}
