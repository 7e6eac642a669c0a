/*
 * Feeds a JFace tree viewer from SymbolTableEntry nodes: inputChanged stores the root, getElements
 * shows that root's children as the top level, and the other methods ask each entry for its parent
 * and children. Objects that are not entries act as parentless leaves.
 */
package com.ralvelor.symbolbrowser.views;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
	private SymbolTableEntry root;

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		// Root changes when the input differs from the previous one, the first input included;
		// non-entry inputs keep the current root.
		if ((oldInput == null) || !oldInput.equals(newInput)) {
			if (newInput instanceof SymbolTableEntry) {
				root = (SymbolTableEntry) newInput;
			}
		}
	}

	public void dispose() {
	}

	/**
	 * The parent argument is ignored. Until an entry arrives as input, root is null, so this
	 * returns an empty array.
	 */
	public Object[] getElements(Object parent) {
		return getChildren(root);
	}

	public Object getParent(Object child) {
		if (child instanceof SymbolTableEntry) {
			return ((SymbolTableEntry) child).getParent();
		}
		return null;
	}

	public Object[] getChildren(Object parent) {
		if (parent instanceof SymbolTableEntry) {
			return ((SymbolTableEntry) parent).getChildren();
		}
		return new Object[0];
	}

	public boolean hasChildren(Object parent) {
		if (parent instanceof SymbolTableEntry) {
			return ((SymbolTableEntry) parent).hasChildren();
		}
		return false;
	}
}
