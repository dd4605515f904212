package com.minotix.dimonex.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Folders and files under the app's private files folder. Folder names are relative to it.
 */
public class FileManager {

	/** Turns a folder name into a relative path with no leading or trailing separator. */
	public static String fixPath(String path) {
		String result = path == null ? "" : path.trim();
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private static File folder(Context context, String folder) {
		return new File(context.getFilesDir(), fixPath(folder));
	}

	public static boolean existFolder(Context context, String folder) {
		return folder(context, folder).isDirectory();
	}

	public static boolean createFolder(Context context, String folder) {
		return folder(context, folder).mkdirs();
	}

	public static boolean existFile(Context context, String folder, String name) {
		return new File(folder(context, folder), name).isFile();
	}

	public static boolean deleteFile(Context context, String folder, String name) {
		return new File(folder(context, folder), name).delete();
	}

	/** Writes content as UTF-8, creating the folder when it is missing. */
	public static boolean createFile(Context context, String folder, String name, String content) {
		File dir = folder(context, folder);
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(content.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
