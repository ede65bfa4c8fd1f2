/*
 * Converts between decimal-degree doubles and hemisphere-lettered text using Location.convert, and
 * adds lenient wrappers that fall back to "0" or 0.
 */
package com.melvato.GarminExchanger;

import android.location.Location;

public class CoordinateFormat {

	static String formatCoordinate(double val, int fmt, boolean latitude){
		String result = Location.convert(val, fmt);
		// Location.convert can print a decimal comma depending on locale, so it is turned into a
		// point before the marks are inserted.
		result = result.replace(",", ".");
		switch(fmt){
		case Location.FORMAT_MINUTES:
			result = result.replaceFirst(":", "°");
			break;
		case Location.FORMAT_SECONDS:
			result = result.replaceFirst(":", "°");
			result = result.replaceFirst(":", "'");
			break;
		}
		// Zero and positive values get an N or E prefix. Negative values have their minus sign
		// replaced in place, so latitude -33.5 in FORMAT_DEGREES becomes "S33.5".
		if (val >= 0){
			if (latitude){
				result = "N" + result;
			}else{
				result = "E" + result;
			}
		}else{
			if (latitude){
				result = result.replace("-", "S");
			}else{
				result = result.replace("-", "W");
			}
		}
		return result;
	}

	static String formatLatitude(double val, int fmt){
		String result = "0";
		try{
			result =formatCoordinate(val, fmt,true);
		}catch (IllegalArgumentException ex){
		}
		return result;
	}

	static String formatLongitude(double val, int fmt){
		String result = "0";
		try{
			result =formatCoordinate(val, fmt,false);
		}catch (IllegalArgumentException ex){
		}
		return result;
	}

	/**
	 * Reverses formatCoordinate. "S33°30.0" becomes "S33:30.0", and then "-33:30.0" once S is
	 * mapped to a minus sign, for Location.convert.
	 */
	static double parseCoordinate(String val){
		String result = val;
		result = result.replace("°", ":");
		result = result.replace("'", ":");
		result = result.replace("N", "");
		result = result.replace("n", "");
		result = result.replace("S", "-");
		result = result.replace("s", "-");
		result = result.replace("E", "");
		result = result.replace("e", "");
		result = result.replace("W", "-");
		result = result.replace("w", "-");
		return Location.convert(result);
	}

	static double parseCoordinateOrZero(String val){
		double result = 0;
		try{
			result = parseCoordinate(val);
		}catch( Exception ex){
		}
		return result;
	}

	/**
	 * A value is valid only if it parses and the result can be formatted again; any exception in
	 * either step gives false.
	 */
	static boolean isValidCoordinate(String val){
		boolean result = true;
		try{
			double dval = parseCoordinate(val);
			formatCoordinate(dval, Location.FORMAT_DEGREES, true);
		}catch(Exception ex){
			result = false;
		}
		return result;
	}

}
