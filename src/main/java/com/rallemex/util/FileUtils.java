package com.rallemex.util;

import java.io.File;

/**
 * File path helpers.
 */
public class FileUtils {

	/**
	 * Resolves a path against a base path. Both '/' and '\' are taken as separators, an absolute
	 * path is kept as it is, and '.' and '..' are folded.
	 *
	 * @param base the base path
	 * @param path the path to resolve
	 * @param baseIsFile true when base names a file, whose folder is then the base
	 * @return the resolved path in the platform's form
	 */
	public String resolve(String base, String path, boolean baseIsFile) {
		File file = new File(path.replace('\\', '/'));
		if(!file.isAbsolute()) {
			File dir = new File(base.replace('\\', '/'));
			file = new File(baseIsFile ? dir.getParentFile() : dir, file.getPath());
		}
		return file.toPath().normalize().toString();
	}
}
