/*
 * Checks how FileUtils.resolve combines a base with relative and absolute paths.
 */
package com.rallemex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void resolvesAgainstFolderOfFileOrFolderAndKeepsAbsolutePath() {
		String root = new File("/p").getAbsolutePath();
		FileUtils utils = new FileUtils();
		// Backslashes become separators and the file's folder is the base, so /p/app plus
		// ../lib/./a.js folds to /p/lib/a.js.
		assertEquals(new File(root, "lib/a.js").getPath(), utils.resolve(root + "/app/b.jsb", "..\\lib\\.\\a.js", true));
		assertEquals(new File(root, "app/lib/a.js").getPath(), utils.resolve(root + "/app", "lib/a.js", false));
		assertEquals(new File(root, "a.js").getPath(), utils.resolve(root + "/app/b.jsb", root + "/a.js", true));
	}
}
