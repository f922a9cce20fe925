package com.cydedex.config;

import com.cydedex.config.ApiEndpoints.HostType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the cloud: a host type and a path (joined by getUrl) and its parameters, in the
 * order they were added. It goes as a GET with the parameters in the query string unless it is
 * made as a POST; a File parameter makes it an upload (multipart POST).
 */
public class ApiRequest {
    private final HostType hostType;
    private final String path;
    private final boolean post;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private int readTimeout = 15000;
    private int connectTimeout = 10000;

    public ApiRequest(HostType hostType, String path) {
        this(hostType, path, false);
    }

    public ApiRequest(HostType hostType, String path, boolean post) {
        this.hostType = hostType;
        this.path = path;
        this.post = post;
    }

    /**
     * A null value is left out. Adding a key again replaces its value.
     */
    public void put(String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    public void addParam(String key, String value) {
        put(key, value);
    }

    public void addIntParam(String key, int value) {
        put(key, value);
    }

    public void addLongParam(String key, long value) {
        put(key, value);
    }

    public HostType getHostType() {
        return hostType;
    }

    public String getUrl() {
        return ApiEndpoints.hostUrl(hostType) + path;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The non-file parameters as key=value pairs joined by '&', keys and values URL-encoded.
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof File) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        return sb.toString();
    }

    public boolean isPostRequest() {
        return post;
    }

    public boolean isUploadRequest() {
        for (Object value : params.values()) {
            if (value instanceof File) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text for the log: method, URL and parameters.
     */
    public String describe() {
        return (isUploadRequest() ? "UPLOAD " : post ? "POST " : "GET ") + getUrl() + " " + params;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
