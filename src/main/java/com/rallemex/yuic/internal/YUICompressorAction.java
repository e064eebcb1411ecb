/*
 * Turns a workbench selection into a set of files and opens the compressor dialog on them.
 * setActivePart and selectionChanged save the part's page and the structured selection; run then
 * has getFiles walk that selection, expand folders and projects through addFiles and listFiles,
 * and gather the files in an insertion-ordered set.
 */
package com.rallemex.yuic.internal;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class YUICompressorAction implements IObjectActionDelegate {
	
	/**
	 * Page of the saved action part.
	 */
	private IWorkbenchPage page;

	/**
	 * Saved editor file selection.
	 */
	private IStructuredSelection selection;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Saved only so getShell can reach this part's window later.
		this.page = targetPart.getSite().getPage();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Keeps only structured selections.
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection)selection;
		} else {
			// A selection that is not structured clears the saved one, so a later run finds no
			// files and opens nothing.
			this.selection = null;
		}
	}
	
	/**
	 * Adds every existing file below the container, descending into child folders and projects; a
	 * resource that is not a container adds nothing, and a failure from members() reaches the
	 * caller.
	 */
	private void listFiles(Set set, IResource container) throws CoreException {
		if(container instanceof IContainer) {
			IResource[] resources = ((IContainer)container).members();
			if(resources!=null && resources.length>0) {
				for(int i=0; i<resources.length; ++i) {
					IResource resource = resources[i];
					if(!resource.exists()) {
						continue;
					}
					switch (resource.getType()) {
					case IResource.FOLDER:
					case IResource.PROJECT:
						listFiles(set, resource);
						break;
					case IResource.FILE:
						set.add(resource);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Adds a file directly or the files under a folder or project; null or missing resources are
	 * ignored, and a listing failure is logged rather than thrown, keeping the files already
	 * gathered.
	 */
	private void addFiles(IResource resource, Set files) {
		if(resource==null) {
			return;
		}
		if(!resource.exists()) {
			return;
		}
		switch(resource.getType()) {
		case IResource.FILE:
			files.add(resource);
			break;
		case IResource.FOLDER:
		case IResource.PROJECT:
			try {
				listFiles(files, resource);
			} catch (CoreException e) {
				YUICPlugin.log(e.getStatus());
			}
			break;
		}
	}
	
	private Set getFiles() {
		if(selection==null || selection.isEmpty()) {
			return Collections.EMPTY_SET;
		}
		
		// A file reached twice, say directly and through its selected folder, is kept once, in the
		// order first reached.
		Set files = new LinkedHashSet();
		
		Iterator itr = selection.iterator();
		// Cleared once its iterator is taken, so each selection feeds at most one run until
		// selectionChanged stores another.
		selection = null;
		
		while(itr.hasNext()) {
			Object obj = itr.next();
			if(obj instanceof IResource) {
				addFiles((IResource)obj, files);
				continue;
			}
			if(obj instanceof IAdaptable) {
				IResource r = ((IAdaptable)obj).getAdapter(IResource.class);
				if(r!=null) {
					addFiles(r, files);
				}
			} else {
				// Objects that are not adaptable are asked for a ResourceMapping, and every
				// resource of each traversal is added; a traversal failure is logged and the
				// object skipped.
				ResourceMapping rm = Platform.getAdapterManager().getAdapter(obj, ResourceMapping.class);
				if(rm!=null) {
					ResourceTraversal[] traversals = null;
					try {
						traversals = rm.getTraversals(ResourceMappingContext.LOCAL_CONTEXT, new NullProgressMonitor());
					} catch (CoreException e) {
						YUICPlugin.log(e.getStatus());
					}
					if(traversals!=null) {
						for(int i=0; i<traversals.length; ++i) {
							IResource[] rs = traversals[i].getResources();
							if(rs==null) {
								continue;
							}
							for(int j=0; j<rs.length; ++j) {
								addFiles(rs[j], files);
							}
						}
					}
				}
			}
		}
		
		return files;
	}

	/**
	 * Gets a shell.
	 *
	 * @return a shell
	 */
	private Shell getShell() {
		IWorkbenchWindow workbenchWindow = null;

		if (this.page != null) {
			workbenchWindow = this.page.getWorkbenchWindow();
		}
		// Falls back to the active window when no page was saved; the result can still be null.
		if (workbenchWindow == null) {
			// get the active window
			workbenchWindow = YUICPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		}
		return workbenchWindow == null ? null : workbenchWindow.getShell();
	}

	/**
	 * Runs the action.
	 *
	 * @param action the action
	 */
	public void run(IAction action) {
		Set files = getFiles();
		if(files.size()>0) {
			new YUICompressorDialog(getShell(), files).open();
		}
	}
}
