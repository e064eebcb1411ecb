/*
 * Shows the files to compress and the compressor's options, and on OK copies the options into a
 * YUICompressorTask, adds each file to it and runs it. jsb and jsb2 profiles are added with the
 * typed target or package names, and other files are added alone. Invalid input and failures
 * appear in message boxes and keep the dialog open, so only a run without an exception closes it.
 */
package com.rallemex.yuic.internal;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.mozilla.javascript.EvaluatorException;
import org.xml.sax.SAXException;

/**
 * Dialog that lists the files to compress, takes the compressor's options and compresses the
 * files into one output file.
 */
public class YUICompressorDialog extends Dialog {

	/**
	 * Used both as the shell's title and as the title of every message box the dialog opens.
	 */
	private static final String TITLE = "Compress";

	/**
	 * The files to compress, in order.
	 */
	private Set files;

	/**
	 * Package-private so classes in the same package, such as the tests, can read the list and
	 * fill in the fields directly.
	 */
	List list;
	Combo type;
	Text output;
	Text charset;
	Text linebreak;
	Text profiles;
	Button munge;
	Button verbose;
	Button preserveAllSemiColons;
	Button disableOptimizations;

	/**
	 * @param parentShell the parent shell, or null
	 * @param files the files to compress, in order
	 */
	public YUICompressorDialog(Shell parentShell, Set files) {
		super(parentShell);
		this.files = files;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(TITLE);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite)super.createDialogArea(parent);
		area.setLayout(new GridLayout(3, false));

		new Label(area, SWT.NONE).setText("Files:");
		list = new List(area, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		data.heightHint = 100;
		list.setLayoutData(data);
		for(Iterator itr = files.iterator(); itr.hasNext();) {
			list.add(((IFile)itr.next()).getFullPath().toString());
		}

		new Label(area, SWT.NONE).setText("Type:");
		type = new Combo(area, SWT.READ_ONLY);
		type.setItems(new String[] {"JavaScript", "CSS"});
		type.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The set must not be empty, since next() would throw NoSuchElementException. Only the
		// first file sets the type: an extension of css in any case picks index 1, and anything
		// else, even no extension, picks JavaScript.
		IFile first = (IFile)files.iterator().next();
		type.select("css".equalsIgnoreCase(first.getFileExtension()) ? 1 : 0);
		type.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateOptions();
			}
		});

		// Spans one column so the Browse button fills the third, while the other text fields span
		// two columns next to their label.
		output = text(area, "Output file:", 1);
		Button browse = new Button(area, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFileName(output.getText());
				String path = dialog.open();
				if(path!=null) {
					output.setText(path);
				}
			}
		});
		charset = text(area, "Charset (empty for the default):", 2);
		linebreak = text(area, "Line break column (empty for none):", 2);
		profiles = text(area, "Targets or packages (comma-separated, empty for all):", 2);

		munge = check(area, "Munge local symbols");
		munge.setSelection(true);
		verbose = check(area, "Verbose");
		preserveAllSemiColons = check(area, "Preserve all semicolons");
		disableOptimizations = check(area, "Disable optimizations");
		// Must come after the check boxes exist, since it enables or disables them, so the initial
		// state matches the preselected type.
		updateOptions();
		return area;
	}

	private Text text(Composite parent, String label, int span) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
		data.widthHint = 300;
		text.setLayoutData(data);
		return text;
	}

	private Button check(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		return button;
	}

	/**
	 * The JavaScript options are enabled only for the JavaScript type.
	 */
	private void updateOptions() {
		boolean javascript = type.getSelectionIndex()==0;
		munge.setEnabled(javascript);
		verbose.setEnabled(javascript);
		preserveAllSemiColons.setEnabled(javascript);
		disableOptimizations.setEnabled(javascript);
	}

	/**
	 * Compresses the files and closes the dialog. Invalid input and failures are shown, and the
	 * dialog stays open.
	 */
	protected void okPressed() {
		YUICompressorTask task = new YUICompressorTask();
		task.output = output.getText().trim();
		if(task.output.length()==0) {
			MessageDialog.openError(getShell(), TITLE, "Enter an output file.");
			return;
		}
		String text = linebreak.getText().trim();
		try {
			// Empty means no line break and becomes -1; for example "80" gives 80, while "8a"
			// fails to parse, is reported and leaves the dialog open.
			task.linebreak = text.length()==0 ? -1 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), TITLE, "The line break column must be a number.");
			return;
		}
		text = charset.getText().trim();
		task.charset = text.length()==0 ? null : text;
		task.type = type.getSelectionIndex();
		task.munge = munge.getSelection();
		task.verbose = verbose.getSelection();
		task.preserveAllSemiColons = preserveAllSemiColons.getSelection();
		task.disableOptimizations = disableOptimizations.getSelection();

		text = profiles.getText().trim();
		// The pattern also removes spaces around commas, so "one , two" gives [one, two]; an empty
		// field gives null, which stands for all targets or packages.
		String[] names = text.length()==0 ? null : text.split("\\s*,\\s*");
		try {
			for(Iterator itr = files.iterator(); itr.hasNext();) {
				IFile file = (IFile)itr.next();
				String ext = file.getFileExtension();
				// Profiles are told apart from plain files by extension alone, compared ignoring
				// case, and files are added in the set's iteration order.
				if("jsb".equalsIgnoreCase(ext) || "jsb2".equalsIgnoreCase(ext)) {
					task.add(file, names);
				} else {
					task.add(file);
				}
			}
			task.run();
		} catch (IOException | SAXException | EvaluatorException e) {
			// The task's own messages, when there are any, are appended so the user sees details
			// such as line and column.
			String messages = task.getMessages();
			MessageDialog.openError(getShell(), TITLE, e.getMessage() + (messages==null ? "" : "\n" + messages));
			return;
		}
		if(task.getMessages()!=null) {
			MessageDialog.openInformation(getShell(), TITLE, task.getMessages());
		}
		// Reached only after a run without an exception; it sets the return code to OK and closes
		// the dialog.
		super.okPressed();
	}
}
