/*
 * Gathers the app's file helpers: storage-space queries, choosing a writable directory, text and
 * stream reads and writes, recursive deletion, asset access, JSON objects through JsonUtils, and
 * JPEG bitmap output. Every method is static and reaches the app Context through getContext, which
 * returns ChessHallApplication.getContext(). getAvaliableDir chains the space queries, trying
 * external storage first, then a fixed /mnt/internal mount, then the app's files directory. The
 * read, write and writeBitmap methods catch IOException and log it, report failure as a false
 * result, an empty or partial string, or nothing, and close their streams in finally blocks.
 */
package com.selmetix.chesshall.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.selmetix.chesshall.ChessHallApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 本地存储相关功能.
 */
public class LocalStorage {

	private static final String TAG = LocalStorage.class.getSimpleName();

	private static synchronized Context getContext() {
		return ChessHallApplication.getContext();
	}
	
	/**
	 * 判断外部存储卡是否可用.
	 * 
	 * @return true 外部存储卡可用，否则不可用
	 */
	public static boolean isExternalStorageAvaliable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获得外部存储卡的可用空间，单位字节.
	 * 
	 * @return 外部存储卡的可以空间，不可用则返回0
	 */
	public static long getExternalAvaliableSize() {
		long result = 0;
		if (isExternalStorageAvaliable()) {
			File root = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(root.getPath());
			// The block size is widened to long before multiplying so large volumes don't overflow
			// int: 4096 bytes times 1,000,000 blocks is 4,096,000,000, above Integer.MAX_VALUE.
			result = ((long)sf.getBlockSize()) * sf.getAvailableBlocks();
		}
		return result;
	}

	/**
	 * 获得内部存储的可用空间，单位字节.
	 * 
	 * @return 内部存储的可可用空间
	 */
	public static long getInternalAvaliableSize() {
		File root = getContext().getFilesDir();
		StatFs sf = new StatFs(root.getPath());
		return ((long)sf.getBlockSize()) * sf.getAvailableBlocks();
	}
	
	/**
	 * 获得指定目录的可用空间，单位字节.
	 * 
	 * @return 目录的可可用空间，目录不存在则返回0
	 */
	public static long getAvaliableSize(File directory) {
		long result = 0;
		// A null or missing directory yields 0 without creating a StatFs for it.
		if (directory != null && directory.exists()) {
			StatFs sf = new StatFs(directory.getPath());
			result = ((long)sf.getBlockSize()) * sf.getAvailableBlocks();
		}
		return result;
	}

	/**
	 * 获得外部存储卡的跟目录.
	 * 
	 * @return 外部存储卡的跟目录
	 */
	public static File getExternalRootDir() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * 获得内部存储的文件目录.
	 * 
	 * @return 内部存储的文件目录
	 */
	public static File getInternalFilesDir() {
		return getContext().getFilesDir();
	}

	/**
	 * 获得可用目录，优先使用外部存储空间.<br>
	 * 如果外部存储空间不可用，或存储大小不满足要求，则检测内部空间是否满足要求.
	 * 
	 * @param dirName 文件目录名
	 * @param fileSize 文件大小
	 * @param needWorldWriteable 是否需要对文件目录设置全局读写
	 * @return 可用的文件目录
	 */
	public static File getAvaliableDir(String dirName, long fileSize,
			boolean needWorldWriteable) {
		// Stays null only if external storage is unusable or too small, /mnt/internal does not
		// exist, and the files directory lacks room, so callers must handle a null result.
		File result = null;
		// 先判断外部存储空间是否可用、是否可以写入
		if (isExternalStorageAvaliable()
				&& getExternalAvaliableSize() > fileSize) {
			File qifanDir = new File(getExternalRootDir(), "Qifan");
			if (!qifanDir.exists()) {
				qifanDir.mkdirs();
			}
			result = new File(qifanDir, dirName);
			if (!result.exists()) {
				result.mkdirs();
			}
			// The mkdirs results are ignored; this check alone decides whether the external
			// candidate is used, and if it fails the search falls through to the next location.
			if (result.exists() && result.canWrite() && result.canRead()) {
				return result;
			}
		}
		// 判断内部emmc是否可用，一些双卡机把/data之外的内存称之为/mnt/external_sd|/mnt/internal 
		File externSDDir = new File("/mnt/internal");
		if (externSDDir.exists()) {
			result = new File("/mnt/internal");
			long size = getAvaliableSize(result);
			if (size > fileSize) {
				result = new File(result, "Qifan");
				result.mkdirs();
			}
			if (result.exists() && result.canWrite() && result.canRead()) {
				return result;
			}
		}
		// 判断主存，避风塘
		long size = getInternalAvaliableSize();
		// Last resort is the app files directory, and this is the only branch where
		// needWorldWriteable is applied.
		if (size > fileSize) {
			result = new File(getContext().getFilesDir(), dirName);
			if (!result.exists()) {
				result.mkdirs();
			}
			if (needWorldWriteable) {
				setFileWorldWriteable(result.getAbsolutePath());
			}
		}
		if (result != null) {
			Log.e(TAG, "#New Dir =" + result.getAbsolutePath());
		}
		return result;
	}
	
	/**
	 * 获取/data 中的可用目录。<br>
	 * 一些用用需要存储较多数据的文件，必须放在/data 分区中，避免使用externSD卡导致读写权限出现问题。
	 * @param dirName 文件目录名
	 * @param needWorldWriteable 是否需要对文件目录设置全局读写
	 * @return 可用的文件目录
	 */
	public static File getInternalAvaliableDir(String dirName, boolean needWorldWriteable) {
		// Unlike getAvaliableDir, no space check is made, and the directory under getFilesDir() is
		// returned even if mkdirs fails.
		File result = new File(getContext().getFilesDir(), dirName);
		if (!result.exists()) {
			result.mkdirs();
		}
		if (needWorldWriteable) {
			setFileWorldWriteable(result.getAbsolutePath());
		}
		return result;
	}

	/**
	 * 设置文件及目录为全局读写.
	 * 
	 * @param filename 需要设置的文件或目录
	 */
	public static void setFileWorldWriteable(String filename) {
		try {
			// Runtime.exec(String) splits the command on whitespace, so the path reaches chmod as
			// a single argument only when it contains none.
			Process process = Runtime.getRuntime().exec("chmod 777 " + filename);
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it; the finally block
				// destroys the process whether or not waitFor completed.
				Thread.currentThread().interrupt();
			} finally {
				process.destroy();
			}
		} catch (IOException ie) {
			Log.e(TAG, "Can't set file " + filename + " world writeable.", ie);
		}
	}

	/**
	 * 写文件 .
	 * 
	 * @param string 需要保存的文本
	 * @param out 需要保存到的文件流
	 * @return 是否保存成功
	 */
	public static boolean write(FileOutputStream out, String string) {
		boolean result = false;
		try {
			// Encodes as UTF-8. The stream is closed in the finally block even on success, so the
			// caller must not write to it afterwards.
			out.write(string.getBytes("utf-8"));
			out.flush();
			result = true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to write file", e);
			result = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * 写文件.
	 * 
	 * @param output 需要保存的文件
	 * @param string 需要保存的内容
	 * @return 是否保存成功.
	 */
	public static boolean write(File output, String string) {
		boolean result = false;
		FileOutputStream out = null;
		try {
			// Opening the stream truncates an existing file; if opening fails, out stays null and
			// the finally block skips close.
			out = new FileOutputStream(output);
			out.write(string.getBytes("utf-8"));
			out.flush();
			result = true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to write file, " + output, e);
			result = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * 写文件.
	 * 
	 * @param output 需要保存到的文件
	 * @param in 需要保存的内容
	 * @return 是否保存成功
	 */
	public static boolean write(File output, InputStream in) {
		boolean result = false;
		byte[] temp = new byte[8192];
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(output);
			int rlen = -1;
			// Copies in 8 KB chunks until read returns -1; a zero-length read writes nothing and
			// the loop continues.
			while ((rlen = in.read(temp, 0, temp.length)) >= 0) {
				out.write(temp, 0, rlen);
			}
			out.flush();
			result = true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to write file, " + output, e);
			result = false;
		} finally {
			// Both streams are closed here, including the InputStream the caller passed in.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * 读取输入流的内容.
	 * 
	 * @param in 需要读取的输入流
	 * @return 读取的内容，使用默认编码解码
	 */
	public static String read(InputStream in) {
		// Bytes are buffered whole and decoded by ByteArrayOutputStream.toString() with the
		// platform default charset; after an IOException, whatever was read up to that point is
		// returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] temp = new byte[1024];
			int rlen = -1;
			while ((rlen = in.read(temp, 0, temp.length)) >= 0) {
				bos.write(temp, 0, rlen);
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to write file", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bos.toString();
	}

	/**
	 * 读取文件的内容.
	 * 
	 * @param file 需要读取的文件.
	 * @return 文件的内容，用utf-8解码.
	 */
	public static String read(File file) {
		FileInputStream fis = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			fis = new FileInputStream(file);
			byte[] temp = new byte[1024];
			int rlen = -1;
			while ((rlen = fis.read(temp, 0, temp.length)) >= 0) {
				bos.write(temp, 0, rlen);
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to read file, " + file, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		// A file that cannot be opened gives an empty string; a read error partway through gives
		// the bytes read before it, decoded as UTF-8.
		String result = "";
		try {
			result = new String(bos.toByteArray(), "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	public static boolean isInternalFile(String path) {
		boolean result = false;
		// A plain string-prefix test against the files directory's absolute path; the given path
		// is not normalized first, so a relative path never matches.
		result = path.startsWith(getContext().getFilesDir().getAbsolutePath());
		return result;
	}
	
	/**
	 * 删除文件.
	 * 
	 * @param file 需要删除的文件
	 * @return 是否删除
	 */
	public static boolean delete(File file) {
		return file.delete();
	}

	/**
	 * 删除目录.
	 * 
	 * @param dir 需要删除的目录
	 * @return 是否删除
	 */
	public static boolean deleteDir(File dir) {
		boolean result = true;
		// Returns false for a missing directory; otherwise the result reflects only the final
		// delete, since the results of deleting children are ignored.
		if (!dir.exists()) {
			result = false;
		} else {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file);
				} else {
					file.delete();
				}
			}
			// The emptied directory is renamed to its own path with the current millisecond count
			// appended, so .../cache becomes .../cache followed by digits; if renameTo fails, temp
			// does not exist and the delete below returns false.
			File temp = new File(dir.getAbsolutePath() + System.currentTimeMillis());
			dir.renameTo(temp);
			return temp.delete();
		}
		return result;
	}

	/**
	 * 读取assets目录下的文件.
	 * 
	 * @param filePath assets目录下内容的相对路径，如需要访问assets/images/a.jpg，此时的路径是images/a.jpg
	 * @return 输入流
	 * @throws IOException 读写错误
	 */
	public static InputStream readAssets(String filePath) throws IOException {
		return getContext().getAssets().open(filePath);
	}

	/**
	 * 列表assets目录下的文件.
	 * 
	 * @param assetPath assets下的相对路径
	 * @return 目录下的文件和文件夹列表
	 * @throws IOException 读写错误
	 */
	public static String[] listAssetsFile(String assetPath) throws IOException {
		return getContext().getAssets().list(assetPath);
	}

	/**
	 * 从文件中读取JSON格式的对象.
	 * 
	 * @param <T> 返回的对象类型
	 * @param file 读取的文件
	 * @param cls 需要读取的对象的类
	 * @return 对象
	 * @throws Exception 读写错误
	 */
	public static <T> T readObject(File file, Class<T> cls) throws Exception {
		T result = null;
		result = JsonUtils.fromJson(new FileInputStream(file), cls);
		return result;
	}

	/**
	 * 将对象以JSON格式写入文件.
	 * 
	 * @param <T> 需要存储的对象类型
	 * @param file 需要写到的文件
	 * @param object 需要写的对象
	 * @throws Exception 读写错误
	 */
	public static <T> void writeObject(File file, Object object) throws Exception {
		// write returns false on failure and this method discards that result, so an IO failure
		// shows up only in the log and nothing is thrown.
		write(file, JsonUtils.toJson(object));
	}

	/**
	 * 读取assets中的对象.
	 * 
	 * @param <T> 需要返回的对象
	 * @param assetPath assets中的文件
	 * @param cls 需要返回的对象类
	 * @return 对象
	 * @throws Exception 读取的文件出错
	 */
	public static <T> T readAssetsObject(String assetPath, Class<T> cls) throws Exception {
		T result = null;
		result = JsonUtils.fromJson(readAssets(assetPath), cls);
		return result;
	}
	
	public static void writeBitmap(File file, Bitmap bitmap) {
		// Uses a default JPEG quality of 90.
		writeBitmap(file, bitmap, 90);
	}

	public static void writeBitmap(File file, Bitmap bitmap, int quality) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// The boolean from compress is not checked; only an IOException from opening or
			// flushing is logged, and one from close is swallowed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
		} catch (IOException ie) {
			Log.e(TAG, "Failed to write file, " + file, ie);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
}
