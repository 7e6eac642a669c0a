/*
 * Supplies the text, tooltip and foreground color for one column of the symbol table, with the
 * column fixed by the type given at construction. Each method accepts any element but formats only
 * SymbolTableEntry rows and returns null for anything else. Each method switches on the column
 * type and on whether the entry is a file, a section or a symbol, so files show mainly their name,
 * sections their address range and symbols their own values.
 */
package com.ralvelor.symbolbrowser.views;

import com.ralvelor.symbolbrowser.views.SymbolTableColumnInfo.SymbolTableColumnType;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/// ================================================
/// The label provider.
/// Generates displayed text for the table viewer.
/// ================================================
public class SymbolTableColumnLabelProvider extends ColumnLabelProvider {
    /**
     * Decides which column this provider renders; all three methods branch on it.
     */
    final private SymbolTableColumnType type;
    
    public SymbolTableColumnLabelProvider(final SymbolTableColumnType type) {
        this.type = type;
    }
    
    /**
     * The colors are read once, when the class loads, from the display of the current thread, and
     * are shared by all instances.
     */
    private static final Color COLOR_FUNCTION = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_MAGENTA);
    private static final Color COLOR_NORMAL = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);
    private static final Color COLOR_OBJECT = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
    private static final Color COLOR_WEAK_OBJECT = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
    private static final Color COLOR_WEAK_FUNCTION = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED);
    private static final Color COLOR_WEAK_NORMAL = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);

    public Color getForeground(Object element) {
        if (element instanceof SymbolTableEntry) {
            SymbolTableEntry entry = (SymbolTableEntry)element;
            // Only symbol rows in the symbol column are colored, by type and strength, e.g. a weak
            // function is dark red; section rows, rows without a parent and symbol types other
            // than the three tested return null and keep the default color.
            if (type.equals(SymbolTableColumnType.SYMBOL) && 
                !entry.isSection() &&
                entry.getParent() != null) {
                SymbolTableFlags flags = entry.getFlags();
                if (flags.getSymbolType().equals(SymbolTableFlags.SymbolType.Normal)) {
                    if (flags.getStrength().equals(SymbolTableFlags.Strength.Weak)) {
                        return COLOR_WEAK_NORMAL;
                    }
                    return COLOR_NORMAL;
                } else if (flags.getSymbolType().equals(SymbolTableFlags.SymbolType.Function)) {
                    if (flags.getStrength().equals(SymbolTableFlags.Strength.Weak)) {
                        return COLOR_WEAK_FUNCTION;
                    }
                    return COLOR_FUNCTION;
                } else if (flags.getSymbolType().equals(SymbolTableFlags.SymbolType.Object)) {
                    if (flags.getStrength().equals(SymbolTableFlags.Strength.Weak)) {
                        return COLOR_WEAK_OBJECT;
                    }
                    return COLOR_OBJECT;
                }
            }
        }
        return null;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof SymbolTableEntry) {
            SymbolTableEntry entry = (SymbolTableEntry)element;
            switch (type) {
            case ADDRESS:
                // File rows have no address; sections show the span their symbols cover, e.g.
                // (00000100-00000140), and symbols show their own address padded to eight hex
                // digits.
                if (entry.isFile()) {
                    return null;
                }
                if (entry.isSection()) {
                    return String.format("(%08x-%08x)", 
                        entry.getMinAddress(), entry.getMaxAddress());
                }
                return String.format("%08x", entry.getAddress());
            case FLAGS:
                return entry.getFlags().toString();
            case SECTION:
                return entry.getSection();
            case SIZE: {
                if (entry.isFile()) {
                    return null;
                }   
                long size;
                if (entry.isSection()) {
                    // A section's size is the width of its recorded address range, and a symbol's
                    // size is the align-or-size field from its objdump line, printed in decimal.
                    size = entry.getMaxAddress() - entry.getMinAddress();
                } else {
                    size = entry.getAlignOrSize();
                }
                return String.format("%d", size);
            }
            case SYMBOL: {
                if (entry.isFile()) {
                    IPath path = new Path(entry.getFilename());
                    return path.lastSegment();
                }
                // With demangling on, a mangled name shows the readable form first and the raw
                // name in brackets, e.g. "foo() (_Z3foov)"; otherwise the raw name appears alone.
                String demangled = entry.getDemangledSymbol();
                if (demangled != null) {
                    return String.format("%2$s (%1$s)", entry.getSymbol(), demangled);
                } 
                return entry.getSymbol();
            }
            default:
                break;
            }
        }
        return null;
    }

    @Override
    public String getToolTipText(Object element) {
        
        if (element instanceof SymbolTableEntry) {
            SymbolTableEntry entry = (SymbolTableEntry)element;
            switch (type) {
            case ADDRESS:
                return null;
            case FLAGS:
                return entry.getFlags().getFlags();
            case SECTION:
                return null;
            case SIZE: {
                if (entry.isFile()) {
                    return null;
                }
                long size;
                long sizek;
                if (entry.isSection()) {
                    size = entry.getMaxAddress() - entry.getMinAddress();
                } else {
                    size = entry.getAlignOrSize();
                }
                // Rounds up to whole kilobytes: 5000 bytes gives (5000+1023)/1024 = 5 and the tip
                // "5000 = (5k)", while any size up to 1024 bytes gives at most 1 and only the byte
                // count is shown.
                sizek = (size + 1023 )/1024;
                if (sizek <= 1) {
                    return String.format("%d", size);
                }
                return String.format("%d = (%dk)", size, sizek);
            }
            case SYMBOL:
                // A file row's tip is the full path, whose last segment is the cell text; symbol
                // rows invite a click, and sections get no tip.
                if (entry.isFile()) {
                    return entry.getFilename();
                }
                if (!entry.isSection()) {
                    return String.format("%s (Click to open)", entry.getSymbol());
                }
                return null;
            default:
                break;
            }
        }
        return null;        
    }
}
