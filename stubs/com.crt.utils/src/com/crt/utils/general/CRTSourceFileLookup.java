/*
 * Stand-in for the maker's utility library (no registry serves it): only what the Symbol Browser calls.
 * It takes the place of the IDE's source index by reading the project's sources.
 */
package com.crt.utils.general;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Finds the C, C++ or assembler source line that defines a symbol and opens it in a text editor.
 */
public class CRTSourceFileLookup {
	private static final Pattern SOURCE_FILE = Pattern.compile("(?i).*\\.(c|cc|cpp|cxx|h|hh|hpp|hxx|s|asm)");
	private static final String TEXT_EDITOR = "org.eclipse.ui.DefaultTextEditor";

	private final Shell shell;

	public CRTSourceFileLookup(Shell shell) {
		this.shell = shell;
	}

	/**
	 * @param project the project whose sources are searched
	 * @param symbol  a C name, a C++ name such as blink::tick (its last part is looked for) or an
	 *                assembler label
	 * @return the name of the file that was opened, or null when no source defines the symbol (or
	 *         there is no symbol)
	 */
	public String openInEditor(IProject project, String symbol) {
		if (symbol == null) {
			return null;
		}
		String name = symbol.substring(symbol.lastIndexOf(':') + 1);
		// A line that does not start with white space, a comment, a directive or extern, and holds
		// the name followed by the parameters of a function body, an initialiser, an array size,
		// the end of a declaration or a label's colon.
		Pattern definition = Pattern.compile("^(?![\\s#/*]|extern\\b)(.*\\W)?" + Pattern.quote(name)
				+ "\\s*(\\((?!.*;\\s*$)|[=\\[;]|:(?!:))");
		try {
			for (IFile file : sources(project)) {
				List<String> lines = Files.readAllLines(file.getLocation().toFile().toPath(),
						Charset.forName(file.getCharset()));
				for (int line = 0; line < lines.size(); line++) {
					if (definition.matcher(lines.get(line)).find()) {
						open(file, line);
						return file.getName();
					}
				}
			}
		} catch (CoreException | IOException e) {
			Reporter.log(e);
		}
		return null;
	}

	private static List<IFile> sources(IProject project) throws CoreException {
		List<IFile> files = new ArrayList<IFile>();
		project.accept(resource -> {
			if (resource instanceof IFile && SOURCE_FILE.matcher(resource.getName()).matches()) {
				files.add((IFile) resource);
			}
			return true;
		});
		return files;
	}

	private void open(IFile file, int line) throws CoreException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			if (w.getShell() == shell) {
				window = w;
			}
		}
		IEditorPart editor = IDE.openEditor(window.getActivePage(), file, TEXT_EDITOR);
		if (editor instanceof ITextEditor) {
			ITextEditor textEditor = (ITextEditor) editor;
			IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
			try {
				IRegion region = document.getLineInformation(line);
				textEditor.selectAndReveal(region.getOffset(), region.getLength());
			} catch (BadLocationException e) {
				Reporter.log(e);
			}
		}
	}
}
