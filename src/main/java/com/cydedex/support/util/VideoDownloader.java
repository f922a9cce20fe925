/*
 * Static helpers that map a video URL to a cached file and download it. Photo videos are stored as
 * FileNameUtil.toFileName(url) plus ".mp4" under /shoai/photo/, and the check, path, delete and
 * download methods all rebuild that path the same way. Other videos go under /shoai/video/ with an
 * optional suffix. Downloads build an ApiRequest carrying the login token and the URL, hand it to
 * DeviceCache.startDownload, and wrap the caller's listener.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.DeviceCache;
import com.cydedex.config.DownloadTask;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;

import java.io.File;

public class VideoDownloader {

	/**
	 * @description 删除photo产生的视频
	 */
	public static void deletePhotoVideo(String videoUrl){
		String fileName = FileNameUtil.toFileName(videoUrl) + ".mp4";
		String filePath = CacheFileUtil.getDirPath("/shoai/photo/");
		File file = new File(filePath + fileName);
		// Only an existing file is deleted.
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 检查photo产生的视频是否下载过
	 * @param context
	 * @param videoUrl 视频链接
	 * @return 是否已下载
	 */
	public static boolean hasPhotoVideo(Context context, String videoUrl){
		String fileName = FileNameUtil.toFileName(videoUrl) + ".mp4";
		String filePath = CacheFileUtil.getDirPath("/shoai/photo/");
		File file = new File(filePath + fileName);
		return file.exists();
	}

	/**
	 * @description 得到latest photo 的本地视频存放路径
	 * @param videoUrl 服务器地址 url
	 * @return 服务器地址 url 对应的存储本地的路径
	 */
	public static String getPhotoVideoPath(String videoUrl) {
		String fileName = FileNameUtil.toFileName(videoUrl) + ".mp4";
		String filePath = CacheFileUtil.getDirPath("/shoai/photo/");
		return filePath + fileName;
	}

	/**
	 * @description 判断一个视频Url是否下载过
	 * @param videoUrl 视频地址
	 */
	public static boolean isVideoDownloaded(String videoUrl){
		Logger.info("url = " + videoUrl);
		// The name here has no suffix, so it matches only downloads made with an empty
		// filePathName, as downloadVideoDefault makes them.
		String filePath = CacheFileUtil.getDirPath("/shoai/video/");
		File file = new File(filePath + FileNameUtil.toFileName(videoUrl));
		Logger.info("file.exists() = " + file.exists() + " -- file path = " + file.getAbsolutePath());
		return file.exists();
	}
	
	/**
	 * @description 下载视频
	 * @param videoUrl 视频下载地址
	 * @param physicalId 设备ID
	 * @param filePathName 文件名后缀
	 * @param listener 回调方法
	 */
	public static DownloadTask downloadVideo(String videoUrl, String physicalId,String filePathName, DeviceCache.ProgressListener listener) {
		// Uses the storage get-file endpoint; downloadVideoTo lets a caller pass another endpoint.
		return downloadVideoTo(videoUrl, physicalId,filePathName, ApiEndpoints.storageGetFile, listener);
	}

	public static DownloadTask downloadVideoDefault(String videoUrl, String physicalId, DeviceCache.ProgressListener listener) {
		return downloadVideo(videoUrl, physicalId,null, listener);
	}

	public static DownloadTask downloadVideoTo(final String videoUrl, String physicalId,String filePathName, String path,
			final DeviceCache.ProgressListener listener) {
		// filePathName is appended to the name derived from the URL; null or empty adds nothing.
		final String fileName = FileNameUtil.toFileName(videoUrl) + (TextUtils.isEmpty(filePathName)?"":filePathName);
		final String filePath = CacheFileUtil.getDirPath("/shoai/video/");
		final String saveFilePath = filePath + fileName;
		Logger.info("save path = " + saveFilePath);
		
		ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ALERT, path);
		request.addParam("token", LoginManager2.getToken());
		request.addParam("physical_id", physicalId);
		request.addParam("url", videoUrl);
		// Reads may take up to 60 s and connecting up to 8 s.
		request.setReadTimeout(60000);
		request.setConnectTimeout(8000);

		return DeviceCache.startDownload(request, saveFilePath, new DeviceCache.DownloadListener() {
			@Override
			public void onProgress(long progress, long max) {
				if (listener != null) {
					listener.onProgress(progress, max);
				}
			}
			
			@Override
			public void onComplete(int resultCode, File file) {
				// On success the listener gets a File rebuilt from the save path, not the one
				// DeviceCache passed. On failure the passed file, possibly null, is forwarded.
				// Both branches check the listener for null.
				if (ResultUtils.isSuccess(resultCode) && file != null) {
					File file1 = new File(filePath + fileName);
					if (listener != null) {
						listener.onComplete(resultCode, file1, videoUrl);
					}
				}else{
					if (listener != null) {
						listener.onComplete(resultCode, file, videoUrl);
					}
				}
			}
		});
	}

	/**
	 * @description 下载photo产生的视频
	 * @param context
	 * @param videoUrl 视频下载地址
	 * @param listener 回调方法
	 */
	public static DownloadTask downloadPhotoVideo(Context context, String videoUrl, DeviceCache.DownloadListener listener) {
		// No device id is passed and transcoding is -1, so neither parameter is sent.
		return downloadPhotoVideoWithTranscoding(context, videoUrl, null, -1, listener);
	}

	/**
	 * @description 下载photo产生的视频
	 * @param context
	 * @param videoUrl 视频下载地址
	 * @param physicalId 设备ID
	 * @param transcoding 转码参数, -1 表示不传
	 * @param listener 回调方法
	 */
	public static DownloadTask downloadPhotoVideoWithTranscoding(final Context context, final String videoUrl, String physicalId, int transcoding, final DeviceCache.DownloadListener listener) {
		final String fileName = FileNameUtil.toFileName(videoUrl) + ".mp4";
		final String filePath = CacheFileUtil.getDirPath("/shoai/photo/");
		String saveFilePath = filePath + fileName;

		ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ALERT, ApiEndpoints.storageGetFile);
		request.addParam("token", LoginManager2.getToken());
		request.addParam("url", videoUrl);
		// physical_id is sent only when it is non-empty, and transcoding only when it is not -1.
		if(!AppUtils.isEmptyString(physicalId)){
			request.addParam("physical_id", physicalId);
		}
		if(transcoding != -1){
			request.addIntParam("transcoding", transcoding);
		}
		request.setReadTimeout(60000);
		request.setConnectTimeout(8000);
		return DeviceCache.startDownload(request, saveFilePath, new DeviceCache.DownloadListener() {
			@Override
			public void onProgress(long progress, long max) {
				// The listener is called without a null check here, so it must not be null.
				listener.onProgress(progress, max);
			}

			@Override
			public void onComplete(int resultCode, File file) {
				if (ResultUtils.isSuccess(resultCode) && file != null) {
					if (Build.VERSION.SDK_INT > 29) {
						CacheFileUtil.saveVideoToGallery(file.getAbsolutePath());
					}else{
						Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + filePath + fileName));
						context.sendBroadcast(intent);
					}
				}
				listener.onComplete(resultCode, file);
			}
		});
	}
}
