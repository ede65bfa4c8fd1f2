/*
 * Plain data holder for one device position record; every field is public and set directly, unset
 * measurements stay null, and the short and int fields default to zero.
 */
package melvato.garmin;

/**
 * One position record from the device: angles in degrees, lengths in metres, velocities in m/s,
 * timeOfWeek in seconds. A value the device left unset is null.
 */
public class GarminFix {
	public Double altitude;
	public Double positionError;
	public Double eph;
	public Double epv;
	public short fix;
	public Double timeOfWeek;
	public Double latitude;
	public Double longitude;
	public Double eastVelocity;
	public Double northVelocity;
	public Double velocityUp;
	public Double mslHeight;
	public short leapSeconds;
	public int weekNumberDays;
}
