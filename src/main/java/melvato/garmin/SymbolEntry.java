/*
 * Maps a garminId to a label and a code narrowed from int to short.
 */
package melvato.garmin;

public class SymbolEntry {
	public int garminId;
	public short code;
	public String label;

	public SymbolEntry(int garminId, int code, String label) {
		this.garminId = garminId;
		this.code = (short) code;
		this.label = label;
	}
}
