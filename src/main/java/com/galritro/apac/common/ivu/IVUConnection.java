/*
 * Sends one-shot commands to the IVU on TCP port 6990 and returns the fields of its reply. Each
 * sendIvuCommand call opens a fresh socket, writes code,seconds[,params]*hmac, reads one reply and
 * checks its HMAC-MD5 suffix. It then splits the reply on commas, checks the echoed code, drops
 * the code and timestamp, and closes the socket. The public getters wrap the remaining fields in
 * result types, checking the field count where one is given.
 */
package com.galritro.apac.common.ivu;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IVUConnection {
	/**
	 * This is the port number that the IVU listens on for TCP connections.
	 */
	private final static int IVU_PORT = 6990;
	private static InetAddress IVU_ADDRESS;
	static {
		try {
			IVU_ADDRESS =InetAddress.getByAddress(new byte[]{});
		} catch (UnknownHostException e) {
		}
	}
	
	public IVUConnection() {
	}
	
	public static IVULocation getLatLong() throws IOException {
		// Exactly 7 fields are required; IVULocation reads them by position.
		List<String> responseFields = sendIvuCommand(IvuCommand.LATLON, 7);
		return new IVULocation(responseFields);
	}
	
	public static Double getMass() throws IOException {
		String massValue = sendIvuCommand(IvuCommand.MASS, 1).get(0);
		// An empty single field means no reading and yields null; any other non-numeric text
		// throws NumberFormatException.
		if (massValue.equals("")) {
			return null;
		}
		return Double.parseDouble(massValue);
	}
	
	public static MassInfo getFullMass() throws IOException {
		// A count of -1 turns off the field-count check.
		List<String> responseFields = sendIvuCommand(IvuCommand.ALLMASS, -1);
		return new MassInfo(responseFields);
	}
	
	public static IVUConfiguration getConfiguration() throws IOException {
		List<String> responseFields = sendIvuCommand(IvuCommand.CONFIGDATA, -1);
		return new IVUConfiguration(responseFields);
	}
	
	/**
	 * Commas come back as tokens, so empty fields are kept: a,,b gives [a, "", b], ,a gives ["",
	 * a], a, gives [a, ""], and an empty string gives an empty list.
	 */
	private static List<String> splitAtCommas(String string) throws IOException {
		StringTokenizer st = new StringTokenizer(string, ",", true);
		List<String> result = new ArrayList<String>();
		
		boolean lastWasComma = false;
		boolean mustHaveComma = false;
		while (st.hasMoreTokens()) {
			String nextToken = st.nextToken();
			lastWasComma = nextToken.equals(",");
			if (mustHaveComma) {
				if (lastWasComma) {
					mustHaveComma = false;
				} else {
					throw new IOException("Didn't get a comma (,) when expecting one!");
				}
			} else if (lastWasComma) {
				result.add("");
			} else {
				result.add(nextToken);
				mustHaveComma = true;
			}
		}
		// A trailing comma means one more empty field follows it.
		if (lastWasComma) {
			result.add("");
		}
		return result;
	}
	
	private static List<String> sendIvuCommand(IvuCommand command, int numExpectedResults, Object... params) throws IOException{
		Socket socket = new Socket();
		// 10 s to connect and 15 s per read.
		socket.setSoTimeout(15000);
		socket.connect(new InetSocketAddress(IVU_ADDRESS, IVU_PORT), 10000);
		try {
			// Build the message parameters string
			StringBuilder message = new StringBuilder();

			// The command value
			message.append(command.getCode());
			message.append(',');

			// The current time
			message.append(System.currentTimeMillis() / 1000L);

			// Add the passed in parameters
			for (Object p : params) {
				message.append(',');
				message.append(p);
			}

			// Build the hash
			String hash = getHmacMD5(message.toString());
			// The HMAC covers everything before the asterisk; code 5 at second 1000 with no params
			// sends 5,1000*, followed by 32 hex digits.
			message.append('*');
			message.append(hash);

			// Send the command
			Log.d("IVUConnection", "Writing command of " + message.toString());
			Writer outs = new OutputStreamWriter(socket.getOutputStream());
			outs.write(message.toString());

			outs.flush();
			
			// Get the response
			byte[] buffer = new byte[4096];

			// A single read of at most 4096 bytes; a reply split across reads arrives incomplete
			// and fails the HMAC check.
			int count = socket.getInputStream().read(buffer);
			if (count < 0) {
				throw new IOException("Connection closed without a response!");
			}

			String result = new String(buffer, 0, count, "UTF8");
			Log.d("IVUConnection", "Response to command is " + result);

			// Verify that the response is a valid HMAC
			int asteriskLocation = result.indexOf('*');
			if (asteriskLocation < 0) {
				throw new IOException("No Asterisk!");
			}
			String responseHmac = result.substring(asteriskLocation + 1);
			String responseMessage = result.substring(0, asteriskLocation);

			String computedHmac = getHmacMD5(responseMessage);

			if (!computedHmac.equals(responseHmac)) {
				throw new IOException("REsponse HMAC does not match");
			}

			// If we got here, then this was a valid response and not tampered
			// with. Now do something with it.
			List<String> byCommas = splitAtCommas(responseMessage);
			// A non-numeric code throws NumberFormatException, not IOException.
			int returnedRecordCode = Integer.parseInt(byCommas.get(0));
			if (returnedRecordCode != command.getCode()) {
				throw new IOException("Response command code didn't match command");
			}
			
			// Remove the record code
			byCommas.remove(0);
			
			// Remove the time
			Date time = new Date(Long.parseLong(byCommas.remove(0)) * 1000L);
			
			if (numExpectedResults > 0 && byCommas.size() != numExpectedResults) {
				throw new IOException("Expected response size of " + numExpectedResults + ", but got " + byCommas);
			}
			
			return byCommas;
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new IOException(e.getMessage());
		} finally {
			socket.close();
		}
	}
	
	// HMAC-MD5 of the value, as a lowercase hex string
	public static String getHmacMD5(String value)
			 throws NoSuchAlgorithmException, InvalidKeyException {
		    // Key and message bytes both use the platform default charset.
		    byte[] bytes = "HMAC_KEY_PLACEHOLDER".getBytes();
		    String algorithm = "hmacMD5";
			SecretKeySpec spec = new SecretKeySpec(bytes, 0, bytes.length, algorithm);
			Mac mac = Mac.getInstance(algorithm);
			mac.init(spec);
			byte hash[] = mac.doFinal(value.getBytes());
			return byteArrayToHex(hash);
	 }
		
	/**
	 * Writes each byte as its high nibble and then its low nibble, as two lowercase hex digits.
	 * Masking with 0xff before the shift stops sign extension: byte 0xF0 is -16, and without the
	 * mask -16 >> 4 is -1, which would print ffffffff instead of f.
	 */
	protected static String byteArrayToHex(byte[] ba)
	 {
	  StringBuffer hex_buffer = new StringBuffer(ba.length * 2);
	  int x, y;
	  for (x = 0; x < ba.length; x++) {
	   y = (ba[x] & 0xff) >> 4;
	   hex_buffer.append(Integer.toHexString(y));
	   y = ba[x] & 0xf;
	   hex_buffer.append(Integer.toHexString(y));
	  }
	  return hex_buffer.toString();
	 }
}
