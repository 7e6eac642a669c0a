/*
 * Handles a command that opens the symbol view and loads a symbol table into it for each item in
 * the current workbench selection. It first shows the view and obtains its instance, then walks
 * the structured selection. Each linked binary, archive or plain file goes to the matching
 * buildSymbolTable overload, and anything else produces an information box.
 */
package com.ralvelor.symbolbrowser.commands;

import com.crt.utils.general.Reporter;
import com.ralvelor.symbolbrowser.views.SymbolViewer;

import java.util.Iterator;

import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.handlers.HandlerUtil;

public class ViewSymbolsHandler extends AbstractHandler {

    @SuppressWarnings("rawtypes")
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Show Symbol View
        SymbolViewer.displaySymbolsView();
        // If no instance is available straight after the view is shown, waits one second and asks
        // once more; an interrupt leaves sv null, which ends the command below.
        SymbolViewer sv = SymbolViewer.getAnInstance();
        if (sv == null) {
            try {
                Thread.sleep(1000);
                sv = SymbolViewer.getAnInstance();
            } catch (InterruptedException e) {
                // OK so sv remains null
            }
        }
        
        if (sv == null) {
            // problem
            return null;
        }
        // Get current selection
        ISelection selection = HandlerUtil.getActiveWorkbenchWindow(event)
                .getActivePage().getSelection();
        // Only structured selections carry elements to iterate, so any other kind of selection
        // ends the command quietly.
        if (selection == null || !(selection instanceof IStructuredSelection)) {
            return null;
        }
        
        IStructuredSelection strucSelection = (IStructuredSelection) selection;
        
        Iterator<Object> iterator = strucSelection.iterator();
        
        // Each selected element is handled on its own, so a multi-selection builds one table per
        // recognised item and shows one message per unrecognised item.
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (element instanceof IBinary) {
                // This is a fully linked executable
                sv.buildSymbolTable((IBinary) element);
            } else if (element instanceof IFile ) {
                sv.buildSymbolTable((IFile) element);
            } else if (element instanceof IArchive) {
                sv.buildSymbolTable((IArchive) element);
            } else  {
                try {
                    // The box title is the command's description; if the command has none defined,
                    // the NotDefinedException is logged and no box appears.
                    Reporter.showMessageBox(event.getCommand().getDescription(), 
                        String.format("Cannot show symbol table for selected item (%s).\nUnknown file type", element.toString()),
                        SWT.ICON_INFORMATION);
                } catch (NotDefinedException e) {
                    Reporter.log(e);
                }
            }
        }
        // Return must be null.
        return null;
    }



}
