/*
 * Holds a segment's points in order; XStream writes the list with no wrapper element, one trkpt
 * per point.
 */
package melvato.geo.gpx;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * A track segment: its points in order, each written as a <trkpt> element.
 */
public class GpxTrkSeg {
	@XStreamImplicit(itemFieldName="trkpt")
	public ArrayList<GpxWpt> pnts = new ArrayList<GpxWpt>();
}
