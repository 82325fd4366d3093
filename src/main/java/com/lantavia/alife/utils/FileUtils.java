/*
 * Deletes a file or a whole directory tree depth-first, children before the parent, because a
 * non-empty directory cannot be deleted.
 */
package com.lantavia.alife.utils;

import java.io.File;

public class FileUtils {

	/**
	 * 删除文件或文件夹（含其中的文件）
	 */
	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	private static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}
}
