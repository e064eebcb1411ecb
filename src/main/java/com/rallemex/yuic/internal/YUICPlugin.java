package com.rallemex.yuic.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator.
 */
public class YUICPlugin extends AbstractUIPlugin {

	/**
	 * The started instance.
	 */
	private static YUICPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the started instance
	 */
	public static YUICPlugin getDefault() {
		return plugin;
	}

	/**
	 * Writes a status to the plug-in's log.
	 *
	 * @param status the status to log
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}
}
