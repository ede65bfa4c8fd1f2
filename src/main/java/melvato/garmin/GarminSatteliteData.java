/*
 * Holds one satellite's prn, elevation, azimuth, SNR and status as shorts; as a Parcelable it
 * reports no special contents.
 */
package melvato.garmin;

import android.os.Parcel;
import android.os.Parcelable;

public class GarminSatteliteData implements Parcelable {
	public short prn;
	public short elevation;
	public short azimuth;
	public short snr;
	public short status;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
	}
}
