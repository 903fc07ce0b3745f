/* Stand-in for the vendor file opener (not the real product): opens a file in the IDE's editor at a line. */
package com.ti.util.ui;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

public class OpenFileUtility {
	public void openFile(String file, int line, IWorkbenchPage page) {
		try {
			IEditorPart editor = IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(new File(file).toURI()));
			if (editor instanceof ITextEditor && line > 0) {
				ITextEditor text = (ITextEditor) editor;
				IDocument doc = text.getDocumentProvider().getDocument(text.getEditorInput());
				text.selectAndReveal(doc.getLineOffset(line - 1), doc.getLineLength(line - 1));
			}
		} catch (PartInitException | BadLocationException e) {
			System.err.println("Cannot open " + file + " at line " + line + ": " + e);
		}
	}
}
