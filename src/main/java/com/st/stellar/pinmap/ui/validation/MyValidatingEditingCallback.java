/*
 * Checks, when a pin configuration editor is first created, whether the opened model records a
 * version, and schedules a migration command if not. The root model object is reached by going
 * from the editor to its Xtext document, then to the resource through a read-only unit of work,
 * then to the resource's first content object. Two model shapes are handled: one holding pin
 * settings with an included board, and one holding a board with includes. The migration runs later
 * as a UI job that executes a workbench command by id.
 */
package com.st.stellar.pinmap.ui.validation;

import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSettings;

import java.util.HashMap;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.validation.ValidatingEditorCallback;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.xbase.lib.Exceptions;

public class MyValidatingEditingCallback extends ValidatingEditorCallback {

	public void afterSave(XtextEditor editor) {
	}
	
	/**
	 * The check is skipped when the document is not an Xtext document or the root is not a
	 * PinConfiguration; pin settings take precedence over a board when both are set.
	 */
	public void afterCreatePartControl(XtextEditor editor) {
		// Check the version
		{
			IXtextDocument xtextDocument = getXtextDocument(editor);
			if (xtextDocument != null) {
				XtextResource xtextResource = getXtextResource(xtextDocument);
				EObject root = getRootEObject(xtextResource);
				if (PinConfiguration.class.isInstance(root)) {
					PinConfiguration pincfg = PinConfiguration.class.cast(root);
					// New format
					if (pincfg.getPinSetting()!=null) {
						// Version
						PinSettings ps = pincfg.getPinSetting();
						// Missing included board and an unset version flag both count as needing
						// migration.
						if (ps.getIncludedBoard()!=null && ps.getIncludedBoard().isIsSetVersion()==true) {
							// Ok
						} else {
							launchMigration();
						}
					}
					// Old format
					else if (pincfg.getBoard()!=null) {
						Board board = pincfg.getBoard();
						if (board.getIncludes()!=null && board.getIncludes().isIsSetVersion()==true) {
							// Ok
						} else {
							launchMigration();
						}
					}
				}
			}
		}
	}
	
	
	public void launchMigration() {
		// Runs as a UIJob because command execution through the workbench service must happen on
		// the UI thread.
		UIJob uiJob = new UIJob("migrate") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				String commandId = 
						"com.st.stellar.pinmap.pincfg.ui.handler.MigrateConfiguration";
				ICommandService commandService = 
						PlatformUI.getWorkbench().getService(ICommandService.class);
				Command command=null;
				try {
					command = commandService.getCommand(commandId);
				    HashMap<String, String> parameters=new HashMap<>();
					ExecutionEvent event= new ExecutionEvent(command, parameters, null, null);
					// executeWithChecks raises the command's definition, enablement and handler
					// exceptions when it cannot run.
					command.executeWithChecks(event);
				} catch (Throwable e1) {
					// Those four command-execution exceptions are swallowed so an unavailable
					// migration leaves the editor open; any other throwable is rethrown unchecked.
					if (!(e1 instanceof ExecutionException) &&
							!(e1 instanceof NotDefinedException) &&
							!(e1 instanceof NotEnabledException) &&
							!(e1 instanceof NotHandledException)) {
						throw Exceptions.sneakyThrow(e1);
					}
				} 
				return Status.OK_STATUS;
			}
		};

		// Delayed 500 ms so the job runs after editor creation has finished rather than inside it.
		uiJob.schedule(500);
	 
	}
	
	public EObject getRootEObject(XtextResource xtextResource) {
		// Returns null for a null or empty resource, which makes the isInstance check in
		// afterCreatePartControl fail and skip migration.
		if (xtextResource!=null && !xtextResource.getContents().isEmpty()) {
			return xtextResource.getContents().get(0);
		}
		return null;
	}

	public IXtextDocument getXtextDocument(XtextEditor xtextEditor) {
		// Returns null when the provider's document is not an Xtext document.
		IDocument document = xtextEditor.getDocumentProvider().getDocument(xtextEditor.getEditorInput());
		if (document instanceof IXtextDocument) {
			return (IXtextDocument) document;
		}
		return null;
	}
	
	public XtextResource getXtextResource(IXtextDocument xtextDocument) {
		// readOnly runs the unit of work on the document's resource and returns its result, here
		// the resource itself.
		return xtextDocument.readOnly(new IUnitOfWork<XtextResource, XtextResource>() {
			@Override
			public XtextResource exec(XtextResource state) {
				return state;
			}
		});
	}

}
