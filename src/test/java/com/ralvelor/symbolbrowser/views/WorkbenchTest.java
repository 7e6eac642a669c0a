/*
 * Runs the plug-in inside a live workbench. It checks that the bundle, the view, the command and
 * the icons are registered. It then opens the symbol view on the demo project's object, archive
 * and executable, and works its actions, column headers, selection and error boxes through
 * Fixture. Tests share the workspace project and the page's open views, so each one uses whatever
 * view showView or viewSymbols gives back rather than assuming a fresh one. The ARM toolchain is
 * needed throughout, and browseOutsideTheWorkspace also needs xdotool to type into the file
 * dialog.
 */
package com.ralvelor.symbolbrowser.views;

import static com.ralvelor.symbolbrowser.views.Fixture.click;
import static com.ralvelor.symbolbrowser.views.Fixture.closeBox;
import static com.ralvelor.symbolbrowser.views.Fixture.item;
import static com.ralvelor.symbolbrowser.views.Fixture.page;
import static com.ralvelor.symbolbrowser.views.Fixture.project;
import static com.ralvelor.symbolbrowser.views.Fixture.rows;
import static com.ralvelor.symbolbrowser.views.Fixture.viewSymbols;
import static com.ralvelor.symbolbrowser.views.Fixture.viewer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ralvelor.symbolbrowser.Activator;

/**
 * The jobs of the plug-in, run in the workbench as a user runs them.
 */
public class WorkbenchTest {
	/**
	 * The order is part of the check: the toolbar, the view menu and the context menu must all
	 * list these actions in this order.
	 */
	private static final List<String> ACTIONS = List.of("Browse", "Reload", "Show/hide debug symbols",
			"Enable/Disable C++ name demangling", "New view");

	@Test
	public void pluginStarts() throws Exception {
		// ACTIVE means the bundle started and its activator ran.
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.ralvelor.symbolbrowser").getState());
		assertNotNull(Activator.getDefault());
		assertNotNull(PlatformUI.getWorkbench().getViewRegistry().find(SymbolViewer.ID));
		assertTrue(PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(Fixture.VIEW_SYMBOLS)
				.isDefined());
		// createImage(false) returns null rather than a placeholder when the image cannot be
		// loaded, so a missing icon file fails here.
		for (String icon : List.of("new_view", "reload", "filter_ps", "cplusplus")) {
			assertNotNull(Activator.getDefault().getImageDescriptor(icon).createImage(false), icon);
		}
	}

	@Test
	public void viewHasColumnsAndActions() throws Exception {
		SymbolViewer view = (SymbolViewer) page().showView(SymbolViewer.ID);
		Tree tree = viewer(view).getTree();
		assertEquals(List.of("Symbol", "Address (Range)", "Size", "Flags"),
				Arrays.stream(tree.getColumns()).map(TreeColumn::getText).toList());
		assertEquals(ACTIONS, actions(view.getViewSite().getActionBars().getToolBarManager()));
		assertEquals(ACTIONS, actions(view.getViewSite().getActionBars().getMenuManager()));
		// Firing Show lets a menu that is filled when shown add its items before they are read.
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		// JFace's MenuManager stores itself on the menu it creates under this key.
		MenuManager context = (MenuManager) tree.getMenu().getData("org.eclipse.jface.action.MenuManager.managerKey");
		assertEquals(ACTIONS, actions(context));
	}

	/**
	 * Only action items are collected; separators and groups are skipped.
	 */
	private static List<String> actions(IContributionManager manager) {
		List<String> texts = new ArrayList<String>();
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof ActionContributionItem) {
				texts.add(((ActionContributionItem) item).getAction().getText());
			}
		}
		return texts;
	}

	@Test
	public void viewSymbolsOfObjectArchiveAndExecutable() throws Exception {
		IProject project = project();
		SymbolViewer view = viewSymbols(project.getFile("util.o"));
		String rows = rows(view);
		assertTrue(rows.startsWith("util.o"), rows);
		// Symbol sizes are shown in decimal and addresses in hex, e.g. util_hook at 0x50 with size
		// 0x20 shows 00000050 and 32.
		assertTrue(rows.contains("\n  .text | (00000000-00000070) | 112 | Local Debug\n"
				+ "    util_add | 00000000 | 80 | Global Function\n    util_hook | 00000050 | 32 | Weak Function\n"), rows);
		Display display = Display.getCurrent();
		// util_add's colour is checked on the pixels drawn on screen, while the weak util_hook and
		// the data object counter are checked through the item's foreground.
		assertTrue(drawnIn(item(view, "util_add"), display.getSystemColor(SWT.COLOR_DARK_MAGENTA)));
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_RED), item(view, "util_hook").getForeground(0));
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_GREEN), item(view, "counter").getForeground(0));

		// An archive's table starts with the archive row, followed by one row per member object.
		view.buildSymbolTable((IArchive) () -> project.getFile("libdemo.a"));
		rows = rows(view);
		assertTrue(rows.startsWith("libdemo.a |") && rows.contains("\nutil.o |") && rows.contains("\nblink.o |"), rows);
		view.buildSymbolTable((IBinary) () -> project.getFile("demo.elf"));
		assertTrue(rows(view).startsWith("demo.elf |"), rows(view));
	}

	/** Whether the item's symbol is drawn on the screen with pixels of that colour. */
	private static boolean drawnIn(TreeItem item, Color color) {
		// Scrolls the item into view and dispatches all pending events, so it has been painted
		// before the screen is read.
		item.getParent().showItem(item);
		while (item.getDisplay().readAndDispatch()) {
			// paint
		}
		Rectangle cell = item.getTextBounds(0);
		Image image = new Image(item.getDisplay(), cell.width, cell.height);
		GC gc = new GC(item.getParent());
		// Copies only the text cell of the first column from the tree into the image.
		gc.copyArea(image, cell.x, cell.y);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		for (int x = 0; x < data.width; x++) {
			for (int y = 0; y < data.height; y++) {
				// Each pixel is looked up in the palette, and the first one of that colour ends
				// the scan.
				if (data.palette.getRGB(data.getPixel(x, y)).equals(color.getRGB())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void viewSymbolsOfProjectShowsBox() throws Exception {
		IProject project = project();
		// The box is titled with the command's description; a project is not something the view
		// can show, so it reports P/demo.
		String box = closeBox(PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand(Fixture.VIEW_SYMBOLS).getDescription(), () -> viewSymbols(project));
		assertTrue(box.contains("Cannot show symbol table for selected item (P/demo)"), box);
	}

	@Test
	public void browseOutsideTheWorkspace() throws Exception {
		// A temporary directory puts the copy outside the workspace.
		File outside = Files.createTempDirectory("symbols").resolve("outside.o").toFile();
		Files.copy(project().getFile("util.o").getLocation().toFile().toPath(), outside.toPath());
		SymbolViewer view = (SymbolViewer) page().showView(SymbolViewer.ID);
		// The file dialog blocks the UI thread, so another thread waits, types the path and
		// presses Return to close it.
		Thread keys = new Thread(() -> {
			try {
				Thread.sleep(3000);
				Fixture.run(outside.getParentFile(), "xdotool", "type", "--delay", "50", outside.getPath());
				Thread.sleep(1000);
				Fixture.run(outside.getParentFile(), "xdotool", "key", "Return");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		keys.start();
		click(view, "Browse");
		// click returns once the dialog is closed; the join only waits for the key thread itself
		// to end.
		keys.join();
		assertTrue(rows(view).startsWith("outside.o |"), rows(view));
	}

	@Test
	public void reloadAndDoubleClick() throws Exception {
		// New view opens another view and makes it the active part, which is the one the test then
		// uses.
		SymbolViewer first = (SymbolViewer) page().showView(SymbolViewer.ID);
		click(first, "New view");
		SymbolViewer view = (SymbolViewer) page().getActivePart();
		click(view, "Reload");
		// Reload on a view that has shown nothing leaves the tree empty.
		assertEquals("", rows(view));
		File dir = project().getLocation().toFile();
		Fixture.write(dir, "reload.c", "int first;\n");
		Fixture.run(dir, "arm-none-eabi-gcc", "-c", "reload.c");
		// The refresh lets getFile reach the new reload.o; the later recompiles are not refreshed,
		// and Reload still sees them.
		project().refreshLocal(IResource.DEPTH_ONE, null);
		view.buildSymbolTable(project().getFile("reload.o"));
		// The same object is rebuilt with a second symbol, and Reload has to read it again from
		// disk.
		Fixture.write(dir, "reload.c", "int first;\nint second;\n");
		Fixture.run(dir, "arm-none-eabi-gcc", "-c", "reload.c");
		click(view, "Reload");
		assertTrue(rows(view).contains("second"), rows(view));
		Fixture.write(dir, "reload.c", "int third;\n");
		Fixture.run(dir, "arm-none-eabi-gcc", "-c", "reload.c");
		// DefaultSelection, sent for a double click or Enter, reloads too: third appears and
		// second is gone.
		viewer(view).getTree().notifyListeners(SWT.DefaultSelection, new Event());
		assertTrue(rows(view).contains("third") && !rows(view).contains("second"), rows(view));
	}

	@Test
	public void debugSymbolsHiddenUntilChecked() throws Exception {
		SymbolViewer view = viewSymbols(project().getFile("util.o"));
		// (?s) lets .* cross lines; the two-space indent limits the check to section rows.
		assertFalse(rows(view).matches("(?s).*\\n  (\\.debug|\\.comment|\\.ARM\\.attributes).*"), rows(view));
		// The first click shows the debug, comment and ARM attribute sections, and the second
		// click hides them again.
		click(view, "Show/hide debug symbols");
		String rows = rows(view);
		assertTrue(rows.contains("\n  .debug_info |") && rows.contains("\n  .comment |")
				&& rows.contains("\n  .ARM.attributes |"), rows);
		click(view, "Show/hide debug symbols");
		assertFalse(rows(view).contains(".debug_info"), rows(view));
	}

	@Test
	public void demangling() throws Exception {
		SymbolViewer view = viewSymbols(project().getFile("blink.o"));
		click(view, "Enable/Disable C++ name demangling");
		// With demangling on, the readable name is shown followed by the mangled one in brackets;
		// turning it off shows the mangled name alone.
		assertTrue(rows(view).contains("\n    blink::tick (_ZN5blink4tickEi) |"), rows(view));
		click(view, "Enable/Disable C++ name demangling");
		assertTrue(rows(view).contains("\n    _ZN5blink4tickEi |"), rows(view));
	}

	@Test
	public void newViewOpensAnotherOne() throws Exception {
		SymbolViewer view = (SymbolViewer) page().showView(SymbolViewer.ID);
		List<String> before = secondaryIds();
		click(view, "New view");
		List<String> after = secondaryIds();
		assertEquals(before.size() + 1, after.size(), after.toString());
		// Each added view is a second instance of the same view id, told apart by a non-null
		// secondary id.
		assertTrue(after.stream().filter(id -> !before.contains(id)).allMatch(id -> id != null));
	}

	private static List<String> secondaryIds() {
		return Arrays.stream(page().getViewReferences()).filter(ref -> ref.getId().equals(SymbolViewer.ID))
				.map(IViewReference::getSecondaryId).toList();
	}

	@Test
	public void sortByClickedColumn() throws Exception {
		SymbolViewer view = viewSymbols(project().getFile("util.o"));
		Tree tree = viewer(view).getTree();
		clickHeader(tree.getColumn(0));
		// Ascending text order puts * before . (0x2A before 0x2E), so *ABS* and *UND* come first.
		assertEquals(List.of("*ABS*", "*UND*", ".bss", ".data", ".text"), texts(tree.getItem(0).getItems()));
		assertEquals(List.of("util_add", "util_hook"), texts(item(view, "util_add").getParentItem().getItems()));
		clickHeader(tree.getColumn(0));
		// A second click on the same header reverses the order.
		assertEquals(SWT.DOWN, tree.getSortDirection());
		assertEquals(List.of(".text", ".data", ".bss", "*UND*", "*ABS*"), texts(tree.getItem(0).getItems()));
		clickHeader(tree.getColumn(2));
		// Sorting by size puts util_hook (32) before util_add (80).
		assertEquals(List.of("util_hook", "util_add"), texts(item(view, "util_add").getParentItem().getItems()));
		IResource elf = project().getFile("demo.elf");
		view.buildSymbolTable((IBinary) () -> elf);
		// The sort applies to the freshly built executable table, ordering the entries beside
		// periph by address.
		clickHeader(tree.getColumn(1));
		assertEquals(List.of("util.c", "blink.cpp", "periph"), texts(item(view, "periph").getParentItem().getItems()));
	}

	private static void clickHeader(TreeColumn column) {
		// A Selection event on the column reaches the view's sort listener as a header click does.
		column.notifyListeners(SWT.Selection, new Event());
	}

	private static List<String> texts(TreeItem[] items) {
		return Arrays.stream(items).map(TreeItem::getText).toList();
	}

	@Test
	public void selectingSymbolOpensItsDefinition() throws Exception {
		SymbolViewer view = viewSymbols(project().getFile("util.o"));
		// util_add is defined in util.c, so selecting it opens that file and reports it on the
		// status line.
		select(view, "util_add");
		assertEquals("util.c", page().getActiveEditor().getTitle());
		assertTrue(Fixture.statusLine().contains("Opened util.c"), Fixture.statusLine());
		// ext_value is only declared extern in the sources, so no definition is found.
		select(view, "ext_value");
		assertTrue(Fixture.statusLine().contains("Symbol 'ext_value' not found in source"), Fixture.statusLine());
	}

	private static void select(SymbolViewer view, String symbol) throws Exception {
		Tree tree = viewer(view).getTree();
		Event event = new Event();
		// The selection is set and the event carries the same item, as SWT sends them for a click.
		event.item = item(view, symbol);
		tree.setSelection((TreeItem) event.item);
		tree.notifyListeners(SWT.Selection, event);
	}

	@Test
	public void failedObjdumpKeepsTheTable() throws Exception {
		SymbolViewer view = viewSymbols(project().getFile("util.o"));
		// objdump rejects the text file; the box names the command and its output, and the
		// previous table stays in the view.
		String box = closeBox("Symbol Browser", () -> viewSymbols(project().getFile("notes.txt")));
		assertTrue(box.matches("(?s).*\\nCommand '[^']*arm-none-eabi-objdump' failed with output: .*file format not recognized.*"), box);
		assertTrue(rows(view).startsWith("util.o |"), rows(view));
		File dir = project().getLocation().toFile();
		// A stripped copy has no symbols, so objdump's text holds no entries to parse.
		Fixture.run(dir, "arm-none-eabi-strip", "-o", "stripped.o", "util.o");
		project().refreshLocal(IResource.DEPTH_ONE, null);
		// This parse failure is shown in a box titled Error, unlike the objdump failure above.
		box = closeBox("Error", () -> view.buildSymbolTable(project().getFile("stripped.o")));
		assertTrue(box.contains("Cannot parse symbol table entry: no symbols"), box);
	}
}
