/*
 * Represents a request message as JSON. Static factory methods are the only way to create one:
 * each fixes the message type (always REQ here), the record type and whether a reply is expected,
 * and some fill a parameters object. toJson then stamps "Type" and "RecordType" onto those
 * parameters, or onto a fresh object when there are none, and returns it. Factories that fill
 * parameters return null when a JSON put throws, so callers must check before calling toJson.
 */
package com.galritro.apac.common.ivu;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IVUMessage {

    private Type     messageType;
    private Record   recordType;
    private boolean  responseExpected;
    private JSONObject parameters;

    public enum Type {
        REQ,
        RES
    }

    public enum Record {
        DS,
        SD,
        OBM,
        HB,
        OC,
        TS,
        TIS,
        UPR
    }


    /**
     * Private, so every instance comes from a factory below with its type, record and reply flag
     * fixed together.
     */
    private IVUMessage(Type type, Record record, boolean responseExpected) {
        setMessageType(type);
        setRecordType(record);
        this.responseExpected = responseExpected;
    }

    public Type getMessageType() {
        return messageType;
    }

    public void setMessageType(Type messageType) {
        this.messageType = messageType;
    }

    public Record getRecordType() {
        return recordType;
    }

    public void setRecordType(Record recordType) {
        this.recordType = recordType;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }


    public JSONObject toJson() {

        // When parameters exist the same object is changed and returned, not a copy. Calling
        // toJson twice on an SD message returns one object whose Type and RecordType keys were
        // simply overwritten.
        JSONObject o = (parameters == null) ? new JSONObject() : parameters;
        try {
            o.put("Type",messageType.toString());
            o.put("RecordType",recordType.toString());
        } catch (JSONException e) {
            Log.e("IVUMessage",Log.getStackTraceString(e));
        }

        return o;
    }

    public static IVUMessage getDSMessage() {
        return new IVUMessage(Type.REQ,Record.DS,true);
    }

    public static IVUMessage getTSMessage() {
        return new IVUMessage(Type.REQ,Record.TS,true);
    }

    public static IVUMessage getTISMessage() {
        return new IVUMessage(Type.REQ,Record.TIS,true);
    }

    public static IVUMessage getSDMessage(String vehicleType, Integer numAxles, Double tcm, boolean fromScales) {
        // The only factory here that sets responseExpected to false; every other record expects a
        // reply.
        IVUMessage m    = new IVUMessage(Type.REQ,Record.SD,false);
        m.parameters    = new JSONObject();

        try {
            m.parameters.put("VehicleType",vehicleType);
            m.parameters.put("NumAxles",numAxles);
            // A null tcm is stored as JSONObject.NULL so the "TCM" key is still present with a
            // JSON null; putting a plain null would remove the key instead.
            m.parameters.put("TCM", (tcm==null) ? JSONObject.NULL : tcm);
            m.parameters.put("FromScales",fromScales);
        } catch (JSONException e) {
            Log.e("IVUMessage",Log.getStackTraceString(e));
            m = null;
        }

        return m;
    }

    public static IVUMessage getOBMMessage() {
        return new IVUMessage(Type.REQ,Record.OBM,true);
    }

    public static IVUMessage getHBMessage(String imei, String driverId) {
        IVUMessage m = new IVUMessage(Type.REQ,Record.HB,true);
        m.parameters = new JSONObject();

        try {
            m.parameters.put("IMEI",imei);
            m.parameters.put("DriverID",driverId);
            // The protocol version is always sent as the literal 1.
            m.parameters.put("ProtocolVer", 1);
        } catch (JSONException e) {
            Log.e("IVUMessage",Log.getStackTraceString(e));
            m = null;
        }

        return m;
    }


    public static IVUMessage getOCMessage(String output) {
        IVUMessage m = new IVUMessage(Type.REQ,Record.OC,true);
        m.parameters = new JSONObject();

        try {
            // Only JSONException is caught, so a non-numeric output such as "x" throws
            // NumberFormatException out of this method instead of returning null; "3" becomes
            // Output 3.
            int out = Integer.parseInt(output);
            m.parameters.put("Output",out);
        } catch (JSONException e) {
            Log.e("IVUMessage",Log.getStackTraceString(e));
            m = null;
        }

        return m;
    }



}
