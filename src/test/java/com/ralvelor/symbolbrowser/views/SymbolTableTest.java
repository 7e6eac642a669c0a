/*
 * Checks how objdump -t output is parsed into a tree of SymbolTableEntry (root, then file, then
 * section, then symbol), and how SymbolTableFlags names and orders flag columns. It also checks
 * the texts the column label provider gives and which entries the section filter hides. The
 * objdump helper runs the real tool on Fixture's demo project, so those cases need the ARM
 * toolchain and a workspace. The other cases feed hand-written objdump lines.
 */
package com.ralvelor.symbolbrowser.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.ralvelor.symbolbrowser.views.SymbolTableColumnInfo.SymbolTableColumnType;

/**
 * The symbol table parsed from objdump's text, its flags, labels and filters.
 */
public class SymbolTableTest {

	private static SymbolTableEntry objdump(String... files) throws Exception {
		// Two slots for the tool and -t, then the files in order, e.g. util.o and blink.o give a
		// command of four words.
		String[] command = new String[files.length + 2];
		command[0] = "arm-none-eabi-objdump";
		command[1] = "-t";
		System.arraycopy(files, 0, command, 2, files.length);
		return SymbolTableEntry.createSymbolTable(Fixture.run(Fixture.project().getLocation().toFile(), command), false);
	}

	/**
	 * get() throws when no child has that symbol, failing the test.
	 */
	private static SymbolTableEntry child(SymbolTableEntry parent, String symbol) {
		return Arrays.stream(parent.getChildren()).filter(e -> symbol.equals(e.getSymbol())).findFirst().get();
	}

	@Test
	public void createAndPrintSymbolTable() throws Exception {
		SymbolTableEntry root = objdump("util.o", "blink.o");
		SymbolTableEntry[] files = root.getChildren();
		// Files appear in the order they were given to objdump.
		assertEquals(List.of("util.o", "blink.o"), Arrays.stream(files).map(SymbolTableEntry::getFilename).toList());
		SymbolTableEntry text = child(files[0], ".text");
		assertTrue(text.isSection());
		assertEquals(List.of("util_add", "util_hook"), Arrays.stream(text.getChildren()).map(SymbolTableEntry::getSymbol).toList());
		// util_add is 0x50 bytes at 0 and util_hook 0x20 bytes at 0x50, so the section ends at
		// 0x70, which is 112.
		assertEquals(0x70, text.getMaxAddress());
		assertEquals(0x70, text.getAlignOrSize());
		// Undefined symbols are grouped under a section entry named *UND*, and each symbol's
		// parent points back to that entry.
		SymbolTableEntry undefined = child(files[0], "*UND*");
		assertTrue(undefined.isSection());
		assertSame(undefined, child(undefined, "ext_value").getParent());
		// Without demangling, the symbol keeps its mangled name.
		assertEquals("_ZN5blink4tickEi", child(child(files[1], ".text"), "_ZN5blink4tickEi").getSymbol());

		// printSymbolTable writes to System.out, so output is captured in a buffer and the old
		// stream is restored in finally even when printing throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SymbolTableEntry.printSymbolTable(root);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("SYMBOL util_add .text Global Function"), printed.toString());

		// A bare Shell is enough for the content provider, whose root gives one top-level item per
		// file.
		TreeViewer viewer = new TreeViewer(new Shell());
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setInput(root);
		assertEquals(2, viewer.getTree().getItemCount());
		// Disposing the shell also disposes the tree.
		viewer.getTree().getShell().dispose();

		// A source path with a drive letter and a colon must still give exactly one file with its
		// .text symbol.
		SymbolTableEntry drive = SymbolTableEntry.createSymbolTable("far.o:     file format elf32-littlearm\n\nSYMBOL TABLE:\n"
				+ "00000000 l    df *ABS*\t00000000 C:/src/far.c\n00000000 g     F .text\t00000004 low\n", false);
		assertEquals(1, drive.getChildren().length);
		assertEquals("low", child(child(drive.getChildren()[0], ".text"), "low").getSymbol());

		// A symbol line with no file header before it throws, with the symbol named in the
		// message.
		Exception error = assertThrows(Exception.class,
				() -> SymbolTableEntry.createSymbolTable("SYMBOL TABLE:\n00000000 g     F .text\t00000010 orphan\n", false));
		assertTrue(error.getMessage().contains("orphan"), error.getMessage());
	}

	@Test
	public void flagNames() throws Exception {
		// Each position of the seven-character flag column maps to a word, and blank positions add
		// nothing.
		assertEquals("Global Function", new SymbolTableFlags("g     F").toString());
		assertEquals("Weak Object", new SymbolTableFlags(" w    O").toString());
		assertEquals("Local Debug File", new SymbolTableFlags("l    df").toString());
		assertEquals("UniqeGlobal Constructor Warning Indirect Dynamic", new SymbolTableFlags("u CWID ").toString());
		// No flags give an empty name.
		assertEquals("", new SymbolTableFlags().toString());
		// A flag string shorter than the column throws.
		assertThrows(Exception.class, () -> new SymbolTableFlags("g F"));
		// A local object sorts before a global function.
		assertTrue(new SymbolTableFlags("l     O").compareTo(new SymbolTableFlags("g     F")) < 0);
	}

	@Test
	public void labelsAndToolTips() throws Exception {
		SymbolTableEntry file = objdump("util.o").getChildren()[0];
		SymbolTableEntry text = child(file, ".text");
		SymbolTableEntry add = child(text, "util_add");
		SymbolTableColumnLabelProvider symbol = new SymbolTableColumnLabelProvider(SymbolTableColumnType.SYMBOL);
		SymbolTableColumnLabelProvider address = new SymbolTableColumnLabelProvider(SymbolTableColumnType.ADDRESS);
		SymbolTableColumnLabelProvider size = new SymbolTableColumnLabelProvider(SymbolTableColumnType.SIZE);
		SymbolTableColumnLabelProvider flags = new SymbolTableColumnLabelProvider(SymbolTableColumnType.FLAGS);

		assertEquals("util.o", symbol.getText(file));
		assertEquals("util.o", symbol.getToolTipText(file));
		// File rows have no address or size.
		assertNull(address.getText(file));
		assertNull(size.getText(file));
		// Section rows show their range as two eight-digit hex addresses and their size in decimal
		// (0x70 gives 112).
		assertEquals("(00000000-00000070)", address.getText(text));
		assertEquals("112", size.getText(text));
		assertNull(symbol.getToolTipText(text));
		assertNull(symbol.getForeground(text));
		// Only symbol rows offer a tooltip to open the source; the flags tooltip is the raw
		// objdump column.
		assertEquals("util_add (Click to open)", symbol.getToolTipText(add));
		assertEquals("g     F", flags.getToolTipText(add));
		assertEquals("80", size.getToolTipText(add));
		// A size of 0x401 (1025) gets a k suffix, (2k), while exactly 0x400 (1024) is shown
		// without one.
		assertEquals("1025 = (2k)", size.getToolTipText(new SymbolTableEntry("00000000 g     O .bss\t00000401 big", false)));
		assertEquals("1024", size.getToolTipText(new SymbolTableEntry("00000000 g     O .bss\t00000400 big", false)));
	}

	@Test
	public void debugFilterHidesOnlySections() throws Exception {
		// The viewer and parent arguments are not used in these cases, so null is passed.
		SymbolViewerFilter filter = new SymbolViewerFilter("\\.debug.*");
		assertFalse(filter.select(null, null, new SymbolTableEntry("00000000 l    d  .debug_info\t00000000 .debug_info", false)));
		// .text.debug stays although it contains .debug, so the pattern has to match from the
		// start of the name.
		assertTrue(filter.select(null, null, new SymbolTableEntry("00000000 l    d  .text.debug\t00000000 .text.debug", false)));
		// Without the d flag the entry is not a section and stays, whatever its name.
		assertTrue(filter.select(null, null, new SymbolTableEntry("00000000 l       .debug_info\t00000000 .debug_x", false)));
	}
}
