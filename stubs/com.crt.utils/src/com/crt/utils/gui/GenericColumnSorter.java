/*
 * Stand-in for the maker's utility library (no registry serves it): only what the Symbol Browser calls.
 */
package com.crt.utils.gui;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a tree by a column when its header is clicked; a second click reverses the order.
 */
public abstract class GenericColumnSorter extends ViewerComparator {
	private final TreeViewer viewer;
	private final TreeColumn column;
	private final int index;
	private int direction = SWT.UP;

	public GenericColumnSorter(TreeViewer viewer, TreeViewerColumn column, int index) {
		this.viewer = viewer;
		this.column = column.getColumn();
		this.index = index;
		this.column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sort();
			}
		});
	}

	private void sort() {
		boolean again = viewer.getComparator() == this;
		direction = again && direction == SWT.UP ? SWT.DOWN : SWT.UP;
		viewer.getTree().setSortColumn(column);
		viewer.getTree().setSortDirection(direction);
		if (again) {
			viewer.refresh();
		} else {
			viewer.setComparator(this);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int result = doCompare(viewer, e1, e2, index);
		return direction == SWT.UP ? result : -result;
	}

	protected abstract int doCompare(Viewer viewer, Object e1, Object e2, int index);
}
