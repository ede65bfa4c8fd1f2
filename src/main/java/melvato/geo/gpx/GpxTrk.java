/*
 * One GPX track holding a name, description, comment, source and its segments, each segment a
 * repeated trkseg element.
 */
package melvato.geo.gpx;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

public class GpxTrk {
	 /**
	  * Color codes, 0 to 15 plus 255 for the default color.
	  */
	 public static final int clr_black        = 0;
	 public static final int clr_dark_red     = 1;
	 public static final int clr_dark_green   = 2;
	 public static final int clr_dark_yellow  = 3;
	 public static final int clr_dark_blue    = 4;
	 public static final int clr_dark_magenta = 5;
	 public static final int clr_dark_cyan    = 6;
	 public static final int clr_light_gray   = 7;
	 public static final int clr_dark_gray    = 8;
	 public static final int clr_red          = 9;
	 public static final int clr_green        =10;
	 public static final int clr_yellow       =11;
	 public static final int clr_blue         =12;
	 public static final int clr_magenta      =13;
	 public static final int clr_cyan         =14;
	 public static final int clr_white        =15;
	 public static final int clr_default_color=255;

	public String name;
	public String desc;
	public String cmt;
	public String src;
	
	@XStreamImplicit(itemFieldName="trkseg")
	public ArrayList<GpxTrkSeg> segs;
	
	/**
	 * XStream may build tracks without calling this constructor, so after a load segs can be null
	 * for a track with no trkseg element.
	 */
	public GpxTrk(){
		segs = new ArrayList<GpxTrkSeg>();
	}

}
