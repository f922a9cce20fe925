/*
 * Keeps the app's file locations and file helpers in one place. init must run first: it picks the
 * external storage root and a cache root, creates fixed subdirectories under each, and records
 * them in two maps keyed by the subdirectory string. getDirPath looks up those maps on Android Q
 * and below; above Q it returns the internal cache root for every key. Path builders join a
 * directory from getDirPath with a name from FileNameUtil or a timestamp. Copy, delete, size,
 * format, internal-file and async log helpers work on the paths those builders produce.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.config.AsyncTaskRunner;
import com.cydedex.config.DataCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class CacheFileUtil
{
    // Finds a run of non-whitespace that contains a '?', so getUrlExtension treats any URL holding
    // a '?' as carrying a query string.
    static final Pattern url_str = Pattern.compile("\\S*[?]\\S*");
    // init creates each entry under the external storage root, and each entry becomes a key of
    // sExternalDirs.
    private final static String[] EXTERNAL_SUB_DIR = new String[]{
            "/shoai/log/",
            "/shoai/crash/",
            "/shoai/crash/anr/",
            "/shoai/photo/",
        	"/shoai/cloudMemory/",
    };
    // init creates each entry under sCacheRoot, and each entry becomes a key of sCacheDirs;
    // clearCaches empties these.
    private final static String[] CACHE_SUB_DIR = new String[]{
            "/shoai/icon/",
            "/shoai/image/",
            "/shoai/snapshot/",
            "/shoai/video/",
            "/shoai/download/",
            "/shoai/bg/",
            "/shoai/face/",
            "/shoai/flashback/",
            "/fresco/",
    };
	
    // Stays null until init has run.
    private static String sExternalRoot = null;
    // Set by init to the external app cache when media is mounted, otherwise to the internal
    // cache; getCacheSize measures it on Q and below.
    private static String sCacheRoot = null;

    // Maps a subdirectory string such as "/shoai/photo/" to its absolute path. Only init fills it,
    // so getDirPath below Q returns null before init.
    private static HashMap<String, String> sExternalDirs = new HashMap<>();
    private static HashMap<String, String> sCacheDirs = new HashMap<>();

	// Builds devMac-channel-timestamp.jpg in the snapshot directory. For example, "cam" and 2 give
	// "cam-2-<yyyyMMdd-HHmmss-SSS>.jpg". Two calls with the same arguments in the same millisecond
	// get the same name.
	public static String getSnapshotFilePath(String devMac, int channel) {
		// SimpleDateFormat is not thread-safe, and this instance is local to the call, so it is
		// never shared.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
		String nowDateStr = sDateFormat.format(new Date());
		String filePath = devMac + "-" + channel + "-" + nowDateStr;
		String dirPath = getDirPath("/shoai/snapshot/");
		return dirPath + filePath + ".jpg";
	}
	
    /**
     * 复制文件
     *
     * @param dstFile 目标
     * @param srcFile 源
     * @return boolean 成功
     */
    public static boolean copyFile(String dstFile, String srcFile)
    {
        try
        {
            File file = new File(srcFile);
            // A missing source returns false without creating or touching dstFile.
            if (file.exists())
            {
                InputStream fis = new FileInputStream(srcFile);
                FileOutputStream fos = null;
                try
                {
                    // Opening dstFile truncates any existing file there.
                    fos = new FileOutputStream(dstFile);
                    byte[] temp = new byte[2048];
                    int len = 0;
                    while ((len = fis.read(temp)) > 0)
                    {
                        fos.write(temp, 0, len);
                    }
                    // The finally block closes both streams again through closeQuietly on every
                    // path, including when a read or write throws.
                    fis.close();
                    fos.close();
                }
                finally
                {
                    AsyncTaskRunner.closeQuietly(fis);
                    AsyncTaskRunner.closeQuietly(fos);
                }
                // Reached only after the whole copy. Any exception, including failing to open
                // dstFile, goes to the catch and gives false.
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //先获取 mimeType, 再插入文件名和 mimeType,最后根据返回的 uri,写入文件
    public static boolean saveVideoToGallery(String filePath) {
        File file = new File(filePath);
        // The MIME type is guessed from the file name's extension through the JDK file-name map,
        // and it is null for extensions the map does not know.
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        String displayName = file.getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // RELATIVE_PATH exists only from Q on; it files the entry under DCIM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        ContentResolver contentResolver = CydedexApp.getInstance().getContentResolver();
        // insert creates the MediaStore row first. If it returns null, nothing is written.
        Uri saveUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (saveUri == null) return false;
        OutputStream os = null;
        FileInputStream fileInputStream = null;
        try {
            os = contentResolver.openOutputStream(saveUri);
            fileInputStream = new FileInputStream(file);
            byte[] data = new byte[2048];
            int len;
            while ((len = fileInputStream.read(data)) > 0) {
                os.write(data, 0, len);
            }
            fileInputStream.close();
            os.close();
            // Asks the media scanner to pick up the new entry once the bytes are written.
            CydedexApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveUri));
            return true;
        } catch (IOException e) {
            AsyncTaskRunner.closeQuietly(fileInputStream);
            AsyncTaskRunner.closeQuietly(os);
            contentResolver.delete(saveUri, null, null);
            return false;
        }
    }
    
    /**
     * 文件递归删除
     *
     * @param srcFile 源文件
     * @param isDeleteDir 是否删除目录
     */
    public static void deleteRecursive(File srcFile, boolean isDeleteDir)
    {
        try
        {
            // A missing path is a no-op.
            if (!srcFile.exists())
                return;
            if (srcFile.isFile())
            {
                srcFile.delete();
            } else if (srcFile.isDirectory())
            {
                File[] files = srcFile.listFiles();
                // An empty directory, or one whose listing fails, is removed only when isDeleteDir
                // is set.
                if (files == null || files.length == 0)
                {
                    if (isDeleteDir)
                        srcFile.delete();
                    return;
                }

                for (int i = 0; i < files.length; i++)
                {
                    // Children are recursed with the same isDeleteDir, so nested directories are
                    // removed together with srcFile when it is set, and only emptied otherwise.
                    deleteRecursive(files[i], isDeleteDir);
                }
                // File.delete on a directory succeeds only if every child was removed above.
                if (isDeleteDir)
                    srcFile.delete();
            }
        } catch(Exception e)
        {
            // The exception is printed and this call stops; entries after the failing one are not
            // visited.
            e.printStackTrace();
        }
    }

    /**
     * 删除目录下的文件
     *
     * @param path 要删除的目录
     * @param isDeleteDir 是否删除目录本身
     */
    public static void deletePath(String path, boolean isDeleteDir)
    {
        // For example, deletePath(dir, false) removes every file in the tree but keeps dir and all
        // its subdirectories, now empty.
        File dir = new File(path);
        if (dir.exists())
            deleteRecursive(dir, isDeleteDir);
    }

    /**
     * 查找照片
     *
     * @param context context
     * @param id uid
     * @return 照片是否存在
     */
    public static boolean hasPhoto(Context context, String id)
    {
        // The id becomes a file name through FileNameUtil and gets ".jpg" appended; the result is
        // checked in the photo directory.
        id = FileNameUtil.toFileName(id);
        id = id + ".jpg";
        final String dir = getDirPath("/shoai/photo/");
        File path = new File(dir + id);
        return path.exists();
    }

    /**
     * 得到artwork图片路径
     *
     * @param url url
     * @param ext 图片后缀名
     * @return String
     */
    public static String getImagePathWithExt(String url, String ext)
    {
        // A null url returns the image directory itself, ending in "/".
        if (url == null)
        {
            return getDirPath("/shoai/image/");
        }
        // For example, ext "png" gives the image directory plus toFileName(url) plus ".png".
        final String local = FileNameUtil.toFileName(url) + "." + ext;
        return getDirPath("/shoai/image/") + local;
    }

    /**
     * 目标文件不存在时从 assets 复制
     *
     * @param ctx ctx
     * @param from from
     * @param to to
     */
    public static void copyAssetIfAbsent(Context ctx, String from, String to)
    {
        File file = new File(to);
        // Copies only when the target is missing; an existing file is kept as it is.
        if (false == file.exists())
        {
            Logger.info("file does not exist, create");
            try
            {
                copyAsset(ctx, from, to);
                Logger.info("copy successfully");
            } catch (IOException e)
            {
                Logger.info("copy unsuccessfully");
                // Removes a partly written or empty target, so a later call copies again.
                file.delete();
                e.printStackTrace();
            }
        } else
        {
            Logger.warn("direction exists, file exists");
        }
    }

    /**
     * get cache file size
     *
     * @return formatted size of the cache root (above Android Q, the internal cache root that
     *         getDirPath puts every file in)
     * */
    public static String getCacheSize()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            return getSizeOfPath(getDirPath(null));
        // On Q and below only sCacheRoot is measured, so the external log, crash and photo
        // directories are not counted. Before init, sCacheRoot is null and getSizeOfPath returns
        // "0B".
        return getSizeOfPath(sCacheRoot);
    }

    /**
	 * 得到视频路径
	 * 
	 * @param id
	 *            id
	 * @return String
	 */
	public static String getVideoPath(String id)
	{
		if (id == null)
		{
			return getDirPath("/shoai/video/");
		}

		final String ext = getUrlExtension(id);
        String local;
		if (TextUtils.isEmpty(ext))
		{
			local = FileNameUtil.toFileName(id);
		}
		else
		{
			local = FileNameUtil.toFileName(id) + "." + ext;
		}
		return getDirPath("/shoai/video/") + local;
	}
    /**
     * 删除文件
     *
     * @param fileName fileName
     * @return true 删除成功 false 删除失败
     */
    public static boolean deleteFileOnly(File fileName)
    {
        // A missing file counts as deleted.
        if (!fileName.exists())
        {
            return true;
        }
        // Directories are never removed here and still return true.
        if (!fileName.isFile())
        {
            return true;
        }
        return fileName.delete();
    }
    
	/**
	 * 当sdcard存在时获取外部目录下的一个子目录的路径，当sdcard不存在时，获取内部cache目录下的一个子目录的路径
	 * 该目录一定存在
	 * 
	 * @param dirStr
	 *            子目录string
	 * @return String
	 */
    public static String getDirPath(String dirStr)
    {
        // Above Q every key, including null and unknown ones, maps to the internal cache root with
        // a trailing "/", so all categories share one directory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            return CydedexApp.getInstance().getCacheDir().getAbsolutePath() + "/";

        // The two key sets are disjoint, so only one map can hold a given key.
        if (sExternalDirs.containsKey(dirStr))
        {
            //external dir exists.
            final String dir = sExternalDirs.get(dirStr);
            // ensureDir recreates a directory removed after init.
            if (ensureDir(dir))
            {
                return dir;
            }
        }
        else if (sCacheDirs.containsKey(dirStr))
        {
            //cache dir exists.
            final String dir = sCacheDirs.get(dirStr);
            if (ensureDir(dir))
            {
                return dir;
            }
        }

        // Returned for a null or unknown key, before init, or when mkdirs fails.
        return null;
    }

    /**
     * 确保文件夹存在
     *
     * @param sDir  文件路径
     * @return true 存在或创建成功 false 文件夹不存在且无法创建成功
     */
    public static boolean ensureDir(String sDir)
    {
        // Returns true for any existing path, even a regular file.
        File dir = new File(sDir);
        if (!dir.exists())
        {
            // mkdirs also creates missing parents and returns false if any part cannot be created.
            return dir.mkdirs();
        }
        return true;
    }

    /**
     * 清除缓存目录下的文件
     */
    public static void clearCaches()
    {
        // Above Android Q getDirPath puts every file straight in the internal cache root, so that
        // root is emptied too.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            deletePath(getDirPath(null), false);
        // Runs on every version and empties each cache subdirectory recorded by init, keeping the
        // directories themselves.
        for (Map.Entry<String, String> sCacheDir : sCacheDirs.entrySet())
        {
            deletePath(sCacheDir.getValue(), false);
        }
    }

    /**
     * 格式化缓存数据
     *
     * @param fileSize long 数据大小,单位字节
     * @return String 格式化的结果带单位
     */
    public static String formatSize(long fileSize)
    {
        // "#.00" always prints two decimals; for example, 1536 gives "1.50KB" and 1572864 gives
        // "1.50MB".
        DecimalFormat format = new DecimalFormat("#.00");
        // Zero is special-cased because "#.00" would format it as ".00".
        if (fileSize == 0)
        {
            return "0B";
        }
        else if (fileSize < 1024)
        {
            return format.format((double) fileSize) + "B";
        }
        else if (fileSize < 1048576)
        {
            return format.format(fileSize / 1024.0) + "KB";
        }
        else if (fileSize < 1073741824L)
        {
            return format.format(fileSize / (1024.0 * 1024)) + "MB";
        }
        else
        {
            return format.format(fileSize / (1024.0 * 1024 * 1024)) + "GB";
        }
    }

    /**
     * 异步写入日志
     *
     * @param filename 写入日志文件的完整路径
     * @param other    备注信息
     */
    public static void writeLogAsync(final String filename, String other)
    {
        // A null note writes nothing; an empty note still writes a header with time and caller.
        if (other == null)
            return;

        // buildLogHeader reads a fixed frame index of this array. It must be captured here on the
        // calling thread, because the background thread's stack would differ.
        StackTraceElement[] traceElement =  Thread.currentThread().getStackTrace();
        final String header = buildLogHeader(traceElement, other);
        AsyncTaskRunner.execute(0, header, new DataCallback() {
            @Override
            public Object doInBackground(int flag, Object obj)
            {
                // Appends to an existing log file and creates it otherwise.
                writeStringToFile(filename, header, true);
                return null;
            }

            @Override
            public void onPostExecute(Object obj)
            {
                // The header is written in doInBackground; nothing is left to do here.
            }
        });
    }

    /**
     * 获取文件名称
     *
     * @param pathAndFileName path
     * @return String
     */
    public static String getFileName(String pathAndFileName)
    {

        // A null or empty input comes back unchanged.
        if (pathAndFileName != null && pathAndFileName.length() > 0)
        {
            int i = pathAndFileName.lastIndexOf('/');

            // Keeps only the text after the last '/': "/a/b.jpg" gives "b.jpg" and "/a/" gives "".
            // Input with no slash is unchanged.
            if (i > -1 && i < pathAndFileName.length())
            {
                pathAndFileName = pathAndFileName.substring(i + 1);
            }
        }

        return pathAndFileName;
    }

	private static void writeStringToFile(String filePathName, String str,
                                          boolean append)
			{
		FileOutputStream fos = null;
		try
		{
			File file = new File(filePathName);
			// Appends only when asked and the file exists. Otherwise createNewFile does nothing
			// for an existing file, and the stream then truncates it.
			if (append && file.exists())
			{
				fos = new FileOutputStream(file, append);
			}
			else
			{
				// Parent directories are not created; a missing parent throws, the exception is
				// printed, and nothing is written.
				file.createNewFile();
				fos = new FileOutputStream(file);
			}
			// getBytes uses the platform default charset.
			fos.write(str.getBytes());

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * 删除内部文件
     *
     * @param filename
     *            filename
     * @return boolean
     */
    public static boolean deleteInternalFile(String filename)
    {
		File filesDir = CydedexApp.getAppContext().getFilesDir();
		if (filesDir == null)
		{
			return false;
		}
        // The name is resolved inside the app's private files directory.
        final File file = new File(filesDir.getPath(), filename);
        // False when the file is missing or delete fails.
        return file.exists() && file.delete();
    }

    /**
     * 获取后缀名
     *
     * @param filename filename
     * @return String
     */
    public static String getFileExtension(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            int i = filename.lastIndexOf('.');

            // The dot must not be the last character: "a." gives null, ".bashrc" gives "bashrc",
            // and "a.tar.gz" gives "gz".
            if (i > -1 && i < filename.length() - 1)
            {
                return filename.substring(i + 1);
            }
        }

        return null;
    }

    /**
     * 获取SD卡根目录和缓存目录，并初始化文件夹
     *
     * @param context 上下文环境
     * @return 始终返回 true
     */
    @SuppressWarnings("deprecation")
    public static boolean init(Context context)
    {
        Context ctx = context;
        // The external root is recorded even when storage is not mounted.
        File root = Environment.getExternalStorageDirectory();

        // Each early return still reports true but leaves both maps empty, so getDirPath returns
        // null below Q.
        if (root == null) {
            // something wrong, shall we try again later?
            return true;
        }

        sExternalRoot = root.getPath();

        // The cache root is the external app cache when media is mounted, otherwise the internal
        // cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File exDir = ctx.getExternalCacheDir();
            if (exDir == null) {
                // something wrong, shall we try again later?
                return true;
            }
            sCacheRoot = exDir.getPath();
        }
        else {
            File exDir = ctx.getCacheDir();
            if (exDir == null) {
                // something wrong, shall we try again later?
                return true;
            }
            sCacheRoot = exDir.getPath();
        }

        for (String subDir : EXTERNAL_SUB_DIR)
        {
            String dir = sExternalRoot + subDir;
            // The result is ignored; getDirPath calls ensureDir again on each lookup.
            ensureDir(dir);
            // The entry is recorded even when mkdirs failed. A second init replaces each entry
            // under the same key.
            sExternalDirs.put(subDir, dir);
        }

        for (String subDir : CACHE_SUB_DIR)
        {
            String dir = sCacheRoot + subDir;
            ensureDir(dir);
            sCacheDirs.put(subDir, dir);
        }

        return true;
    }

	/**
	 * 得到H264视频路径
	 * 
	 * @param mac
	 *            mac
	 * @param channel
	 *            频道
	 * @return String
	 */
	public static String getH264VideoPath(String mac, int channel)
	{
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyyMMdd-HHmmss-SSS");
		String nowDateStr = sDateFormat.format(new Date());
		// The timestamp follows "_" here, unlike the "-" in snapshot names; for example,
		// "cam-2_<yyyyMMdd-HHmmss-SSS>.h264".
		String filePath = mac + "-" + channel + "_" + nowDateStr + ".h264";
		String dirPath = getDirPath("/shoai/video/");
		return dirPath + filePath;
	}

    /**
     * 得到视频保存路径
     *
     * @param mac mac
     * @param channel 频道
     * @param nCodec  编码
     * @return String
     */
    public static String getVideoFilePath(String mac, int channel, int nCodec)
    {
        String filePath;
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        // Only codec value 1 gives ".h265"; every other value gives ".h264".
        if (nCodec == 1)
            filePath = mac + "-" + channel + "_" + sDateFormat.format(new Date()) + ".h265";
        else
            filePath = mac + "-" + channel + "_" + sDateFormat.format(new Date()) + ".h264";
        // Above Q this builds the same internal cache root path that getDirPath would return.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            return CydedexApp.getInstance().getCacheDir().getAbsolutePath() + "/" + filePath;
        else
            return getDirPath("/shoai/video/") + filePath;
    }

	public static void saveBitmap(Bitmap bitmap, String path)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so Bitmap.compress ignores the quality value of 80.
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
			// The whole image is encoded in memory and then written with append false, replacing
			// any existing file.
			writeBytesToFile(path, out.toByteArray(), false);
			out.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 得到人脸图片路径
	 * 
	 * @param face 图片路径
	 * @return String
	 */
	public static String getFacePath(String face)
	{
		if (face == null)
		{
			return getDirPath("/shoai/face/");
		}
		// Face images always get ".jpg" after the FileNameUtil name.
		final String local = FileNameUtil.toFileName(face) + ".jpg";
		return getDirPath("/shoai/face/") + local;
	}
	
	private static long getFileSize(File file) throws IOException
	{
		long size = 0;
		// A missing file counts as 0 bytes.
		if (file.exists())
		{
			FileInputStream fis = null;
			// A file that cannot be opened throws FileNotFoundException, which propagates to the
			// caller.
			fis = new FileInputStream(file);
			// The size is taken from File.length(); the stream only confirms the file can be opened.
			size = file.length();
			fis.close();
		}
		return size;
	}

	public static long getDirSize(File file) throws IOException
	{
		long dirSize = 0;
		File flist[] = file.listFiles();
		// Recurses into subdirectories and adds each file's length; directory entries add nothing
		// themselves.
		for (int i = 0; i < flist.length; i++)
		{
			if (flist[i].isDirectory())
			{
				dirSize = dirSize + getDirSize(flist[i]);
			} else
			{
				dirSize = dirSize + getFileSize(flist[i]);
			}
		}
		return dirSize;
	}

	public static String getUrlExtension(String url)
	{
		// find succeeds if a '?' appears anywhere in the URL; url must be non-null.
		Matcher m = url_str.matcher(url);
		String[] arr = url.toString().split("/");
		String lastStr = arr[arr.length - 1];

		if (m.find())
		{
			// Cuts the query string from the last path segment: "clip.mp4?t=1" gives "clip.mp4".
			String[] exts = lastStr.split("\\?");
			String[] namePart = exts[0].split("\\.");
			// Takes the part after the first dot, so "a.b.mp4" gives "b"; a name with no dot gives
			// "".
			return namePart.length > 1 ? namePart[1] : "";
		}
		else
		{
			String[] exts = lastStr.split("\\.");
			if (exts.length > 1)
			{
				return exts[1];
			}
			// With no dot and no '?', the last segment itself comes back, for example "clip" for
			// ".../clip".
			return exts[0];
		}
	}

	public static boolean deleteFile(String filename)
	{
		final File file = new File(filename);
		// Same rules as deleteFileOnly: missing paths and directories both return true.
		return CacheFileUtil.deleteFileOnly(file);
	}

	/**
	 * 获取绝对路径的父目录路径
	 * 
	 * @param pathAndFileName
	 *            filename
	 * @return String
	 */
	public static String getParentPath(String pathAndFileName)
	{
		if (pathAndFileName != null && pathAndFileName.length() > 0)
		{
			int i = pathAndFileName.lastIndexOf('/');

			if (i > -1 && i < pathAndFileName.length())
			{
				// Keeps the trailing slash: "/a/b.jpg" gives "/a/". Input with no slash is
				// unchanged.
				pathAndFileName = pathAndFileName.substring(0, i + 1);
			}
		}

		return pathAndFileName;
	}

    private static void copyAsset(Context ctx, String from, String to) throws IOException
    {
        // The target is opened before the asset, so a missing asset still leaves an empty target,
        // which copyAssetIfAbsent then deletes.
        OutputStream dst = new FileOutputStream(to);
        InputStream inputStream = null;
        try
        {
            AssetManager assetManager = ctx.getAssets();
            inputStream = assetManager.open(from);
            final byte[] buffer = new byte[1024];
            int len = inputStream.read(buffer);
            // read returns -1 at end of stream, which ends the loop.
            while (len > 0)
            {
                dst.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            dst.flush();
            inputStream.close();
            dst.close();
        }
        finally
        {
            AsyncTaskRunner.closeQuietly(inputStream);
            AsyncTaskRunner.closeQuietly(dst);
        }
    }

    private static String buildLogHeader(StackTraceElement[] traceElements, String other)
    {
        StringBuilder sb = new StringBuilder();
        // Reads the same fixed frame, index 4, of the stack captured in writeLogAsync for file,
        // method and line.
        final String fileName = traceElements[4].getFileName();

        // The result looks like "<time> MainActivity -- onCreate() -- line = 42 -- note".
        sb.append(DateUtil.formatNow("yyyy-MM-dd HH:mm:ss") + " ");
        if (!TextUtils.isEmpty(fileName))
        {
            sb.append(fileName.replace(".java", ""));
        }

        final String methodName = traceElements[4].getMethodName();
        // The sentinel "<unknown method>" is left out along with empty names.
        if (!TextUtils.isEmpty(methodName) && !"<unknown method>".equals(methodName))
        {
            sb.append(" -- ");
            sb.append(methodName);
            sb.append("()");
        }

        final int lineNum = traceElements[4].getLineNumber();
        // Unknown or native frames report non-positive line numbers, and these are omitted.
        if (lineNum > 0)
        {
            sb.append(" -- line = ");
            sb.append(lineNum);
        }

        if (!TextUtils.isEmpty(other))
        {
            sb.append(" -- ");
            sb.append(other);
        }

        return sb.toString();
    }

    /**
     * 获取图片缓存路径
     *
     * @param url 图片路径
     * @return String
     */
    public static String getImagePath(String url)
    {
        if (url == null)
        {
            return getDirPath("/shoai/image/");
        }
        // Same naming as getImagePathWithExt with ext "jpg".
        final String local = FileNameUtil.toFileName(url) + ".jpg";
        return getDirPath("/shoai/image/") + local;
    }

    /**
     *  src: 内部文件名称    text：要写入的内容  append:true 追加内容， false 不追加内容
     */
	public static void writeInternalFile(String src, String text, boolean append)
	{
		FileOutputStream fos = null;
		try
		{
			final String dir = CydedexApp.getAppContext().getFilesDir().getPath();
			final File file = new File(dir, src);
			// Same write rules as writeStringToFile: append only to an existing file, otherwise
			// create or truncate.
			if (append && file.exists())
			{
				fos = new FileOutputStream(file, append);
			}
			else
			{
				file.createNewFile();
				fos = new FileOutputStream(file);
			}
			fos.write(text.getBytes());
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

    public static void writeBytesToFile(String filePathName, byte[] b,
									boolean append)
	{
		FileOutputStream out = null;
		try
		{
			File file = new File(filePathName);
			// Append false truncates the file. The file is created if absent, but its parent
			// directories are not.
			out = new FileOutputStream(file, append);
			out.write(b);
			out.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			AsyncTaskRunner.closeQuietly(out);
		}
	}

	// Concurrent reads are serialized on the CacheFileUtil class lock.
	public synchronized static String readInternalFile(String name)
	{
		final String dir = CydedexApp.getAppContext().getFilesDir().getPath();
		File file = new File(dir, name);
		final String content;
		// A missing file returns null, which callers can tell apart from an empty file's "".
		if (!file.exists())
		{
			return null;
		}
		FileInputStream fIn = null;
		try
		{
			// openFileInput opens the same name in the app's files directory that was checked
			// above.
			fIn = CydedexApp.getAppContext().openFileInput(name);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			int length = 0;
			while ((length = fIn.read(buffer)) != -1)
			{
				baos.write(buffer, 0, length);
			}
			baos.close();
			// Decodes the bytes with the platform default charset.
			content = baos.toString();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// Any read failure also returns null.
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (fIn != null)
			{
				try
				{
					fIn.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return content;
	}

	/**
	 * 根据path计算文件目录大小
	 * */
	public static String getSizeOfPath(String path)
	{
		long size = 0;
		try
		{
			// A null path throws here and is caught, so the result is "0B".
			File mfile = new File(path);
			// Anything that is not a directory goes to getFileSize, which gives 0 for a missing
			// path.
			if (mfile.isDirectory())
			{
				size = CacheFileUtil.getDirSize(mfile);
			} else
			{
				size = CacheFileUtil.getFileSize(mfile);
			}
		} catch (Exception e)
		{
			// Any failure during the walk leaves size at 0, so a partial total is never reported.
			e.printStackTrace();
		}
		return formatSize(size);
	}

}
