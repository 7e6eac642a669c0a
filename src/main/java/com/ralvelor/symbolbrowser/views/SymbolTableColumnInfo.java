/*
 * Describes one column of the symbol table: its header text, its weight, whether it can be sorted
 * and which kind of data it shows, with each kind tied to a fixed index.
 */
package com.ralvelor.symbolbrowser.views;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class SymbolTableColumnInfo {
    // Column types
    public static enum SymbolTableColumnType {
        ADDRESS(0),
        FLAGS(1),
        SECTION(2),
        SIZE(3),
        SYMBOL(4);
        int index;
        /**
         * Filled once by the static block from every constant, so get(index) turns a column index
         * back into its type, e.g. get(3) gives SIZE and get(5) gives null.
         */
        private static final Map<Integer,SymbolTableColumnType> LOOKUP = new HashMap<Integer,SymbolTableColumnType>();
        static {
            for (SymbolTableColumnType s : EnumSet.allOf(SymbolTableColumnType.class)) {
                LOOKUP.put(s.getIndex(), s);
            }
        }
        private SymbolTableColumnType(int index) {
            this.index = index;
        }
        public int getIndex() {
            return index;
        }
        public static SymbolTableColumnType get(int index) {
            return LOOKUP.get(index);
        }
    }

    // Column information.
    public String header;
    public int weight;
    public boolean sortable;
    public SymbolTableColumnType type;
    
    /**
     * Columns made with this constructor are not sortable.
     */
    public SymbolTableColumnInfo(final String header, final int weight, final SymbolTableColumnType type) {
        this(header,  weight,  type, false);
    }
    
    public SymbolTableColumnInfo(final String header, final int weight, final SymbolTableColumnType type, final boolean sortable) {
        this.header = header;
        this.weight = weight;
        this.type = type;
        this.sortable = sortable;
    }
}
