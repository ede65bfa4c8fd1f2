/*
 * Track figures are gathered in one pass over segments and points. Every point updates the count,
 * the elevation range and the first and last time seen; each pair of neighbours in a segment adds
 * its haversine distance and, when both are timed and time moves forward, a speed. Duration and
 * average speed are filled at the end from these totals. With no timed pairs the speed fields stay
 * null, and with no times at all duration stays 0.
 */
package melvato.geo.gpx;

import java.util.Date;

/**
 * Figures of a track: length in metres, duration in seconds, speeds in metres per hour and
 * elevations in metres. A figure the track has no data for stays null.
 */
public class GpxTrkInfo {
	public int pointNum;
	public int segNum;
	public double length;
	public Date starTime;
	public Date stopTime;
	public int duration;
	public Double minSpeed;
	public Double maxSpeed;
	public Double averageSpeed;
	public Double minEle;
	public Double maxEle;

	/**
	 * Distances count only within a segment. Speeds come from consecutive timed points whose
	 * time goes forward, and the average is their distance over their time.
	 */
	public static GpxTrkInfo getInfo(GpxTrk trk) {
		GpxTrkInfo info = new GpxTrkInfo();
		double timedLength = 0;
		long timedMillis = 0;
		// Empty segments are counted here too, though they add no points.
		info.segNum = trk.segs.size();
		for (GpxTrkSeg seg : trk.segs) {
			// Reset for each segment, so the gap between two segments adds no length and no speed.
			GpxWpt prev = null;
			for (GpxWpt p : seg.pnts) {
				info.pointNum++;
				if (p.ele != null) {
					if (info.minEle == null || p.ele < info.minEle) info.minEle = p.ele;
					if (info.maxEle == null || p.ele > info.maxEle) info.maxEle = p.ele;
				}
				if (p.time != null) {
					if (info.starTime == null) info.starTime = p.time;
					info.stopTime = p.time;
				}
				if (prev != null) {
					double d = distance(prev, p);
					info.length += d;
					// A missing time on either point gives 0 ms, as does an equal or backward
					// step; such steps add length but are left out of speeds and the average.
					long ms = (prev.time != null && p.time != null) ? p.time.getTime() - prev.time.getTime() : 0;
					if (ms > 0) {
						// Converts m/ms to m/h: 11119.5 m over 60000 ms gives about 667170 m/h.
						double speed = d * 3600000.0 / ms;
						if (info.minSpeed == null || speed < info.minSpeed) info.minSpeed = speed;
						if (info.maxSpeed == null || speed > info.maxSpeed) info.maxSpeed = speed;
						timedLength += d;
						timedMillis += ms;
					}
				}
				prev = p;
			}
		}
		// Measured from the first to the last timed point over all segments and truncated to whole
		// seconds; 9 minutes gives 540.
		if (info.starTime != null) info.duration = (int) ((info.stopTime.getTime() - info.starTime.getTime()) / 1000);
		if (timedMillis > 0) info.averageSpeed = timedLength * 3600000.0 / timedMillis;
		return info;
	}

	// haversine on a sphere of radius 6371000 m
	private static double distance(GpxWpt a, GpxWpt b) {
		double sinLat = Math.sin(Math.toRadians(b.lat - a.lat) / 2);
		double sinLon = Math.sin(Math.toRadians(b.lon - a.lon) / 2);
		double h = sinLat * sinLat + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * sinLon * sinLon;
		// Math.min keeps the argument of asin within range when rounding pushes h slightly above
		// 1.
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, h)));
	}
}
