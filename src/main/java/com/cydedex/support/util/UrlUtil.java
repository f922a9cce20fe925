/*
 * Builds URLs from local file paths and from stored image addresses. Image addresses go through an
 * ApiRequest that carries the login token.
 */
package com.cydedex.support.util;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.AppSettings;

public class UrlUtil {
	/**
	 * 把本地文件路径转成“文件地址”
	 * @param filename
	 * @return
	 */
	public static String toFileUrl(String filename)
    {
        // Null gives an empty string.
        return null != filename ? "file://"+ filename : "";
    }

    /**
     * 获取图片消息中的地址路径
     * @param url
     * @return
     */
    public static String buildImageUrl(String url)
    {
    	if (null != url)
    	{
        	ApiRequest httpParam = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ALERT, ApiEndpoints.storageGetFile);
            httpParam.addParam("token", LoginManager2.getToken());
            httpParam.addParam("url", url);
            // For post or upload requests only the base URL is returned, without the token and url
            // parameters. Otherwise those parameters are appended as a query string.
            if (httpParam.isPostRequest() || httpParam.isUploadRequest())
            {
            	// Logging follows the stored key_is_open_image_log setting, which is off by
            	// default.
            	if (AppSettings.getBoolean("key_is_open_image_log", false))
            		Logger.info("httpParam.getUrl() = " + httpParam.getUrl());
            	return httpParam.getUrl();
            }
            else
            {
            	if (AppSettings.getBoolean("key_is_open_image_log", false))
            		Logger.info("url = " + httpParam.getUrl() + "?" + httpParam.getParamString());
            	return httpParam.getUrl() + "?" + httpParam.getParamString();
            }
    	}

    	return "";
    }
}
