/*
 * Keeps one TCP session to the GCA firmware port and exchanges JSON records over it in one of two
 * modes. In plain mode sendCommand writes the JSON and reads a single reply from the same socket.
 * In framed mode each message carries a five-digit length prefix, and a background thread reads
 * the replies. Replies from either path go to processIncomingData, which broadcasts them as
 * Android intents and, on HB records, switches mode depending on whether a ProtocolVer field is
 * present. openSession and closeSession keep a reference count so nested callers share one socket.
 * The socket, reader and writer fields are replaced by initializeGCASocket and read by both the
 * caller's thread and the listening thread.
 */
package com.galritro.apac.common.ivu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import org.json.JSONObject;

/**
 * IVUComms class handles sending a receiving of data with the IVU device. It can
 * communicate with IVU in two protocols, either the Framed protocol or the plain
 * JSON over TCP protocol.
 */
public class IVUComms {
	/**
	 * This is the port number of the GCA firmware.
	 */
	private final static int GCA_PORT = 6991;

	private final static String LOG_TAG = "IVUComms";

	/**
	 * Cached instance handed out by getInstance; it is discarded whenever isPanEnabled is false.
	 */
	private static IVUComms instance = null;

	/**
	 * Firmware endpoint built once in the static initializer; it stays null if building the
	 * address throws.
	 */
	private static InetSocketAddress GCAFirmwareAddr = null;

	private final static int COMMS_BUFFER_SIZE = 4096;

	/**
	 * True from a successful openSession until a close brings the count to zero, a forced close, a
	 * switch back to plain mode or a send timeout.
	 */
	private boolean opened = false;

	private static boolean useFramedProtocol = false;

	/**
	 * Number of outstanding openSession calls; in plain mode the socket is closed only when
	 * closeSession brings this to zero.
	 */
	private int openRequestCounter;

	/**
	 * Writer used only by sendFramedData and reader used only by the listening thread; both wrap
	 * the socket created by the latest initializeGCASocket.
	 */
	private PrintWriter out = null;
	private BufferedReader bufferedReader = null;

	private Thread ivuListeningThread = null;
	/**
	 * Loop flag of the listening thread; stopListeningThread clears it, and the loop also ends
	 * once ivuListeningThread no longer points at that thread.
	 */
	boolean  ivuListeningThreadActive=true;

	private volatile boolean currentlyReading = false;

	/**
	 * Epoch milliseconds of the last non-empty reply passed to processIncomingData; sendFramedData
	 * compares it against TIMEOUT_AFTER.
	 */
	private long lastReceivedFromIVUAt = new Date().getTime();

	private static InetAddress IVU_ADDRESS;
	static {
		try {
			IVU_ADDRESS =InetAddress.getByAddress(new byte[]{});
			GCAFirmwareAddr = new InetSocketAddress(IVU_ADDRESS, GCA_PORT);
		} catch (UnknownHostException e) {
		}
	}

	private Socket GCASocket;

	private static boolean isPanEnabled = true;

	/**
	 * Milliseconds without a reply after which sendFramedData drops the framed connection instead
	 * of sending.
	 */
	private final int TIMEOUT_AFTER = 10000;


	public IVUComms() {

	}

	/**
	 * Creates the instance lazily; when isPanEnabled is false it clears the stored instance and
	 * returns null, so a later call builds a fresh one.
	 */
	public static IVUComms getInstance(Context context) {

		if (null == instance) {
			instance = new IVUComms();
		}

		if(!isPanEnabled){
			//if pan is disabled, we return null
			instance = null;
		}

		return instance;
	}

	/**
	 * The first call connects and sets the count to 1, and later calls only increment it; if
	 * connecting throws, opened and the count are left unchanged.
	 */
	synchronized public void openSession() throws IOException {
		if (!opened) {
				// connecting to the IVU device
				initializeGCASocket();
				opened = true;
				openRequestCounter = 1;
		} else {
			openRequestCounter++;
		}
	}

	synchronized public boolean closeSession() {
		return closeSession(false);
	}

	/**
	 * Without force, plain mode decrements the count and closes only at zero, and framed mode
	 * leaves the socket open and returns false. For example, after two opens the first close goes
	 * from 2 to 1 and returns false, and the second goes to 0, closes the socket and returns true.
	 * With force the socket is closed whatever the mode or count.
	 */
	synchronized public boolean closeSession(boolean force) {
		if ((!useFramedProtocol || force) && (opened || force)) {
			if ((opened && --openRequestCounter == 0) || force) {

				try {
					Log.d(LOG_TAG, "Socket Closed!");
					// Close errors are ignored; the reference and opened flag are reset either
					// way.
					GCASocket.close();
				} catch (IOException e) {
				}

				GCASocket = null;

				opened = false;

				return true;
			}
		}

		return false;
	}

	/**
	 * Reconnects without touching opened or the open count; the listening thread picks up the new
	 * reader because it reads the field on each pass.
	 */
	synchronized public void onConnectivityChange() {
		try {
			Log.d(LOG_TAG, "Connectivity changed, reopening session for Framed Protocol");
			initializeGCASocket();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized public boolean isOpen() {
		return opened;
	}

	synchronized public boolean sendCommand(IVUMessage message, Context context)
			throws Exception {
		return sendCommand(message.toJson(),context);
	}

	/**
	 * Throws IllegalStateException unless a session is open. In framed mode the result only says
	 * whether the frame was written, and the reply arrives later through the listening thread. In
	 * plain mode one reply is read and dispatched before returning true.
	 */
	synchronized public boolean sendCommand(JSONObject message, Context context)
			throws Exception {

		if (!opened) {
			throw new IllegalStateException(
					"The IVU Session is not open yet. Please call openSession() before sending any request.");
		}

			String command = message.toString();

			boolean sent = false;

			if (useFramedProtocol) {
				sent = sendFramedData(command,context);
			} else {
				Log.d(LOG_TAG, "Writing GCA command of " + command);
				// The JSON is written with no delimiter or length prefix; the writer is flushed
				// but not closed, because closing it would close the socket stream.
				Writer outs = new OutputStreamWriter(
						GCASocket.getOutputStream());
				outs.write(command);

				outs.flush();

				byte[] buffer = new byte[COMMS_BUFFER_SIZE];

				// A single read of at most 4096 bytes within the 5000 ms socket timeout. A reply
				// split across reads arrives cut short and fails JSON parsing, and at end of
				// stream count is -1, so building the String throws.
				int count = GCASocket.getInputStream().read(buffer);

				String result = new String(buffer, 0, count, "UTF8");

				Log.d("IVUConnection", "Response to command is "+ result);

				// A reply without RecordType makes getString throw a JSONException out of
				// sendCommand.
				processIncomingData(result,new JSONObject(result).getString("RecordType"), context);
				sent = true;

			}
			return sent;
	}

	/**
	 * openSession here either connects or increments the open count, so the framed session holds
	 * its own reference; the listening thread then owns reading.
	 */
	private void switchToFramedProtocol(Context context) throws IOException {
        Log.d(LOG_TAG, ">>>>>>>> SWITCHING TO V2 PROTOCOL >>>>>>>>>>>>");
		openSession();
		useFramedProtocol = true;
		startListeningThread(context);
	}

	/**
	 * Marks the session closed without resetting the open count; the next openSession sets it back
	 * to 1.
	 */
	private void switchToNormalProtocol(Context context) throws IOException {
		Log.d(LOG_TAG, ">>>>>>>> SWITCHING TO NORMAL PROTOCOL >>>>>>>>>>>>");
		useFramedProtocol = false;
		stopListeningThread();
		GCASocket.close();
		opened = false;
	}

	public static boolean isUseFramedProtocol() {
		return useFramedProtocol;
	}

	/*
	 * Send over a data to IVU using framed protocol
	 */
	public boolean sendFramedData(String data, Context context) {
		// Every failure, including a null socket, is logged and reported as false rather than
		// thrown.
		boolean sent = false;
		try {
			 if (GCASocket.isConnected() && !GCASocket.isClosed()){
				 // For example, if the last reply was processed at t=0, a send at t=10000 or later
				 // is dropped and the mode reverts to plain.
				 if(System.currentTimeMillis() - lastReceivedFromIVUAt >= TIMEOUT_AFTER){
					 //nothing received from IVU for too long, drop the connection
					 Log.d(LOG_TAG,
							 "NOT Sending ("
									 + data.length()
									 + " bytes) to IVU (TIMING OUT!)");
					 GCASocket.close();
					 GCASocket = null;
					 opened = false;
					 switchToNormalProtocol(context);

				 } else if(out != null) {
					 Log.d(LOG_TAG, "Sending (" + data.length()
							 + " bytes) to IVU (Framed): " + data);

					 // The length in the 5 digits that the listening thread reads first
					 data = String.format("%05d", data.length()) + data;

					 // For example, the data {} becomes 00002{}; the length counts characters, and
					 // lengths above 99999 give more than five digits.
					 out.print(data.toCharArray());
					 // print does not trigger the PrintWriter's autoflush, so an explicit flush is
					 // needed to push the frame through the BufferedWriter.
					 out.flush();
					 sent = true;
				 }
			 } else {
				Log.d(LOG_TAG,
						"NOT Sending (" + data.length()+ " bytes) to IVU (CONNECTION CLOSED) : " + data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Error sending data to IVU: " + e.getMessage());
		}
		return sent;
	}

/**
 * Closes any old socket and connects a new one with a 5 s read timeout, Nagle's algorithm off, a
 * 4096-byte receive buffer and a 15 s connect timeout, then rebuilds both streams. If connect
 * throws, GCASocket holds the new unconnected socket while out and bufferedReader still wrap the
 * old streams.
 */
private void initializeGCASocket() throws IOException {
	// close the previous socket, if any
	if (null != GCASocket) {
		try {
			GCASocket.close();
		} catch (IOException e) {
		}
	}

	GCASocket = new Socket();
	GCASocket.setSoTimeout(5000);
	GCASocket.setTcpNoDelay(true);
	GCASocket.setReceiveBufferSize(COMMS_BUFFER_SIZE);

	GCASocket.connect(GCAFirmwareAddr, 15000);

	out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
			GCASocket.getOutputStream())), true);

	bufferedReader = new BufferedReader(new InputStreamReader(GCASocket.getInputStream()));
}

/**
 * Neither interrupts nor joins the thread; it exits at its next loop check, after the 100 ms sleep
 * or any blocking read in progress.
 */
private void stopListeningThread() {
	if(ivuListeningThread!=null && ivuListeningThread.isAlive()){
		Log.d(LOG_TAG, ">>>>>>>> STOPPING V2 LISTENING THREAD >>>>>>>>>>>>");
		ivuListeningThreadActive=false;
		ivuListeningThread=null;
	}
}

	/*
	 * start a separate thread that listens to incoming data from IVU (in framed
	 * protocol)
	 */
	 private void startListeningThread(final Context context){
		// The flag is raised before the alive check; a thread already detached by
		// stopListeningThread still exits, because the reference no longer points at it.
		ivuListeningThreadActive=true;
		if(ivuListeningThread!=null && ivuListeningThread.isAlive()){
			Log.d(LOG_TAG, "Did not start IVU socket thread because it's already running!");
			return;
		}
		Log.d(LOG_TAG, ">>>>>>>> STARTING V2 LISTENING THREAD >>>>>>>>>>>>");
		ivuListeningThread = new Thread() {
				@Override
				public void interrupt() {
					super.interrupt();
				}

				@Override
				public void run() {
					// No Runnable was passed to this Thread, so super.run() does nothing.
					super.run();
					try {
						while(ivuListeningThreadActive && ivuListeningThread == this){
							try {
								if (GCASocket != null && GCASocket.isConnected()) {
									// Polling ready() keeps the loop from blocking between frames;
									// a frame is read only once some data is buffered.
									if (bufferedReader.ready()) {
										currentlyReading = true;

										// get length of data
										char[] headBuf = new char[5];
										// A short header read leaves NUL characters in headBuf, so
										// parseInt throws and the inner catch logs it; a header of
										// 00042 gives len 42.
										int readCount = bufferedReader.read(headBuf, 0, 5);
										if (readCount > 0) {
											Log.d(LOG_TAG,"input Stream Read count = " + readCount);

											int len = 0;
											String lenstr = new String(headBuf);
											len = Integer.parseInt(lenstr);

											// parseInt accepts a signed header such as -0001,
											// which is logged and ignored.
											if(len < 0){
												Log.d(LOG_TAG,"Invalid read count of "+len+" from IVU! ignoring frame");
											}else if(len > COMMS_BUFFER_SIZE){
												Log.d(LOG_TAG,"Read count greater than our buffer! skipping "+len+" bytes from IVU!");
												bufferedReader.skip(len);
											}else{
												Log.d(LOG_TAG,"About to read " + len + " bytes from IVU!");
												char[] buffer = new char[len];
												int totalReadCount=0;
												// Loops until len characters are in, because read
												// may return fewer; end of stream stops early, and a
												// read timeout throws into the inner catch.
												while(totalReadCount < len){
													int chunk = bufferedReader.read(buffer, totalReadCount, len - totalReadCount);
													if(chunk < 0){
														break;
													}
													totalReadCount += chunk;
												}
												if(totalReadCount>0){
													// If the stream ended early, the unfilled tail of
													// the buffer stays as NUL characters inside result.
													String result = new String(buffer);
													Log.d(LOG_TAG, "Total bytes read = " + totalReadCount);

													JSONObject responseJSON = new JSONObject(result);

													// A frame without RecordType throws a JSONException,
													// which the inner catch logs, and the frame is
													// dropped.
													String recordType = responseJSON
															.getString("RecordType");

													processIncomingData(result,recordType,context);
													Log.d(LOG_TAG, "Processing incoming data: Record type =  " + responseJSON.getString("RecordType") + "Result: " + result);

												}
											}
										}
										currentlyReading = false;
									}
								} else { //we lost the connection
									// The loop goes on whether or not the reconnect succeeds, so
									// it retries every 5 s while the connection is down.
									Log.d(LOG_TAG, "IVU connection lost! retry listening in 5 sec");

									try{
										Thread.sleep(5000);
										Log.d(LOG_TAG, "Initializing GCA socket");
										initializeGCASocket();
									}catch(Exception e){
										Log.e(LOG_TAG, "Error initializing GCA socket: " + e.getMessage());
									}
								}
							} catch (Exception e) {
								Log.e(LOG_TAG, "ERROR READING FROM IVU SOCKET: "+ e.getMessage());
							}finally{
								currentlyReading = false;
							}

							// An InterruptedException from this sleep ends the thread through the
							// outer catch.
							Thread.sleep(100);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(LOG_TAG, "ERROR CONNECTING TO IVU SOCKET: "+ e.getMessage());
					}finally{
						currentlyReading = false;
					}

				}

			};
			ivuListeningThread.start();
}

	/**
	 * Broadcasts the raw JSON under the extra ivu.response.extra, with an action made from
	 * RecordType minus its hyphens (A-B becomes AB). It then applies any HB-driven mode switch and
	 * records the receive time. Empty or null results are only logged.
	 */
	private void processIncomingData(String result, String recordType,
									 Context context) {

		if (result != null && result.length() > 0) {
			Log.d(LOG_TAG, "Received from IVU: " + result);

			Intent intent = new Intent(""+ recordType.replace("-", ""));
			intent.putExtra("ivu.response.extra", result);
			context.sendBroadcast(intent);

			try {
				JSONObject jsonResponse = new JSONObject(result);

				// An HB with ProtocolVer switches plain mode to framed, and an HB without it
				// switches framed mode back to plain; errors from the switch are logged here.
				if (jsonResponse.getString("RecordType").equals(IVUMessage.Record.HB.name())) {


					if (!useFramedProtocol && jsonResponse.has("ProtocolVer")) {
						switchToFramedProtocol(context);
					} else if (useFramedProtocol && !jsonResponse.has("ProtocolVer")) {
						switchToNormalProtocol(context);
					}
				}

			} catch (Exception e) {
				Log.e(LOG_TAG,"Error reading response JSON" + e.getMessage());
			}

			// Runs for every non-empty result, even when the JSON check above failed, which keeps
			// the framed timeout from firing.
			lastReceivedFromIVUAt = new Date().getTime();


		} else {
			Log.d(LOG_TAG, "Invalid response received from IVU!");
		}
	}



	 /**
	  * Acts only in framed mode; in plain mode the socket is left to closeSession.
	  */
	 public void shutDown(Context context){
		 try {
			 if(useFramedProtocol)
				switchToNormalProtocol(context);

		 } catch (IOException e) {
			 e.printStackTrace();
		 }
	 }



}
