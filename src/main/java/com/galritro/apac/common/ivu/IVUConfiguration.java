/*
 * Parses the fields of an IVU configuration reply into a name, taken from the first field, and six
 * settings taken from the last six fields: baud, data bits, end bits, parity, poll and a list of
 * timeouts. Unparseable numbers fall back to fixed defaults, except the timeouts, which throw.
 */
package com.galritro.apac.common.ivu;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class IVUConfiguration {
	private String name;
	private int baud;
	private int dataBits;
	private int parityBits;
	private int endBits;
	private int poll;
	private int[] timeout;
	
	/**
	 * Indexes from the end: starting at size minus 7 and incrementing first reads fields size-6
	 * through size-1. With 8 fields, for example, baud is field 2 and timeout is field 7, so field
	 * 1 is skipped. With exactly 6 fields, name and baud both come from field 0, and fewer than 6
	 * fields throw IndexOutOfBoundsException.
	 */
	public IVUConfiguration(List<String> dataFields) {
		// the settings are the last six fields, counted from the end of the list
		int fieldCount = dataFields.size() - 7;
		
		this.name = dataFields.get(0);
		fieldCount++;
		
		try {
			this.baud = Integer.parseInt(dataFields.get(fieldCount));
		} catch (NumberFormatException e) {
			Log.e("IVUConfiguration", "Got bad baud value of " + dataFields.get(fieldCount) + ". Assuming value is 9600", e);
			this.baud = 9600;
		} finally {			
			// The finally block advances the index whether or not parsing failed, so a bad value
			// never shifts the later fields.
			fieldCount++;
		}
	
		try {
			this.dataBits = Integer.parseInt(dataFields.get(fieldCount));
		} catch (NumberFormatException e) {
			Log.e("IVUConfiguration", "Got bad data bits value of " + dataFields.get(fieldCount) + ". Assuming value is 8", e);
			this.dataBits = 8;
		} finally {			
			fieldCount++;
		}
		
		try {
			this.endBits = Integer.parseInt(dataFields.get(fieldCount));
		} catch (NumberFormatException e) {
			Log.e("IVUConfiguration", "Got bad end bits value of " + dataFields.get(fieldCount) + ". Assuming value is 1", e);
			this.endBits = 1;
		} finally {			
			fieldCount++;
		}
		
		try {
			// The text none, in any case, means 0; anything else must be an integer.
			this.parityBits = dataFields.get(fieldCount).equalsIgnoreCase("none") ?
					0 : Integer.parseInt(dataFields.get(fieldCount));
		} catch (NumberFormatException e) {
			Log.e("IVUConfiguration", "Got unknown parity value of " + dataFields.get(fieldCount) + ". Assuming value is 0", e);
			this.parityBits = 0;
		} finally {			
			fieldCount++;
		}
		
		try {
			this.poll = Integer.parseInt(dataFields.get(fieldCount));
		} catch (NumberFormatException e) {
			Log.e("IVUConfiguration", "Got unknown poll value of " + dataFields.get(fieldCount) + ". Assuming value is 0", e);
			this.poll = 0;
		} finally {			
			fieldCount++;
		}
		
		// Space-separated integers with no fallback: "5 10 20" gives [5, 10, 20], while a
		// non-numeric entry or a doubled space makes the constructor throw NumberFormatException.
		String[] timeoutStr = dataFields.get(fieldCount).split(" ");
		this.timeout = new int[timeoutStr.length];
		
		for(int index=0; index<timeoutStr.length; index++) {
			this.timeout[index] = Integer.parseInt(timeoutStr[index]);
		}
			
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBaud() {
		return baud;
	}

	public void setBaud(int baud) {
		this.baud = baud;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getParityBits() {
		return parityBits;
	}

	public void setParityBits(int parityBits) {
		this.parityBits = parityBits;
	}

	public int getEndBits() {
		return endBits;
	}

	public void setEndBits(int endBits) {
		this.endBits = endBits;
	}

	public int getPoll() {
		return poll;
	}

	public void setPoll(int poll) {
		this.poll = poll;
	}

	public int[] getTimeout() {
		return timeout;
	}

	public void setTimeout(int[] timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return "IVUConfiguration [\n name=" + name +
			   ",\n baud=" + baud +
			   ",\n dataBits=" + dataBits +
			   ",\n parityBits=" + parityBits +
			   ",\n endBits=" + endBits +
			   ",\n poll=" + poll +
			   ",\n timeout=" + Arrays.toString(timeout) + "\n]";
	}


}
