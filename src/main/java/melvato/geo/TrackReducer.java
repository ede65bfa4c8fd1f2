/*
 * Points to keep are marked in a boolean array while index ranges are worked through from a stack.
 * For each range the inner point farthest from the chord between its ends is found; if it is
 * beyond tolerance it is kept and the range is split there. The output list is built once at the
 * end, in input order. Distances are planar and in degrees, with longitude shrunk by the cosine of
 * the point's latitude.
 */
package melvato.geo;

import melvato.geo.gpx.GpxWpt;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Douglas-Peucker thinning of a track. The tolerance is in arc-seconds; one arc-second of
 * latitude is about 30 m.
 */
public class TrackReducer {
	/**
	 * Returns a new list with both ends and every point farther than tolerance from the segment
	 * between the kept points around it. The input list is left as it is.
	 */
	public static ArrayList<GpxWpt> reduce(ArrayList<GpxWpt> points, double tolerance) {
		int n = points.size();
		// With two or fewer points there is nothing between the ends to drop, so a plain copy is
		// returned.
		if (n < 3) return new ArrayList<GpxWpt>(points);
		// Converts arc-seconds to degrees, the unit distance returns; for example, 15 becomes
		// about 0.00417.
		double tol = tolerance / 3600.0;
		boolean[] keep = new boolean[n];
		keep[0] = keep[n - 1] = true;
		// ranges still to split, as {first, last}; a stack instead of recursion for long tracks
		ArrayDeque<int[]> ranges = new ArrayDeque<int[]>();
		ranges.push(new int[]{0, n - 1});
		while (!ranges.isEmpty()) {
			int[] r = ranges.pop();
			int farthest = -1;
			// Starting max at tol means only a point strictly farther than the tolerance is
			// picked; a range with no such point is finished and adds nothing.
			double max = tol;
			for (int i = r[0] + 1; i < r[1]; i++) {
				double d = distance(points.get(i), points.get(r[0]), points.get(r[1]));
				if (d > max) {
					max = d;
					farthest = i;
				}
			}
			if (farthest >= 0) {
				keep[farthest] = true;
				// Both halves share the farthest point as an endpoint. The order of the two pushes
				// doesn't change the result, because keep is only ever set to true.
				ranges.push(new int[]{r[0], farthest});
				ranges.push(new int[]{farthest, r[1]});
			}
		}
		ArrayList<GpxWpt> out = new ArrayList<GpxWpt>();
		for (int i = 0; i < n; i++) {
			if (keep[i]) out.add(points.get(i));
		}
		return out;
	}

	// Distance of p from the segment a-b in degrees, longitude scaled by cos(latitude of p).
	private static double distance(GpxWpt p, GpxWpt a, GpxWpt b) {
		double k = Math.cos(Math.toRadians(p.lat));
		double bx = (b.lon - a.lon) * k, by = b.lat - a.lat;
		double px = (p.lon - a.lon) * k, py = p.lat - a.lat;
		double len2 = bx * bx + by * by;
		// t is the projection of p onto a-b clamped to 0..1, so a point beyond an end is measured
		// to that end; when a and b coincide, t is 0 and the distance is to a.
		double t = len2 > 0 ? Math.max(0, Math.min(1, (px * bx + py * by) / len2)) : 0;
		return Math.hypot(px - t * bx, py - t * by);
	}
}
