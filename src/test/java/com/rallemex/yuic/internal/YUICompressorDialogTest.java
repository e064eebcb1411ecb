/*
 * Drives the dialog and the action on the default display without blocking, and captures the modal
 * boxes they open. MessageDialog.openError blocks in its own event loop, so onOpen queues a
 * runnable beforehand that runs inside that loop, reads the open box and closes it, letting
 * okPressed return.
 */
package com.rallemex.yuic.internal;

import static com.rallemex.yuic.internal.YUICompressorTaskTest.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YUICompressorDialogTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Display display = Display.getDefault();

	private static IFolder folder(IResource... members) throws Exception {
		IFolder folder = mock(IFolder.class);
		when(folder.getType()).thenReturn(IResource.FOLDER);
		when(folder.exists()).thenReturn(true);
		when(folder.members()).thenReturn(members);
		return folder;
	}

	/**
	 * A non-blocking open returns at once with the widgets built, so tests can fill fields and
	 * call okPressed; the LinkedHashSet keeps the given order.
	 */
	private YUICompressorDialog open(IFile... files) {
		YUICompressorDialog dialog = new YUICompressorDialog(null, new LinkedHashSet(Arrays.asList(files)));
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Runs a step on the next open dialog of a type, then closes it.
	 */
	private void onOpen(Class type, Consumer<Shell> step) {
		// Each queued runnable runs once, so a test calls onOpen again before every box it
		// expects; JFace stores the window as its shell's data, which is what isInstance checks.
		display.asyncExec(() -> {
			for(Shell shell : display.getShells()) {
				if(type.isInstance(shell.getData())) {
					step.accept(shell);
					shell.close();
				}
			}
		});
	}

	/**
	 * Joins the texts of all labels in the control tree, depth-first; other controls add nothing.
	 */
	private static String text(Control control) {
		String text = control instanceof Label ? ((Label)control).getText() : "";
		if(control instanceof Composite) {
			for(Control child : ((Composite)control).getChildren()) {
				text += text(child);
			}
		}
		return text;
	}

	@Test
	public void actionOpensDialogOnEachFileOnceInSelectionOrder() throws Exception {
		IFile a = file(dir, "a.js", ""), b = file(dir, "b.js", ""), c = file(dir, "sub/c.js", "");
		// b is selected on its own and again inside the folder, and c sits in a nested folder; the
		// expected items b, a, c show each file listed once, in first-seen order, with folders
		// expanded.
		IFolder folder = folder(a, folder(c), b);
		YUICompressorAction action = new YUICompressorAction();
		IWorkbenchPart part = mock(IWorkbenchPart.class, RETURNS_DEEP_STUBS);
		// Deep stubs let the whole getter chain resolve so the action gets a real shell as parent.
		when(part.getSite().getPage().getWorkbenchWindow().getShell()).thenReturn(new Shell(display));
		action.setActivePart(null, part);
		action.selectionChanged(null, new StructuredSelection(new Object[] {b, folder}));
		// A one-element array lets the lambda pass the list items out.
		String[][] items = new String[1][];
		onOpen(YUICompressorDialog.class, shell -> items[0] = ((YUICompressorDialog)shell.getData()).list.getItems());
		action.run(null);
		String[] paths = {b.getFullPath().toString(), a.getFullPath().toString(), c.getFullPath().toString()};
		assertArrayEquals(paths, items[0]);
	}

	@Test
	public void okCompressesIntoOutputFile() throws Exception {
		YUICompressorDialog dialog = open(file(dir, "a.css", "a { color : #ff0000 ; }"));
		File output = new File(dir.getRoot(), "all.css");
		dialog.output.setText(output.getPath());
		dialog.linebreak.setText("0");
		dialog.okPressed();
		assertEquals(Window.OK, dialog.getReturnCode());
		assertEquals("a{color:red}", new String(Files.readAllBytes(output.toPath()), "UTF-8"));
	}

	@Test
	public void refusesEmptyOutputAndShowsFailures() throws Exception {
		YUICompressorDialog dialog = open(file(dir, "bad.js", "var a = ;"));
		String[] message = new String[1];
		onOpen(MessageDialog.class, shell -> message[0] = text(shell));
		dialog.okPressed();
		assertEquals("Enter an output file.", message[0]);
		dialog.output.setText(new File(dir.getRoot(), "out.js").getPath());
		onOpen(MessageDialog.class, shell -> message[0] = text(shell));
		dialog.okPressed();
		assertNotNull(dialog.getShell());
		assertTrue(message[0], message[0].contains("[ERROR] 1:9:"));
		dialog.close();
	}
}
