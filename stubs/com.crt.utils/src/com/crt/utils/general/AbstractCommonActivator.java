/*
 * Stand-in for the maker's utility library (no registry serves it): only what the Symbol Browser calls.
 */
package com.crt.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.SWT;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * A UI plug-in that calls post_start once it has started, finds its icons under icons/ and logs and
 * reports errors.
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		post_start(context);
	}

	public abstract void post_start(BundleContext context);

	/**
	 * @return the plug-in's image icons/<name>.gif, or null when it has none
	 */
	public ImageDescriptor getImageDescriptor(String name) {
		return ResourceLocator.imageDescriptorFromBundle(getBundle().getSymbolicName(), "icons/" + name + ".gif")
				.orElse(null);
	}

	public void log(Exception e) {
		getLog().log(new Status(IStatus.ERROR, getBundle().getSymbolicName(), e.getMessage(), e));
	}

	/**
	 * Logs the message as an error and shows it to the user.
	 */
	public void reportError(String message) {
		getLog().log(new Status(IStatus.ERROR, getBundle().getSymbolicName(), message));
		Reporter.showMessageBox("Error", message, SWT.ICON_ERROR);
	}
}
