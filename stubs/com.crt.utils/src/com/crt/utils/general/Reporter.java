/*
 * Stand-in for the maker's utility library (no registry serves it): only what the Symbol Browser calls.
 */
package com.crt.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Message boxes, the platform log and the status line.
 */
public class Reporter {

	/**
	 * Opens a modal box on the workbench window, with the icon that the SWT style names.
	 */
	public static void showMessageBox(String title, String message, int style) {
		int kind = MessageDialog.INFORMATION;
		if ((style & SWT.ICON_ERROR) != 0) {
			kind = MessageDialog.ERROR;
		} else if ((style & SWT.ICON_WARNING) != 0) {
			kind = MessageDialog.WARNING;
		} else if ((style & SWT.ICON_QUESTION) != 0) {
			kind = MessageDialog.QUESTION;
		}
		MessageDialog.open(kind, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, message,
				SWT.NONE);
	}

	public static void log(Exception e) {
		Platform.getLog(Reporter.class).log(new Status(IStatus.ERROR, "com.crt.utils", e.getMessage(), e));
	}

	/**
	 * Puts the message on the status line of the active part, as an error message when isError.
	 */
	public static void statusMessage(String message, boolean isError) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IWorkbenchPart part = page == null ? null : page.getActivePart();
		IStatusLineManager statusLine = null;
		if (part instanceof IViewPart) {
			statusLine = ((IViewPart) part).getViewSite().getActionBars().getStatusLineManager();
		} else if (part instanceof IEditorPart) {
			statusLine = ((IEditorPart) part).getEditorSite().getActionBars().getStatusLineManager();
		}
		if (statusLine == null) {
			return;
		}
		if (isError) {
			statusLine.setErrorMessage(message);
		} else {
			statusLine.setErrorMessage(null);
			statusLine.setMessage(message);
		}
	}
}
