package com.galritro.apac.smartjobs.comms;

import android.net.Uri;

import au.net.welnorix.cbor.model.MapItem;

import java.util.HashMap;
import java.util.Map;

/**
 * A call on the back office's REST API that goes out as an event over the comms channel rather
 * than over HTTP: SJComms publishes its content (JSON, or CBOR for attachments) with the request
 * line from getRequestURL() in the "httpMethod" header, and the back office makes the call.
 */
public class AsyncWebServiceRequest {

    public enum METHOD {
        GET, POST, PUT, PATCH, DELETE
    }

    private String resourceName;
    private HashMap<String, String> params;
    /**
     * Unless set otherwise, a request is a POST of JSON.
     */
    private METHOD method = METHOD.POST;
    private String mimeType = "application/json";
    private String content;
    private MapItem cborContent;

    public AsyncWebServiceRequest() {
    }

    /**
     * The path relative to the API's base URL, e.g. "runsheets/12/open"; it may carry a query.
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void setMethod(METHOD method) {
        this.method = method;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setCborContent(MapItem cborContent) {
        this.cborContent = cborContent;
    }

    public MapItem getCborContent() {
        return cborContent;
    }

    /**
     * The request line: the method, a space and the resource with the params added to its query,
     * e.g. "POST runsheets/12/jobs/A9/start?ext=true&at=now". Param values are URL-encoded.
     */
    public String getRequestURL() {
        // A null resource gives only the query, e.g. "GET ?a=b".
        StringBuilder url = new StringBuilder(resourceName == null ? "" : resourceName);
        if (params != null) {
            // A HashMap keeps no order, so the params can come out in any order in the query.
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The first param opens the query with '?' unless the resource already has one;
                // the rest join with '&'. For example, "jobs?x=1" plus a=b gives "jobs?x=1&a=b".
                url.append(url.indexOf("?") < 0 ? "?" : "&")
                        .append(Uri.encode(param.getKey())).append("=").append(Uri.encode(param.getValue()));
            }
        }
        // The enum constant's name, e.g. POST, then a space.
        return method + " " + url;
    }
}
