/*
 * Runs YUICompressorTask on real files in a temporary folder and compares the single output file
 * with the expected compressed text, for plain JavaScript and CSS, jsb and jsb2 profiles, and
 * syntax errors.
 */
package com.rallemex.yuic.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.EvaluatorException;

public class YUICompressorTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes a file and returns it as a workspace file.
	 */
	static IFile file(TemporaryFolder dir, String name, String content) throws Exception {
		// Parent folders are created so names like src/a.js work; the mock reports the file's
		// absolute path as both its location and full path, and takes its extension from that
		// path.
		File file = new File(dir.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		Path path = new Path(file.getPath());
		IFile resource = mock(IFile.class);
		when(resource.getLocation()).thenReturn(path);
		when(resource.getFullPath()).thenReturn(path);
		when(resource.getFileExtension()).thenReturn(path.getFileExtension());
		when(resource.getType()).thenReturn(IResource.FILE);
		when(resource.exists()).thenReturn(true);
		return resource;
	}

	private String run(YUICompressorTask task) throws Exception {
		task.output = new File(dir.getRoot(), "out").getPath();
		task.run();
		return new String(Files.readAllBytes(new File(task.output).toPath()), "UTF-8");
	}

	@Test
	public void joinsJavaScriptFilesAndDropsByteOrderMark() throws Exception {
		YUICompressorTask task = new YUICompressorTask();
		task.add(file(dir, "a.js", "function f(longName) {\n\treturn longName + 1;\n}\n"));
		task.add(file(dir, "b.js", "\uFEFFvar b = 2;\n"));
		task.munge = true;
		assertEquals("function f(a){return a+1}var b=2;", run(task));
	}

	@Test
	public void compressesCss() throws Exception {
		YUICompressorTask task = new YUICompressorTask();
		task.add(file(dir, "a.css", "a {\n\tmargin : 0px ;\n}\n"));
		// Index 1 is CSS, as in the dialog's type list.
		task.type = 1;
		assertEquals("a{margin:0}", run(task));
	}

	@Test
	public void compressesChosenTargetOfJsb() throws Exception {
		file(dir, "src/a.js", "var a = 1;");
		file(dir, "src/b.js", "var b = 2;");
		file(dir, "src/c.js", "var c = 3;");
		YUICompressorTask task = new YUICompressorTask();
		// The includes use backslashes and point below the profile's folder; only target two is
		// chosen, so a is left out, and c comes before b as written.
		task.add(file(dir, "app.jsb", "<project name=\"app\">"
				+ "<target name=\"one\" file=\"one.js\"><include name=\"src\\a.js\"/></target>"
				+ "<target name=\"two\" file=\"two.js\"><include name=\"src\\c.js\"/><include name=\"src\\b.js\"/></target>"
				+ "</project>"), new String[] {"two"});
		assertEquals("var c=3;var b=2;", run(task));
	}

	@Test
	public void compressesChosenOrAllPackagesOfJsb2() throws Exception {
		file(dir, "src/a.js", "var a = 1;");
		file(dir, "lib/b.js", "var b = 2;");
		// Each include's path and text are joined, so src/ plus a.js gives src/a.js; a null name
		// list picks both packages in document order.
		IFile jsb2 = file(dir, "app.jsb2", "{\"pkgs\": ["
				+ "{\"name\": \"core\", \"file\": \"core.js\", \"fileIncludes\": [{\"text\": \"a.js\", \"path\": \"src/\"}]},"
				+ "{\"name\": \"lib\", \"file\": \"lib.js\", \"fileIncludes\": [{\"text\": \"b.js\", \"path\": \"lib/\"}]}]}");
		YUICompressorTask task = new YUICompressorTask();
		task.add(jsb2, new String[] {"lib"});
		assertEquals("var b=2;", run(task));
		task = new YUICompressorTask();
		task.add(jsb2, null);
		assertEquals("var a=1;var b=2;", run(task));
	}

	@Test
	public void reportsSyntaxErrorWithLineAndColumn() throws Exception {
		YUICompressorTask task = new YUICompressorTask();
		task.add(file(dir, "bad.js", "var a = 1;\nvar b = ;\n"));
		try {
			run(task);
			fail();
		} catch (EvaluatorException e) {
			assertTrue(task.getMessages(), task.getMessages().contains("[ERROR] 2:9:"));
		}
	}
}
