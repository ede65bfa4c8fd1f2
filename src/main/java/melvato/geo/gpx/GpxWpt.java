/*
 * Waypoint data bound to GPX XML by XStream annotations; lat and lon are primitives, so they
 * always carry a value, while the other fields are optional.
 */
package melvato.geo.gpx;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Date;

/**
 * A waypoint; route and track points are the same type. lat and lon are attributes, the other
 * fields child elements in GPX order. A null field is not written.
 */
public class GpxWpt {
	@XStreamAsAttribute public double lat;
	@XStreamAsAttribute public double lon;
	public Double ele;
	public Date time;
	public String name;
	public String cmt;
	public String desc;
	public String sym;

	/**
	 * The text shown in lists and sent to the device: the comment, else the description.
	 */
	public String getText() {
		// Returns null only when both are null; a comment that is present, even empty, wins over
		// the description.
		return cmt != null ? cmt : desc;
	}
}
