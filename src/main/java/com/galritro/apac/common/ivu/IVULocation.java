/*
 * Holds a position fix built from the seven fields of a location reply: latitude, longitude,
 * altitude, speed, heading, hdop and satellite count. An empty first field marks the fix invalid;
 * then only heading (field 4) and satellite count (field 6) are parsed, and the other values stay
 * 0.
 */
package com.galritro.apac.common.ivu;

import java.util.List;

public class IVULocation {
	boolean validLocation;
	private double latitude;
	private double longitude;
	private double altitude;
	private double speed;
	private double heading;
	private double hdop;
	private int numSatelites;
	
	public IVULocation(List<String> dataFields) {
		int fieldCount = 0;
		
		// Fewer than seven fields throw IndexOutOfBoundsException, and any non-numeric field
		// throws NumberFormatException.
		if (!dataFields.get(fieldCount).equals("")) {			
			validLocation = true;
			latitude = convertLatDoubleStr(dataFields.get(fieldCount));
			fieldCount++;
			longitude = convertLatDoubleStr(dataFields.get(fieldCount));
			fieldCount++;
			altitude =  Double.parseDouble(dataFields.get(fieldCount));
			fieldCount++;
			speed =  Double.parseDouble(dataFields.get(fieldCount));
			// For example, 10 knots becomes 18.52.
			speed = speed * 1.852; // Convert from knots to km/h
			fieldCount++;
			heading =  Double.parseDouble(dataFields.get(fieldCount));
			fieldCount++;
			hdop =  Double.parseDouble(dataFields.get(fieldCount));
			fieldCount++;
			numSatelites =  Integer.parseInt(dataFields.get(fieldCount));
			fieldCount++;
		} else {
			validLocation = false;
			// Skips to field 4 for heading, then moves 2 on to field 6 for the satellite count.
			fieldCount += 4;

			heading =  Double.parseDouble(dataFields.get(fieldCount));
			fieldCount += 2;
			numSatelites =  Integer.parseInt(dataFields.get(fieldCount));
			fieldCount++;
		}
		
	}
	
	/**
	 * Converts degrees times 100 plus minutes into decimal degrees, for both latitude and
	 * longitude. For example, 4530.00 gives 45.3, so whole degrees are 45 and the remaining 0.3
	 * divided by 0.6 adds 0.5, for 45.5. A negative input such as -4530 gives -45.5.
	 */
	private static double convertLatDoubleStr(String latStr) {
		double latMins = Double.parseDouble(latStr) / 100.0;
		int iMins = (int)latMins;
		latMins -= (double)iMins;
		return iMins + (latMins / 0.60);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public double getHdop() {
		return hdop;
	}

	public void setHdop(double hdop) {
		this.hdop = hdop;
	}

	public int getNumSatelites() {
		return numSatelites;
	}

	public void setNumSatelites(int numSatelites) {
		this.numSatelites = numSatelites;
	}

	
	
	public boolean isValidLocation() {
		return validLocation;
	}

	public void setValidLocation(boolean validLocation) {
		this.validLocation = validLocation;
	}

	@Override
	public String toString() {
		return "IVULocation [\n valid=" + validLocation +
				",\n latitude=" + latitude +
				",\n longitude=" + longitude +
				",\n altitude=" + altitude +
				",\n speed=" + speed +
				",\n heading=" + heading +
				",\n hdop=" + hdop +
				",\n numSatelites=" + numSatelites +
				"\n]";
	}
}
