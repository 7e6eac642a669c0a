/*
 * Hides section entries whose whole name matches the given regex, as String.matches requires; all
 * other entries, including sections without a name, stay visible.
 */
package com.ralvelor.symbolbrowser.views;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class SymbolViewerFilter extends ViewerFilter {
	private final String filterRegex;
	
	public SymbolViewerFilter(String filterRegex) {
		this.filterRegex = filterRegex;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {

		if (element instanceof SymbolTableEntry) {
			SymbolTableEntry entry = ((SymbolTableEntry) element);
			if (entry.isSection() && entry.getSymbol() != null) {
				if (entry.getSymbol().matches(filterRegex)) {
					return false;
				}
			}
		}

		return true;
	}


}
