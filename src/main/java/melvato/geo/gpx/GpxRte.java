/*
 * One GPX route with a name, a description and ordered points, read and written as repeated rtept
 * elements with no wrapper.
 */
package melvato.geo.gpx;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

public class GpxRte {
	static final short classLine   = 0;
	static final short classLink   = 1;
	static final short classNet    = 2;
	static final short classDirect = 3;
	static final short classNap    = 255;

	public String name;
	public String desc;	
	@XStreamImplicit(itemFieldName="rtept")
	public ArrayList<GpxWpt> pnts = new ArrayList<GpxWpt>();

}
