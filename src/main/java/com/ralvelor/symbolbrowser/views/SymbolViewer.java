/*
 * Runs arm-none-eabi-objdump -t on a chosen object, library or executable, parses its text output
 * into SymbolTableEntry data and shows it in a tree with sortable, filterable columns. Files come
 * from the Browse dialog or from the public buildSymbolTable overloads for CDT binaries, archives
 * and workspace files, and all of these reach the private File-based overload. That overload calls
 * exec, which runs the tool on a helper thread through ProcessRunner with a five-second limit.
 * exec leaves the output and any error text in the outputBuffer and lastMessage fields, which the
 * overload then reads. A successful load records lastFile and its project, so Reload, the demangle
 * toggle and the source lookup can reuse them.
 */
package com.ralvelor.symbolbrowser.views;

import com.crt.utils.general.CRTSourceFileLookup;
import com.crt.utils.general.Reporter;
import com.crt.utils.general.Utils;
import com.crt.utils.gui.GenericColumnSorter;
import com.ralvelor.symbolbrowser.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View that lists the symbol table of an object file, library or executable,
 * as reported by objdump.
 */

public class SymbolViewer extends ViewPart implements ISelectionListener {
	/**
	 * Bare executable name. exec appends Utils.getExeExtension() to it, looks it up with
	 * Utils.findInDirs and replaces it with the absolute path it finds.
	 */
	private final static String ARM_NONE_EABI_OBJDUMP = "arm-none-eabi-objdump";

	public static final String COM_NXP_SYMBOLBROWSER_VIEWER = "com.ralvelor.symbolbrowser.viewer"; //$NON-NLS-1$

	/**
	 * createPartControl creates one tree column per entry, in this order. The type picks both the
	 * label provider and the comparison used for sorting, and only entries with the sortable flag
	 * set get a column sorter.
	 */
	SymbolTableColumnInfo columnInfo[] = {
			new SymbolTableColumnInfo("Symbol", 20, SymbolTableColumnInfo.SymbolTableColumnType.SYMBOL, true),
			new SymbolTableColumnInfo("Address (Range)", 10, SymbolTableColumnInfo.SymbolTableColumnType.ADDRESS, true),
			new SymbolTableColumnInfo("Size", 7, SymbolTableColumnInfo.SymbolTableColumnType.SIZE, true),
			new SymbolTableColumnInfo("Flags", 10, SymbolTableColumnInfo.SymbolTableColumnType.FLAGS),
	};

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.ralvelor.symbolbrowser.views.SymbolBrowser"; //$NON-NLS-1$

	private TreeViewer viewer;
	private Action browseAction;
	private Action newViewAction;
	/**
	 * Shared by all views. Each New view click uses the next value as the secondary id, so each
	 * opened copy gets a distinct id.
	 */
	private static int newViewCount = 0;
	private Action reloadAction;
	private Action toggleDebugFiltersAction;
	private Action toggleDemangleAction;
	/**
	 * Regexes applied to section entries' names. They are installed by default, so .debug*,
	 * .ARM.attributes* and .comment* sections stay hidden until the toggle removes the filters.
	 */
	private final ViewerFilter[] filters = { new SymbolViewerFilter("\\.debug.*"), new SymbolViewerFilter("\\.ARM.attributes.*"), new SymbolViewerFilter("\\.comment.*") };
	/**
	 * Each constructed view adds itself here and removes itself in dispose, so static callers such
	 * as getAnInstance find only views that have not been disposed.
	 */
	private static ArrayList<SymbolViewer> instances = new ArrayList<SymbolViewer>();

	/**
	 * Display this view in the workspace.
	 *
	 * @return success of method
	 */

	public static boolean displaySymbolsView() {
		// A missing active window or page still returns true; only a PartInitException from
		// showView gives false.
		try {
			IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (activeWindow != null) {
				IWorkbenchPage page = activeWindow.getActivePage();
				if (page != null) {
					page.showView(SymbolViewer.ID, null, IWorkbenchPage.VIEW_VISIBLE);
				}
			}
			return true;
		} catch (PartInitException e) {
			return false;
		}
	}

	/**
	 * Get an existing symbols viewer instance
	 *
	 * @return a symbols viewer instance, or null
	 */
	public static SymbolViewer getAnInstance() {
		// Returns the first registered view, or null when the list is empty; the loop body returns
		// on its first pass.
		for (Iterator<SymbolViewer> i = instances.iterator(); i.hasNext();) {
			SymbolViewer viewer = i.next();
			return viewer;
		}
		return null;
	}

	/**
	 * Constructor
	 */
	public SymbolViewer() {
		instances.add(this);
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		// The view site is only the initial input; a successful buildSymbolTable replaces it with
		// the parsed symbol table root.
		viewer.setInput(getViewSite());

		TreeColumnLayout layout = new TreeColumnLayout();
		parent.setLayout(layout);

		Tree tree = viewer.getTree();
		for (SymbolTableColumnInfo column : columnInfo) {
			TreeViewerColumn treeViewerColumn = new TreeViewerColumn(viewer, SWT.LEFT);
			TreeColumn widthColumn = treeViewerColumn.getColumn();
			widthColumn.setText(column.header);
			widthColumn.setResizable(true);
			widthColumn.setMoveable(true);
			// The weight is passed both as the relative weight and as the minimum width in pixels.
			// For example, the Symbol column gets weight 20 and is at least 20 pixels wide.
			layout.setColumnData(widthColumn, new ColumnWeightData(column.weight, column.weight, true));
			treeViewerColumn.setLabelProvider(new SymbolTableColumnLabelProvider(column.type));

			if (column.sortable) {
				// The sorter is given the column type's index, and doCompare maps it back to a
				// type to choose the field. ADDRESS and SIZE compare numerically, not by their
				// displayed text.
				new GenericColumnSorter(viewer, treeViewerColumn, column.type.getIndex()) {
					@Override
					protected int doCompare(Viewer viewer, Object e1, Object e2, int index) {
						SymbolTableEntry s1 = ((SymbolTableEntry) e1);
						SymbolTableEntry s2 = ((SymbolTableEntry) e2);
						switch (SymbolTableColumnInfo.SymbolTableColumnType.get(index)) {
						case ADDRESS:
							return Long.compare(s1.getAddress(), s2.getAddress());
						case FLAGS:
							return s1.getFlags().compareTo(s2.getFlags());
						case SECTION:
							return s1.getSection().compareTo(s2.getSection());
						case SIZE:
							return Long.compare(s1.getAlignOrSize(), s2.getAlignOrSize());
						case SYMBOL:
							// Rows without a symbol name compare as equal to any other row, which
							// avoids a NullPointerException in compareTo.
							if (s1.getSymbol() == null || s2.getSymbol() == null)
								return 0;
							return s1.getSymbol().compareTo(s2.getSymbol());
						}
						// Any type not handled above is treated as equal.
						return 0;
					}
				};
			}
		}
		ColumnViewerToolTipSupport.enableFor(viewer);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		// Level 2 expands the top-level items when input is set, so their children are visible
		// right after a load.
		viewer.setAutoExpandLevel(2);
		tree.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.item instanceof TreeItem) {
					TreeItem item = (TreeItem) e.item;
					// Only rows backed by a SymbolTableEntry start a source lookup; a single click
					// is enough to open the definition.
					if (item.getData() instanceof SymbolTableEntry) {
						SymbolTableEntry entry = (SymbolTableEntry) item.getData();
						displaySymbolDefinition(entry);
					}
				}
				e.doit = false;
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				e.doit = false;
			}
		});
				
		// Create the help context id for the viewer's control
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), COM_NXP_SYMBOLBROWSER_VIEWER);
		// The actions must exist before the menus and toolbar that add them are filled.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
		// Listens for workbench selections; dispose removes the same listener.
		getSite().getPage().addSelectionListener(this);
		// Debug sections start hidden, which matches the toggle's initial unchecked state.
		setDebugFilters(true);
	}

	/**
	 * An empty filter array shows every entry.
	 */
	private void setDebugFilters(boolean enable) {
		if (enable) {
			viewer.setFilters(filters);
		} else {
			viewer.setFilters(new ViewerFilter[] {});
		}
	}

	@Override
	public void dispose() {
		// Reverses the listener registration from createPartControl and the registry entry added
		// by the constructor.
		getSite().getPage().removeSelectionListener(this);
		instances.remove(this);
		super.dispose();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each showing and refilled by fillContextMenu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				SymbolViewer.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registration lets other plug-ins add items at the additions separator placed by
		// fillContextMenu.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Uses the same item order as the context menu and the toolbar, so change all three together.
	 */
	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(browseAction);
		manager.add(reloadAction);
		manager.add(new Separator());
		manager.add(toggleDebugFiltersAction);
		manager.add(toggleDemangleAction);
		manager.add(new Separator());
		manager.add(newViewAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(browseAction);
		manager.add(reloadAction);
		manager.add(new Separator());
		manager.add(toggleDebugFiltersAction);
		manager.add(toggleDemangleAction);
		manager.add(new Separator());
		manager.add(newViewAction);
		// Other plug-ins can contribute there actions here
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(browseAction);
		manager.add(reloadAction);
		manager.add(new Separator());
		manager.add(toggleDebugFiltersAction);
		manager.add(toggleDemangleAction);
		manager.add(new Separator());
		manager.add(newViewAction);
	}

	private void makeActions() {
		browseAction = new Action() {
			@Override
			public void run() {
				FileDialog dlg = new FileDialog(getViewSite().getShell());
				// Each filter string separates patterns with semicolons. The first covers objects,
				// executables and libraries, the second any file, and each is paired by position
				// with the names below.
				dlg.setFilterExtensions(new String[] { "*.axf;" + "*.elf;" + "*.o;" + "*.obj;" + "*.a;" + "*.lib", "*.*" });
				dlg.setFilterNames(new String[] { "Objects, libraries or executables", "Any file", });
				// The dialog opens at the workspace root's file-system location.
				dlg.setFilterPath(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
				String file = dlg.open();
				// null means the dialog was cancelled.
				if (file != null) {
					buildSymbolTable(new File(file), true, isDemangleSet());
				}
			};
		};
		browseAction.setText("Browse"); //$NON-NLS-1$
		browseAction.setToolTipText("Browse for a file with a symbol table"); //$NON-NLS-1$
		browseAction.setImageDescriptor(
				PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
		newViewAction = new Action() {
			@Override
			public void run() {
				try {
					String id = getSite().getId();
					// A new secondary id makes the workbench open a separate instance instead of
					// reactivating this one. For example, the first click passes "0" and the next
					// passes "1".
					getSite().getPage().showView(id, Integer.toString(newViewCount++), IWorkbenchPage.VIEW_ACTIVATE);
				} catch (PartInitException e) {
					Reporter.log(e);
				}
			}
		};
		newViewAction.setText("New view");
		newViewAction.setToolTipText("Create another instance of this view");
		newViewAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("new_view"));

		reloadAction = new Action() {
			@Override
			public void run() {
				// Re-runs objdump on the last file that loaded successfully. Before any load,
				// lastFile is null and the call returns at once.
				buildSymbolTable(lastFile, true, isDemangleSet());
			};
		};
		reloadAction.setText("Reload"); //$NON-NLS-1$
		reloadAction.setToolTipText("Reload current symbol table"); //$NON-NLS-1$
		reloadAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("reload"));

		toggleDebugFiltersAction = new Action("Show/hide debug symbols", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Checked means debug sections are shown, so the filters are installed only while
				// the box is unchecked.
				setDebugFilters(!isChecked());
			};
		};
		toggleDebugFiltersAction.setToolTipText("Show/hide debug symbols"); //$NON-NLS-1$
		toggleDebugFiltersAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("filter_ps"));
		toggleDebugFiltersAction.setChecked(false);
		toggleDemangleAction = new Action("Enable/Disable C++ name demangling", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Reloads the last file so the new demangle setting takes effect; parsing reads
				// the setting through isDemangleSet.
				buildSymbolTable(lastFile, true,toggleDemangleAction.isChecked());
			}
		};
		toggleDemangleAction.setToolTipText("Enable/Disable C++ name demangling");
		toggleDemangleAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("cplusplus"));
		toggleDemangleAction.setChecked(false);
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking anywhere in the tree reloads the current file.
				reloadAction.run();
			}
		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Get all binaries from a project
	 */
	protected IBinary[] getProjectBinaries(ICProject cproject) {
		// Returns null for a null or nonexistent project, and also when the CDT model lookup
		// throws.
		if (cproject != null && cproject.exists()) {
			IBinary[] result = null;
			try {
				result = cproject.getBinaryContainer().getBinaries();
			} catch (CModelException e) {
			}
			return result;
		}
		return null;
	}

	/**
	 * Get all archives from a project
	 */
	protected IArchive[] getProjectArchives(ICProject cproject) {
		// Same null rules as getProjectBinaries, applied to archives.
		if (cproject != null && cproject.exists()) {
			IArchive[] result = null;
			try {
				result = cproject.getArchiveContainer().getArchives();
			} catch (CModelException e) {
			}
			return result;
		}
		return null;
	}

	/**
	 * Required by ISelectionListener; workbench selections arrive here but are ignored.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection sel) {
	}

	/**
	 * Reads the process's merged output on its own thread, so the child does not stall on a full
	 * pipe while the caller waits with a timeout.
	 */
	protected static class ProcessRunner implements Runnable {
		private final Process process;
		/**
		 * Guarded by this object's monitor; run sets it and waitForOrKill reads it.
		 */
		private boolean finished;
		private final StringBuilder outputBuffer = new StringBuilder();
		private String lastMessage = null;

		public ProcessRunner(Process process) {
			this.process = process;
		}

		@Override
		public void run() {
			InputStream in = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			try {
				String line;
				// Each line is stored with a trailing newline, so three output lines give three
				// '\n' characters.
				while ((line = reader.readLine()) != null) {
					outputBuffer.append(line);
					outputBuffer.append('\n');
				}
			} catch (final IOException e) {
				lastMessage = e.getMessage();
			}
			// Waits for the exit after the stream ends, so the process has terminated before the
			// waiter is released.
			try {
				process.waitFor();
			} catch (InterruptedException e) {
			}

			// notifyAll and the flag update share one synchronized block, so a woken waiter sees
			// finished as true once it gets the monitor back.
			synchronized (this) {
				notifyAll();
				finished = true;
			}
		}

		/**
		 * Returns when run finishes or after millis, whichever comes first. On timeout it destroys
		 * and reaps the process and sets lastMessage; for example, 5000 gives "Failed to exit
		 * within timeout period (5000ms)".
		 */
		public synchronized void waitForOrKill(long millis) throws InterruptedException {
			if (!finished) {
				try {
					// wait releases the monitor, which lets run take it to set finished and
					// notify.
					wait(millis);
				} catch (InterruptedException e) {
				}
				if (!finished) {
					process.destroy();
					process.waitFor();
					lastMessage = String.format("Failed to exit within timeout period (%dms)", millis);
				}
			}
		}

		public String getLastMessage() {
			return this.lastMessage;
		}

		public StringBuilder getOutputBuffer() {
			return outputBuffer;
		}
	}

	/**
	 * Copies the runner's output buffer and message into this view's fields for buildSymbolTable
	 * to read. The exit code comes from exitValue after the runner has waited for the process or
	 * killed it.
	 */
	public int waitForOrKill(Process process, long numberOfMillis) throws InterruptedException {
		ProcessRunner runnable = new ProcessRunner(process);
		Thread thread = new Thread(runnable);
		thread.start();
		runnable.waitForOrKill(numberOfMillis);
		outputBuffer = runnable.getOutputBuffer();
		lastMessage = runnable.getLastMessage();
		return process.exitValue();
	}

	/**
	 * Execute a command, reading its output in a separate thread
	 */
	protected int exec(String title, String[] command) {
		// command[0] is replaced in place with the resolved absolute path, so the caller's array
		// and its later messages show the full path. If the file is not found, the method returns
		// -1 with a "Cannot find" message.
		File cmd = Utils.findInDirs(command[0] + Utils.getExeExtension(), true);
		if (cmd != null && cmd.exists()) {
			command[0] = cmd.getAbsolutePath();
		} else {
			lastMessage = String.format("Cannot find %s", command[0]);
			return -1;
		}
		ProcessBuilder pb = new ProcessBuilder(command);

		// stderr is merged into stdout, so objdump's errors end up in the buffer that failure
		// messages quote.
		pb.redirectErrorStream(true);
		Process process;
		try {
			process = pb.start();
			// The limit is 5 seconds, which is 5000 ms.
			return waitForOrKill(process, TimeUnit.SECONDS.toMillis(5));
		} catch (Exception e) {
			Activator.getDefault().log(e);
			lastMessage = e.getMessage();
			return -1;
		}
	}

	/**
	 * exec and waitForOrKill write lastMessage and outputBuffer, and buildSymbolTable reads them
	 * right after exec returns.
	 */
	private String lastMessage = null;
	/**
	 * lastFile, lastProject and lastFileModStamp are set only after a table parses successfully.
	 */
	private File lastFile = null;
	private IProject lastProject = null;
	private long lastFileModStamp = 0;
	/**
	 * Root entry passed to the viewer as its input.
	 */
	private SymbolTableEntry symbolTable;
	private StringBuilder outputBuffer;

	/**
	 * Build the symbol table from the selected binary object NB If the binary
	 * is contained in an archive, then use the other buildsymboltable function
	 *
	 * @param binary
	 */
	public void buildSymbolTable(IBinary binary) {
		// Builds the table, then brings this view to the front; a failure to show the view is
		// ignored.
		buildSymbolTable(binary, true);
		try {
			getSite().getPage().showView(getSite().getId());
		} catch (PartInitException e) {
		}
	}

	/**
	 * Build the symbol table from the selected library (archive)
	 *
	 * @param archive
	 */
	public void buildSymbolTable(IArchive archive) {
		buildSymbolTable(archive, true);
		try {
			getSite().getPage().showView(getSite().getId());
		} catch (PartInitException e) {
		}
	}

	/**
	 * Build the symbol table from a workspace file
	 *
	 * @param file
	 */
	public void buildSymbolTable(IFile file) {
		buildSymbolTable(file, true);
		try {
			getSite().getPage().showView(getSite().getId());
		} catch (PartInitException e) {
		}
	}

	private void buildSymbolTable(IBinary binary, boolean force) {
		// The element's resource must be an IFile; any other type throws ClassCastException.
		buildSymbolTable((IFile) binary.getResource(), force);
	}

	private void buildSymbolTable(IArchive library, boolean force) {
		buildSymbolTable((IFile) library.getResource(), force);
	}

	private void buildSymbolTable(IFile targetFile, boolean force) {
		// Forms the absolute file-system path by appending the file's project-relative path to the
		// project location.
		IPath base = targetFile.getProject().getLocation();
		buildSymbolTable(base.append(targetFile.getProjectRelativePath()).toFile(), force, isDemangleSet());
	}

	private boolean isDemangleSet() {
		// Before makeActions creates the toggle, demangling is off.
		if (toggleDemangleAction == null) {
			return false;
		}
		return toggleDemangleAction.isChecked();
	}

	private void buildSymbolTable(File targetFile, boolean force, boolean demangle) {
		if (targetFile == null) {
			return;
		}
		// An unchanged file is only reported on the status line; objdump still runs afterwards.
		if (!force && lastFile != null && lastFile.equals(targetFile) && lastFileModStamp == targetFile.lastModified()) {
			Reporter.statusMessage(String.format("%s has not changed", lastFile.toPath()), false);
		}
		// objdump -t prints the symbol table, for example "arm-none-eabi-objdump -t" followed by
		// the file's absolute path.
		String cmd[] = new String[] { ARM_NONE_EABI_OBJDUMP, "-t", targetFile.getAbsolutePath() };
		int result = exec(getClass().getSimpleName(), cmd);
		if (result == 0) {
			try {
				// The demangle setting is read here from the toggle through isDemangleSet.
				symbolTable = SymbolTableEntry.createSymbolTable(outputBuffer.toString(), isDemangleSet());
				viewer.setInput(symbolTable);
				// Updated only after parsing succeeds, so a failed load leaves Reload pointing at
				// the previous file.
				lastFile = targetFile;
				// null when the file is not a member of any workspace project, which turns off the
				// source lookup.
				lastProject = getProject(lastFile);
				lastFileModStamp = lastFile.lastModified();
			} catch (Exception e) {
				Reporter.log(e);
				Activator.getDefault().reportError(e.getMessage());
			}
		} else {
			String msg;
			// Message priority: error text from exec or the runner first, then any captured
			// output, then just the exit code, as in "Command '...' failed with exit code 1".
			if (lastMessage == null || lastMessage.trim().length() == 0) {
				if (outputBuffer == null || outputBuffer.length() == 0) {
					msg = String.format("Command '%s' failed with exit code %d", cmd[0], result);
				} else {
					msg = String.format("Command '%s' failed with output: %s", cmd[0], outputBuffer.toString());
				}
			} else {
				msg = String.format("Command '%s' failed with error: %s", cmd[0], lastMessage);
			}
			Reporter.statusMessage(msg, false);
			// The failure is shown both on the status line and in a dialog.
			Reporter.showMessageBox(getTitle(), msg, SWT.ICON_INFORMATION);
		}
	}

	/**
	 * Display the file that defines the symbol
	 *
	 * @param entry
	 */
	public void displaySymbolDefinition(SymbolTableEntry entry) {
		// The demangled name is used when present; otherwise the raw symbol is looked up.
		String symbol = entry.getDemangledSymbol();
		if (symbol == null) {
			symbol = entry.getSymbol();
		}
		String fileName = null;
		IProject project = lastProject;
		// Without a project from the last load, no lookup runs and the symbol is reported as not
		// found.
		if (project != null) {
			CRTSourceFileLookup openFile = new CRTSourceFileLookup(getViewSite().getShell());
			fileName = openFile.openInEditor(project, symbol);
		}

		if (fileName == null) {
			Reporter.statusMessage(String.format("Symbol '%s' not found in source", symbol), true);
		} else {
			Reporter.statusMessage(String.format("Opened %s", fileName), false);
		}

	}

	private IProject getProject(File lastFile) {
		IPath path = new Path(lastFile.getAbsolutePath());
		IResource resource = null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

		// A path under the workspace root is made root-relative so findMember can resolve it. For
		// example, with root /ws, /ws/proj/Debug/app.axf becomes proj/Debug/app.axf; paths outside
		// the root are passed on unchanged.
		IPath rootPath = root.getLocation();
		if (rootPath.isPrefixOf(path)) {
			path = path.removeFirstSegments(rootPath.segmentCount());
		}

		resource = root.findMember(path);

		// null when no workspace resource matches the path.
		return resource == null ? null : resource.getProject();
	}
}
