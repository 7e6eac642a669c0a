/*
 * Parses the text of an objdump symbol table listing into a tree: a root entry holds one entry per
 * file line, each file holds its sections, and each section holds its symbols. createSymbolTable
 * splits the text into lines and builds an entry from each. A file line becomes the current file,
 * and every other line is handed to that file's addChild. addChild routes the entry to the section
 * of the same name and creates that section when none exists. Files and sections track the lowest
 * start and highest end address of the sized entries below them, and C++ names are demangled
 * lazily by an external command the first time they are asked for.
 */
package com.ralvelor.symbolbrowser.views;

import com.crt.utils.general.RunCommand;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolTableEntry {
    public static enum Type {FILE, SYMBOL, SECTION};

    private static final String SYMBOL_TABLE = "SYMBOL TABLE:";
    
    private static final String NEWLINES = "(\n|\r)+";
    /**
     * Parses as a section line whose section and symbol are both ROOT, so the root entry has the
     * section type and holds the file entries as its children.
     */
    private static final String ROOT = "00000000         ROOT\t00000000 ROOT";
    
    // 1st group is whether we are in an archive
    // 2nd group is file name
    // 3rd group is attributes
    private static final String SYMBOL_TABLE_FILE_LINE = "(?i)(In archive)?(.*):\\s*(.*)";
    
    // 1st group is address
    // 2nd group is flags
    // 3rd group is section
    // 4th group is align for static symbols, or size
    // 5th group is symbol name
    private static final String SYMBOL_TABLE_ENTRY_LINE = "(?i)([0-9a-f]{8})\\s([\\w ]{7})\\s([^\\t]*)\\t([0-9a-z]{8})(.*)";
    /**
     * Default pattern for names worth demangling; the CPLUSPLUS_SYMBOL_MATCH environment variable
     * replaces it when set.
     */
    private static final String CPLUSPLUS_SYMBOL_MATCH = "_Z.*";
    
    
    //
    // Call this on the output of objdump (might run into trouble on archives)
    //
    public static SymbolTableEntry createSymbolTable(final String data, final boolean demangle) throws Exception {
        // Lines must arrive in listing order: every non-file line belongs to the most recent file
        // line, and a line that comes before any file line aborts the parse.
        SymbolTableEntry currentFile = null;
        ArrayList<SymbolTableEntry> table = new ArrayList<SymbolTableEntry>();
        
        if (data != null) {
            // Any mix of CR and LF ends a line; blank lines and the header line are skipped below,
            // and surrounding whitespace is trimmed before parsing.
            String[] lines = data.split(NEWLINES);
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (!line.isEmpty()) {
                    if (!line.startsWith(SYMBOL_TABLE)) {
                        SymbolTableEntry entry = new SymbolTableEntry(line, demangle);
                        if (entry.isFile()) {
                            currentFile = entry;
                            table.add(entry);
                        } else {
                            if (currentFile == null) {
                                throw new Exception(String.format("Parse error? No currentFile for %s", line));
                            }
                            currentFile.addChild(entry);
                        }
                    }
                }
            }
        }
        // Null input still yields a root, with an empty list of files.
        return new SymbolTableEntry(table, demangle);
    }

    public static void printSymbolTable(final SymbolTableEntry symbolTable) {
        if (symbolTable == null) {
            return; // ignore
        }
        System.out.println(symbolTable.toString());
    }
   
    // =============================
    //  Note the static variables
    // =============================
    private static final Pattern fileLinePattern = Pattern.compile(SYMBOL_TABLE_FILE_LINE);
    private static final Pattern symbolLinePattern = Pattern.compile(SYMBOL_TABLE_ENTRY_LINE);

    private Type type;

   // To add children into symbolTable
    private ArrayList<SymbolTableEntry> children = null;
    private SymbolTableEntry parent = null;
    
    // For symbolTable structure
    private String filename;
    private String attributes;

    // For symbolTable levels
    private long address;
    private String section;
    private long alignOrSize;
    private String symbol;
    private String demangled = null;
    private boolean demanglingDone = false;
    private SymbolTableFlags symbolTableflags;
    
    /**
     * Start values for an empty range: the first sized entry replaces both, and getMinAddress
     * reports 0 while the sentinel is still in place.
     */
    private long minAddress = Long.MAX_VALUE;
    private long maxAddress = 0;

    
    private static final String DEMANGLE_COMMAND = "arm-none-eabi-c++filt";
    
   // Create the root symbolTable
    public SymbolTableEntry(final ArrayList<SymbolTableEntry> kids, boolean demangle) throws Exception {
        this(ROOT, kids, demangle);
    }


    // Create a symbolTable line
    public SymbolTableEntry(final String objdumpLine, boolean demangle) throws Exception {
        this(objdumpLine, null, demangle);
    }

    private SymbolTableEntry(final String objdumpLine, final ArrayList<SymbolTableEntry> kids, boolean demangle) throws Exception {
        // With demangling off the flag starts true, so getDemangledSymbol returns null without
        // ever running the command.
        demanglingDone = !demangle; // If not demangling treat as done.
        // A line with a colon is a file entry unless it also parses as a symbol line, whose name or
        // section may hold a colon, e.g. a file symbol "C:/src/main.c".
        Matcher m = fileLinePattern.matcher(objdumpLine);
        children = kids;
        if (m.matches() && !symbolLinePattern.matcher(objdumpLine).matches()) {
            filename = m.group(2);
            attributes = m.group(3);
            type = Type.FILE;
            symbolTableflags = new SymbolTableFlags();
        } else {
            m = symbolLinePattern.matcher(objdumpLine);
            if (!m.matches()) {
                throw new Exception(String.format("Cannot parse symbol table entry: %s", objdumpLine));
            }
            
            // Example: "00000100 g     F .text\t00000020 main" gives address 0x100, flags "g
            // F", section .text, size 0x20 = 32 and symbol main; the flags are exactly seven
            // characters and both numbers are read as hexadecimal.
            address = Long.parseLong(m.group(1),16);
            symbolTableflags = new SymbolTableFlags(m.group(2));
            section = m.group(3);
            alignOrSize = Long.parseLong(m.group(4),16);
            symbol = m.group(5).trim();
            
           type = Type.SYMBOL;
           // A line whose name equals its section, as in "00000000 l    d  .text\t00000000 .text",
           // is that section's own entry.
           if (symbol.equals(section)) {
               type = Type.SECTION;
           }
        }
    }

    /**
     * A file's children are all sections, so this finds the one named like the entry's section, or
     * returns null.
     */
    private SymbolTableEntry findMatchingSection(SymbolTableEntry entry) {
        for (SymbolTableEntry child : children) {
            if (entry.getSection().equals(child.getSection())) {
                return  child;
            }
        }
        return null;
    }

    public void addChild(SymbolTableEntry entry) throws Exception {
        if (isFile()) {
            // this is a file let's add the children.
            if (children == null) {
                children = new ArrayList<SymbolTableEntry>();
            }

            // Section lines from the listing go straight under the file; a section line equal to
            // an existing child by symbol, section and address is dropped.
            if (entry.isSection()) {
                if (!contains(children, entry)) {
                    children.add(entry);
                    entry.setParent(this);
                }
                return;
            }
            // let's skip the 0 aligns
            if (entry.getAlignOrSize() > 0) {
                // Sized entries widen the file's range, e.g. a symbol at 0x100 of size 0x20 sets
                // the end to at least 0x120; zero-sized entries leave it unchanged.
                maxAddress = Math.max(maxAddress, entry.getAddress() + entry.getAlignOrSize());
                minAddress = Math.min(minAddress, entry.getAddress());
            }
            
            // Do we have a matching section?
            SymbolTableEntry section = findMatchingSection(entry);
            if (section != null) {
                section.addChild(entry);
                return;
            }
            
            // We need to create a section ......
            SymbolTableEntry newSection = 
                new SymbolTableEntry(String.format("%1$08x l    d  %2$s\t%1$08x %2$s",
                    0, entry.getSection()), !demanglingDone);
            // The synthetic section line has address and size zero and is parsed like any other
            // line. It is added through this same method so it is registered as a child before the
            // symbol is placed under it, and passing !demanglingDone gives it this file's
            // demangling setting.
            addChild(newSection);
            newSection.addChild(entry);
            return;
        } else if (isSection()) {
            // This is a symbol section
            // let's add the symbol if needed
            if (children == null) {
                children = new ArrayList<SymbolTableEntry>();
            }

            if (entry.isSection()) {
                // Oops Sections under sections
                return;
            }

            // add symbol to section.
            if (!contains(children, entry)) {
                children.add(entry);
                entry.setParent(this);
                // The section's range, and so its reported size, grows only from sized symbols
                // that were not already present.
                if (entry.getAlignOrSize() > 0) {
                    maxAddress = Math.max(maxAddress, entry.getAddress() + entry.getAlignOrSize());
                    minAddress = Math.min(minAddress, entry.getAddress());
                }
            } else {
                System.out.println("**");
            }
            
        } else {
            // Parse error
            throw new Exception(String.format("Unknown section: %s", entry.getSection()));
        }
    }
    
    private boolean contains(ArrayList<SymbolTableEntry> list,SymbolTableEntry entry) {
        for (SymbolTableEntry symbolTableEntry : list) {
            if (symbolTableEntry.equals(entry)) {
                return true;
            }
        }
        return false;
    }


    public long getAddress() {
        return address;
    }

    /**
     * A section has no size of its own, so it reports the width of its address range, e.g. 0x140 -
     * 0x100 = 64.
     */
    public long getAlignOrSize() {
        if (isSection()) {
            return getMaxAddress() - getMinAddress();
        }
        return alignOrSize;
    }

    public String getAttributes() {
        return attributes;
    }

    /**
     * Returns a fresh array, or null when no child list exists; a file or section gets its list on
     * its first addChild, so the list can exist but be empty.
     */
    public SymbolTableEntry [] getChildren() {
        if (hasChildren()) {
            return children.toArray(new SymbolTableEntry[children.size()]);
        }
        return null;
    }

    public String getFilename() {
        return filename;
    }


    public SymbolTableFlags getFlags() {
        return symbolTableflags;
    }


    public long getMaxAddress() {
        return maxAddress;
    }


    public long getMinAddress() {
        if (minAddress == Long.MAX_VALUE) {
            return 0;
        }
        return minAddress;
    }


    public SymbolTableEntry getParent() {
        return parent;
    }


    public String getSection() {
        return section;
    }


    public String getSymbol() {
        return symbol;
    }

    private boolean isPotentialCpluplusSymbol(final String symbol) {
        String match = System.getenv("CPLUSPLUS_SYMBOL_MATCH");
        if (match == null) {
            match = CPLUSPLUS_SYMBOL_MATCH;
        }
        return symbol.matches(match);
    }
    

    // Demangle if necessary.
    public String getDemangledSymbol() {
        // The flag is set before the check, so the command runs at most once per entry, and a null
        // result (name not matching, or not a function or object) is cached too.
        if (!demanglingDone) {
            demanglingDone = true;
            if (isPotentialCpluplusSymbol(symbol)) {
                SymbolTableFlags.SymbolType type = symbolTableflags.getSymbolType();
                if (type == SymbolTableFlags.SymbolType.Function ||
                    type == SymbolTableFlags.SymbolType.Object) {
                    demangled = demangle(symbol);
                }
            }
        }
        return demangled;
    }


    /**
     * True as soon as a child list exists, even an empty one; the root always has one from its
     * constructor.
     */
    public boolean hasChildren() {
        if (children != null) {
            return true;
        }
        return false;
    }

    public boolean isFile() {
        if (type == Type.FILE) {
            return true;
        }
        return false;
    }

    public boolean isSection() {
        if (type == Type.SECTION) {
            return true;
        }
        return false;
    }
    
    
    public void setParent(SymbolTableEntry parent) {
        this.parent = parent;
    }


    // Recursive call
    public String toString() {
        // An entry with children prints only its children, each prefixed by three spaces, so a
        // file or section line itself never appears; a leaf prints its type, symbol, section,
        // flags, address and size in hex.
        StringBuilder sb = new StringBuilder();
        if (hasChildren()) {
            for (SymbolTableEntry entry : children) {
                sb.append("   ");
                sb.append(entry.toString());
            }
        } else {
            sb.append(String.format("%s %s %s %s %8x %8x\n", type, getSymbol(), getSection(), getFlags(), getAddress(), getAlignOrSize()));
            if (isSection() && hasChildren()) {
                sb.append(String.format("(%x-%x)\n", minAddress, maxAddress));
            }
        }
        return sb.toString();
    }

    private boolean eq(final String first, final String second) {
        // Two nulls count as equal, so file entries, which have neither symbol nor section,
        // compare by address alone.
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null) {
            if (first.equals(second)) {
                return true;
            }
        }
        return false;
    }
    
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;    
    }
    
    public boolean equals (Object other) {
        if (other instanceof SymbolTableEntry) {
            SymbolTableEntry entry = (SymbolTableEntry)other;
            // An entry that already has children is compared by identity; otherwise two entries
            // match when symbol, section and address agree, which is how contains spots repeated
            // lines in addChild.
            if (entry.hasChildren()) {
                return super.equals(other);
            }
            if (eq(entry.getSymbol(), getSymbol()) &&
                eq(entry.getSection(), getSection()) &&
                entry.getAddress() == getAddress()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Use a command to demangle an (input) mangled name
     * @param mangledName
     * @return the demangled name, or the mangledName if cannot demangle.
     */
    private String demangle(final String mangledName) {
        // Now for some C++
        StringBuilder cmdBuffer = new StringBuilder(DEMANGLE_COMMAND);
        // The name is appended to a single command string run by RunCommand; any exception or null
        // output falls back to the mangled name, and the output is trimmed of its trailing
        // newline.
        cmdBuffer.append(" -p -i ");
        cmdBuffer.append(mangledName);
        String result = null;
        
        try {
            result = new RunCommand().run(cmdBuffer.toString());
        } catch (Exception e) {
            return mangledName;
        }
        if (result == null) {
            return mangledName;
        }
        return result.trim();
    }
    

}
