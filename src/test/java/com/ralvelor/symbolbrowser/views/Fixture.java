/*
 * Builds a workspace project named demo from small C and C++ sources compiled with the
 * arm-none-eabi toolchain, and drives the workbench the way a user would. It selects resources and
 * runs View Symbols on them, reads the symbol tree row by row, clicks toolbar actions, closes
 * message boxes and reads label texts. project() builds its files only while the project does not
 * yet exist, so every later test reuses them. The view's private viewer field is reached by
 * reflection, so renaming it breaks every helper built on viewer(). closeBox uses
 * Display.getCurrent and timers, so it has to run on the UI thread.
 */
package com.ralvelor.symbolbrowser.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * ARM objects built from C and C++ sources in a workspace project, and the workbench driven as a
 * user drives it.
 */
final class Fixture {
	/**
	 * The plug-in's command id; viewSymbols runs it and WorkbenchTest checks that it is defined,
	 * so it must match the command the plug-in declares.
	 */
	static final String VIEW_SYMBOLS = "com.ralvelor.symbolbrowser.commands.viewSymbols";

	static IProject project() throws Exception {
		// The build below runs only when the project is absent, so all calls in one workspace
		// share the files the first call made.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			File dir = project.getLocation().toFile();
			// The sources give the tables the sections the tests expect: ext_value is undefined
			// (*UND*), counter is initialised data, buffer is a static array, util_add is a global
			// function and util_hook is a weak one.
			write(dir, "util.c", "extern int ext_value(void);\nint counter = 3;\nstatic char buffer[64];\n\n"
					+ "int util_add(int a, int b)\n{\n\treturn a + b + counter + buffer[0];\n}\n\n"
					+ "__attribute__((weak)) int util_hook(void)\n{\n\treturn ext_value();\n}\n");
			// A namespaced C++ function, whose mangled name _ZN5blink4tickEi the demangling tests
			// look for.
			write(dir, "blink.cpp", "namespace blink {\nint tick(int n)\n{\n\treturn n + 1;\n}\n}\n");
			// Not an object, so objdump fails on it in failedObjdumpKeepsTheTable.
			write(dir, "notes.txt", "not an object\n");
			// -g adds the .debug sections that the debug filter hides; blink.cpp is built without
			// it.
			run(dir, "arm-none-eabi-gcc", "-c", "-g", "util.c");
			run(dir, "arm-none-eabi-g++", "-c", "blink.cpp");
			// The archive holds both objects, so its table lists util.o and blink.o as members.
			run(dir, "arm-none-eabi-ar", "rc", "libdemo.a", "util.o", "blink.o");
			// Linked without the standard library, with unresolved symbols such as ext_value
			// ignored and an absolute symbol periph defined on the command line, so an executable
			// can be built from two objects alone.
			run(dir, "arm-none-eabi-gcc", "-nostdlib", "-Wl,--unresolved-symbols=ignore-all",
					"-Wl,--defsym=periph=0x90000000", "-o", "demo.elf",
					"util.o", "blink.o");
			// Files written with java.io are not known to the workspace until it is refreshed.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		}
		return project;
	}

	static void write(File dir, String name, String text) throws Exception {
		Files.writeString(new File(dir, name).toPath(), text);
	}

	static String run(File dir, String... command) throws Exception {
		// Standard error is merged into standard output so that a tool's complaints appear in the
		// assertion message.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// All output is read before waiting, so the child never blocks on a full pipe while
		// waitFor waits on it.
		String output = new String(process.getInputStream().readAllBytes());
		// A non-zero exit fails the test, with the tool's output as the message; the output is
		// returned so objdump's text can be parsed.
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	static IWorkbenchPage page() {
		// Assumes at least one workbench window with an active page.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** Selects the resources in the Project Explorer and runs View Symbols on them. */
	static SymbolViewer viewSymbols(IResource... resources) throws Exception {
		// The Project Explorer has to implement ISetSelectionTarget, or the cast throws.
		ISetSelectionTarget explorer = (ISetSelectionTarget) page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(new StructuredSelection(resources));
		// With no event, the command's handler works on the selection just made in the explorer.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(VIEW_SYMBOLS, null);
		return SymbolViewer.getAnInstance();
	}

	static TreeViewer viewer(SymbolViewer view) throws Exception {
		// Reads the view's private field by name.
		Field field = SymbolViewer.class.getDeclaredField("viewer");
		field.setAccessible(true);
		return (TreeViewer) field.get(view);
	}

	/** The rows of the fully expanded tree, a line each: its cells joined by " | ", indented by level. */
	static String rows(SymbolViewer view) throws Exception {
		// Expanding first makes JFace create the items of every level, which it otherwise creates
		// only when a node is opened.
		viewer(view).expandAll();
		StringBuilder sb = new StringBuilder();
		for (TreeItem item : viewer(view).getTree().getItems()) {
			rows(item, "", sb);
		}
		return sb.toString();
	}

	private static void rows(TreeItem item, String indent, StringBuilder sb) {
		sb.append(indent);
		// Cells are joined in column order, and each level adds two spaces of indent, e.g. "
		// util_add | 00000000 | 80 | Global Function" for a symbol under a section under a file.
		for (int column = 0; column < item.getParent().getColumnCount(); column++) {
			sb.append(column == 0 ? "" : " | ").append(item.getText(column));
		}
		sb.append('\n');
		for (TreeItem child : item.getItems()) {
			rows(child, indent + "  ", sb);
		}
	}

	/**
	 * Only the third level (file, then section, then symbol) is searched, so file and section
	 * names never match, and the first match in tree order wins.
	 */
	static TreeItem item(SymbolViewer view, String text) throws Exception {
		viewer(view).expandAll();
		for (TreeItem file : viewer(view).getTree().getItems()) {
			for (TreeItem section : file.getItems()) {
				for (TreeItem symbol : section.getItems()) {
					if (symbol.getText().equals(text)) {
						return symbol;
					}
				}
			}
		}
		// fail always throws; its generic return type only lets the method compile.
		return fail(text);
	}

	/** Runs the view's action with that text as a click on its toolbar button runs it. */
	static void click(SymbolViewer view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			// Separators and other items that are not actions give null and are skipped.
			IAction action = item instanceof ActionContributionItem ? ((ActionContributionItem) item).getAction() : null;
			if (action != null && text.equals(action.getText())) {
				// A real click on a check-box button toggles its state before the action runs, so
				// the state is flipped here too.
				if (action.getStyle() == IAction.AS_CHECK_BOX) {
					action.setChecked(!action.isChecked());
				}
				// The first action with that text runs; if none has it, the test fails below.
				action.runWithEvent(new Event());
				return;
			}
		}
		fail(text);
	}

	/**
	 * Like Runnable, but may throw checked exceptions, so lambdas can call the Fixture helpers.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** Runs the job, closes the box with that title that it opens and returns the box's texts. */
	static String closeBox(String title, Job job) throws Exception {
		Display display = Display.getCurrent();
		StringBuilder texts = new StringBuilder();
		// Polls every 100 ms on the UI thread. A modal box runs its own event loop inside job.run,
		// so the timer still fires while the job is blocked on the box.
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						texts.append(texts(shell));
						shell.close();
						return;
					}
				}
				// Keeps rescheduling until a visible shell with that title appears; after closing
				// it, it stops.
				display.timerExec(100, this);
			}
		};
		// The timer is armed before the job runs, because the job does not return until its box is
		// closed.
		display.timerExec(100, closer);
		job.run();
		// Cancels a closer still pending when no box was opened; the result is then empty.
		display.timerExec(-1, closer);
		return texts.toString();
	}

	/** The texts of the labels in the control, the status line's among them. */
	static String texts(Control control) {
		// Status line text is held in a CLabel, so both label kinds are read; other controls add
		// no text of their own.
		String text = control instanceof Label ? ((Label) control).getText()
				: control instanceof CLabel ? ((CLabel) control).getText() : null;
		StringBuilder sb = new StringBuilder(text == null ? "" : text + "\n");
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				sb.append(texts(child));
			}
		}
		return sb.toString();
	}

	static String statusLine() {
		// All label texts of the first window are collected, not only the status line's, so
		// callers test with contains.
		return texts(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
	}
}
