/*
 * Holds the waypoints, tracks and routes of one GPX document and converts it to and from XML with
 * XStream. save and load each build a fresh XStream; a bit mask chooses which lists map to
 * repeated wpt, trk or rte elements, and the others are left out on save and skipped on load.
 * Loading allows only basic types and this package's classes, and returns null when the XML can't
 * be mapped.
 */
package melvato.geo.gpx;

import melvato.tools.AppLog;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.basic.DoubleConverter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@XStreamAlias("gpx")
public class GpxFile {
	@XStreamAlias("version") @XStreamAsAttribute public String version;
	@XStreamAlias("creator") @XStreamAsAttribute public String creator;
	@XStreamAlias("xmlns") @XStreamAsAttribute public String xmlns;
	
	/**
	 * Bit flags for the mask arguments, combined with OR: ALL is 7, and TRK|RTE (5) drops
	 * waypoints.
	 */
	public static final int TRK = 1;
	public static final int WPT = 2;
	public static final int RTE = 4;
	public static final int ALL = TRK|WPT|RTE;
	
	
	public ArrayList<GpxWpt> wpts = new ArrayList<GpxWpt>();
	public ArrayList<GpxTrk> trks = new ArrayList<GpxTrk>();
	public ArrayList<GpxRte> rtes = new ArrayList<GpxRte>();
	
	public String url;
	
	public GpxFile(){
		
	}
	/**
	 * Overwrites the file; for example mask 3 (TRK|WPT) writes trk and wpt elements and omits
	 * rtes.
	 */
	public void save(File file,int mask) throws IOException{
		BufferedOutputStream str = new BufferedOutputStream(new FileOutputStream(file));
		OutputStreamWriter wr = new OutputStreamWriter(str, "UTF-8");
		XStream xstream = new XStream();
		// points shared between tracks (after a split) are written in full, as GPX has no references
		xstream.setMode(XStream.NO_REFERENCES);
		System.out.println("mode:"+mask);
		version = "1.1";
		creator = "melvato";
		xmlns = "http://www.topografix.com/GPX/1/1";
		xstream.aliasPackage("",GpxFile.class.getPackage().getName());
		xstream.autodetectAnnotations(true);
		xstream.ignoreUnknownElements();
		
		if((mask&WPT)==0)xstream.omitField(GpxFile.class, "wpts");
		else xstream.addImplicitCollection(GpxFile.class, "wpts","wpt", GpxWpt.class);
		
		if((mask&TRK)==0)xstream.omitField(GpxFile.class, "trks");
		else xstream.addImplicitCollection(GpxFile.class, "trks","trk", GpxTrk.class);
		
		if((mask&RTE)==0)xstream.omitField(GpxFile.class, "rtes");
		else xstream.addImplicitCollection(GpxFile.class, "rtes","rte", GpxRte.class);
		
		DateConverter dc = new DateConverter("yyyy-MM-dd'T'HH:mm:ss", null);
		xstream.registerConverter(dc);
		// Doubles are printed with seven decimals and a dot whatever the default locale, so 45.5
		// becomes 45.5000000.
		DoubleConverter dd = new DoubleConverter(){
			public String toString(Object source) {
				return String.format(Locale.US, "%.7f", ((Double)source).doubleValue());
			}		
		};
		xstream.registerConverter(dd);
		try {
			// The declaration is written by hand; closing the writer also closes the file stream.
			wr.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r");
			xstream.toXML(this,wr);
		} finally {
			wr.close();
		}
	}

	public void save(File file) throws IOException{
		save(file, ALL);
	}
	public boolean isEmpty(){
		return (wpts.size()==0)&&(trks.size()==0)&&(rtes.size()==0);
	}
	/**
	 * Appends the other file's items to these lists; the item objects themselves are shared, not
	 * duplicated, so edits through either file show in both.
	 */
	public void copy(GpxFile a){
		for(GpxTrk g:a.trks)trks.add(g);
		for(GpxWpt g:a.wpts)wpts.add(g);
		for(GpxRte g:a.rtes)rtes.add(g);
	}
	/**
	 * Closes the file stream even if parsing fails.
	 */
	public static GpxFile load(File f,int mask) throws IOException{
		FileInputStream s = new FileInputStream(f);
		try {
			return load(s, mask);
		} finally {
			s.close();
		}
	}
	/**
	 * Leaves the stream open for the caller; read errors throw IOException, while mapping errors
	 * are logged and give null.
	 */
	public static GpxFile load(InputStream s,int mask) throws IOException{
		BufferedInputStream b = new BufferedInputStream(s);
		PushbackReader rr = new PushbackReader (new InputStreamReader(b, "UTF-8"));
		// skip a leading byte order mark, put anything else back
		int mark = rr.read();
		if(mark!=0xFEFF){
			AppLog.error("Unread");
			rr.unread(mark);
		}
		
		AppLog.error("Mark:"+mark);
		XStream xstream = new XStream();
		// Clears every permission, then allows only null, primitives, String, Date, ArrayList and
		// this package's types, so any other class named in the input fails instead of being
		// built.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[]{String.class, Date.class, ArrayList.class});
		xstream.allowTypesByWildcard(new String[]{GpxFile.class.getPackage().getName()+".*"});
		xstream.processAnnotations(GpxFile.class);
		// Extra patterns tried when parsing, which accept a zone offset, a missing seconds field
		// or a space separator; the primary pattern expects a literal trailing Z.
		String[]formats  = new String[]{"yyyy-MM-dd'T'HH:mm:ssZ",
									"yyyy-MM-dd'T'HH:mm:ssz",
									"yyyy-MM-dd'T'HH:mm:ss",
									"yyyy-MM-dd'T'HH:mm",
									"yyyy-MM-dd'T'HH:mmZ",
									"yyyy-MM-dd HH:mm:ss.S z"
				};
		DateConverter dc = new DateConverter("yyyy-MM-dd'T'HH:mm:ss'Z'",formats);
		xstream.registerConverter(dc);
		
		// A list whose bit is clear gets no mapping, so its elements match no field and are
		// dropped by ignoreUnknownElements.
		if((mask&WPT)!=0)xstream.addImplicitCollection(GpxFile.class, "wpts","wpt", GpxWpt.class);
		if((mask&TRK)!=0)xstream.addImplicitCollection(GpxFile.class, "trks","trk", GpxTrk.class);
		if((mask&RTE)!=0)xstream.addImplicitCollection(GpxFile.class, "rtes","rte", GpxRte.class);
		
		xstream.ignoreUnknownElements();
		GpxFile out = null;
		try{
			out = (GpxFile) xstream.fromXML(rr);
			// XStream may build the object without running field initializers, so a list with no
			// elements in the input can come back null; these lines keep the lists non-null for
			// the other methods.
			if(out.wpts==null)out.wpts = new ArrayList<GpxWpt>();
			if(out.trks==null)out.trks = new ArrayList<GpxTrk>();
			if(out.rtes==null)out.rtes = new ArrayList<GpxRte>();
		}catch(XStreamException e){
			AppLog.logException(e);
		}
		return out;
	}
	public String toString(){
		return "Waypoints:"+wpts.size();
	}
	/**
	 * Installs new lists rather than emptying the old ones, so lists handed out earlier or shared
	 * through copy keep their items.
	 */
	public void clear() {
		wpts = new ArrayList<GpxWpt>();
		trks = new ArrayList<GpxTrk>();
		rtes = new ArrayList<GpxRte>();
	}
}
