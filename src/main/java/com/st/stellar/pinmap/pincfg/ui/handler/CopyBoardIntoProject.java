/*
 * Copies a board definition that ships inside a plug-in into the user's workspace project and
 * re-points the pin settings at the copy. execute finds the PinConfiguration around the caret of
 * the active Xtext editor and runs the copy inside a document modification. It then runs the Xtext
 * format command in a second modification. canExecute enables the command only while the board
 * still comes from a platform:/plugin URI. The static copy methods open the source stream, ask for
 * a destination with a save dialog, and hand the stream and chosen path to a SafeRunnable that
 * writes the file, refreshes the project and installs a new IncludeBoard.
 */
package com.st.stellar.pinmap.pincfg.ui.handler;

import com.google.inject.Inject;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.IncludeBoard;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.PinmapModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.PlainMessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.resource.EObjectAtOffsetHelper;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.utils.EditorUtils;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;

public class CopyBoardIntoProject {
	
	/**
	 * Writes the board to the chosen file and makes the settings include it. SafeRunner.run passes
	 * any exception from run to handleException instead of to the caller.
	 */
	public static class CopyBoardFileRunnable extends SafeRunnable {
		private IPath base;
		private IProject project;
		private InputStream inputStream;
		private PinSettings ps;
		
		/**
		 * Holds the absolute path from the dialog until a successful copy replaces it with the
		 * project-relative URI string that getOutputFile returns.
		 */
		private String outFile = null;
		
		public CopyBoardFileRunnable(PinSettings ps, IProject project, InputStream inputStream, final String outFile) {
			this.outFile = outFile;
			this.project = project;
			this.base = project.getLocation();
			this.inputStream = inputStream;
			this.ps = ps;
		}
		
		@Override
		public void run() throws Exception {
			IPath projectPath = this.base;
			IPath location = new Path(outFile);
			// Strips the project location, e.g. base /ws/proj and outFile /ws/proj/boards/b.pincfg
			// give boards/b.pincfg, which getFile then treats as project-relative.
			location = location.makeRelativeTo(this.base);
			String pathString = location.toString();
			File dest = new File(pathString);
			boolean insideGoodProject = true;
			location = location.makeRelativeTo(this.base);
			IFile ifile = this.project.getFile(dest.getPath());
			IPath rawLocation = ifile.getRawLocation();
			// A null raw location means the workspace cannot map the path to a file, so the
			// destination is rejected.
			boolean _equals = (rawLocation == null);
			if (_equals) {
				insideGoodProject = false;
			}
			Path _path = new Path(outFile);
			// The destination must also start with the project location; both checks have to pass
			// for the copy to happen.
			boolean _isPrefixOf = projectPath.isPrefixOf(_path);
			boolean _not_1 = (!_isPrefixOf);
			if (_not_1) {
				insideGoodProject = false;
			}
			if (insideGoodProject) {
				File file = ifile.getRawLocation().makeAbsolute().toFile();
				boolean _exists = file.exists();
				boolean _not_2 = (!_exists);
				if (_not_2) {
					file.createNewFile();
				}
				FileUtils.copyInputStreamToFile(this.inputStream, file);
				NullProgressMonitor monitor = new NullProgressMonitor();
				// The refresh makes the workspace, and any later load of the copy, see the file
				// written outside the resource API.
				this.project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				IncludeBoard inc = PinCfgPackage.eINSTANCE.getPinCfgFactory().createIncludeBoard();
				String URIStr = ifile.getProjectRelativePath().toOSString();
				// createFileURI on the project-relative path yields a relative URI such as
				// boards/b.pincfg, so the include resolves against the configuration's own
				// resource.
				URI uri = URI.createFileURI(URIStr);
				// With an existing include, the version is taken from the pinmap model reached
				// through two hops: included board file, then its board's include, each read as
				// the first root object. Without an include the version defaults to 2.0.0.
				if (ps.getIncludedBoard() !=null && ps.getIncludedBoard().getImportURI() !=null) {
					String boardURI = ps.getIncludedBoard().getImportURI();
					Resource r = EcoreUtil2.getResource(this.ps.eResource(), boardURI.toString());
					PinConfiguration boardConfig = PinConfiguration.class.cast(r.getContents().get(0));
					Resource boardResource = EcoreUtil2.getResource(r, boardConfig.getBoard().getIncludes().getImportURI());
					PinmapModel model = PinmapModel.class.cast(boardResource.getContents().get(0));
					String version = model.getVersion();
					boolean hasVersion = (version != null);
					if(hasVersion) {
						inc.setVersion(model.getVersion());
						inc.setIsSetVersion(true);
					}else {
						inc.setIsSetVersion(false);
					}
				} else {
					inc.setVersion("2.0.0");
					inc.setIsSetVersion(true);
				}
				inc.setImportURI(uri.toString());
				outFile = uri.toString();
				// Replacing the include changes the model, so this must run inside the document
				// modification opened by execute.
				ps.setIncludedBoard(inc);
			} else {
				// For a rejected destination the user is told why, and the stream is closed on
				// either dialog result.
				PlainMessageDialog dialog = PlainMessageDialog.getBuilder(Display.getDefault().getActiveShell(), "Copy board file").message(NLS.bind(
						"\'\'{0}\'\' is not a valid destination...\n\nDestination location must be inside your project",
						outFile)).build();
				int openResult = dialog.open();
				boolean _tripleNotEquals_1 = (openResult != Window.OK);
				if (_tripleNotEquals_1) {
					inputStream.close();
					return;
				}
			}
			inputStream.close();
		}
		
		public String getOutputFile() {
			return this.outFile;
		}
	}
	
	/**
	 * Copies the board file, then moves its modules into the pin settings. The copy's modules are
	 * cloned into the settings and removed from the copied board, which is saved back so they
	 * remain only in the configuration.
	 */
	public static class CopyBoardIntoConfigRunnable extends SafeRunnable {
		private IPath base;
		private IProject project;
		private InputStream inputStream;
		private PinSettings pinConfigDefinitions;
		private Resource resource;
		private String outFile = null;
		
		public CopyBoardIntoConfigRunnable(PinSettings ps,Resource resource, IProject project, InputStream inputStream, final String outFile) {
			this.outFile = outFile;
			this.project = project;
			this.base = project.getLocation();
			this.inputStream = inputStream;
			this.resource = resource;
			this.pinConfigDefinitions = ps;
		}
		
		@Override
		public void run() throws Exception {
			IPath projectPath = this.base;
			IPath location = new Path(outFile);
			location = location.makeRelativeTo(this.base);
			String pathString = location.toString();
			File dest = new File(pathString);
			boolean insideGoodProject = true;
			location = location.makeRelativeTo(this.base);
			IFile ifile = this.project.getFile(dest.getPath());
			IPath rawLocation = ifile.getRawLocation();
			boolean _equals = (rawLocation == null);
			if (_equals) {
				insideGoodProject = false;
			}
			Path _path = new Path(outFile);
			boolean _isPrefixOf = projectPath.isPrefixOf(_path);
			boolean _not_1 = (!_isPrefixOf);
			if (_not_1) {
				insideGoodProject = false;
			}
			if (insideGoodProject) {
				File file = ifile.getRawLocation().makeAbsolute().toFile();
				boolean _exists = file.exists();
				boolean _not_2 = (!_exists);
				if (_not_2) {
					file.createNewFile();
				}
				FileUtils.copyInputStreamToFile(this.inputStream, file);
				NullProgressMonitor monitor = new NullProgressMonitor();
				this.project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				// The stream is closed here because the copied file is loaded as a model right
				// after.
				inputStream.close();
	
				URI localBoardUri = URI.createFileURI(file.getAbsolutePath());
				// The copy is loaded relative to the given resource, whose resource set also
				// supplies the options used to save it.
				Resource localBoardResource =PinCfgHelper.getResource(this.resource, localBoardUri.toString());
				PinConfiguration boardConfigDefinitions = PinConfiguration.class.cast(
						localBoardResource.getContents().get(0));
				// Deep copies let the board's originals be cleared without taking the clones out
				// of the settings.
				Collection<Module> copies = EcoreUtil.copyAll(boardConfigDefinitions.getBoard().getModules());
				pinConfigDefinitions.getModules().addAll(copies);
				boardConfigDefinitions.getBoard().getModules().clear();
				try {
					localBoardResource.save(this.resource.getResourceSet().getLoadOptions());
				} catch (IOException e) {
					e.printStackTrace();
					pinConfigDefinitions.getModules().removeAll(copies);
					outFile = null;
					throw e;
				}
				IncludeBoard ps_inc = PinCfgPackage.eINSTANCE.getPinCfgFactory().createIncludeBoard();
				String URIStr = ifile.getProjectRelativePath().toOSString();
				URI targetUri = URI.createFileURI(URIStr);
				ps_inc.setImportURI(targetUri.toString());
				pinConfigDefinitions.setIncludedBoard(ps_inc);
				// The version here comes from the copied board's own include, not from a pinmap
				// model as in CopyBoardFileRunnable.
				String version = boardConfigDefinitions.getBoard().getIncludes().getVersion();
				boolean hasVersion = (version != null);
				if(hasVersion) {
					ps_inc.setVersion(boardConfigDefinitions.getBoard().getIncludes().getVersion());
					ps_inc.setIsSetVersion(true);
				}else {
					ps_inc.setIsSetVersion(false);
				}
				outFile = targetUri.toString();
			} else {
				// The stream is closed before the dialog, since nothing will be read from it on
				// this path.
				inputStream.close();
				PlainMessageDialog dialog = PlainMessageDialog.getBuilder(Display.getDefault().getActiveShell(), "Copy board file").message(NLS.bind(
						"\'\'{0}\'\' is not a valid destination...\n\nDestination location must be inside your project",
						outFile)).build();
				int openResult = dialog.open();
				boolean _tripleNotEquals_1 = (openResult != Window.OK);
				if (_tripleNotEquals_1) {
					return;
				}
			}
		}

		public String getOutputFile() {
			return this.outFile;
		}
	}
	
	private static final Logger logger = Logger.getLogger(CopyBoardIntoProject.class);
	
	/**
	 * execute and canExecute both overwrite this with PinCfgHelper.instance, so the singleton is
	 * used whatever was injected.
	 */
	@Inject
	@Extension
	private PinCfgHelper pinCfgHelper;
	
	/**
	 * Runs the copy inside a write unit of work so the new include is applied to the editor's
	 * model. A BadLocationException from the lookup is swallowed, and other throwables are
	 * rethrown unchecked.
	 */
	@Execute
	public void execute() {
		this.pinCfgHelper = PinCfgHelper.instance;
		XtextEditor editor = EditorUtils.getActiveXtextEditor();
		if ((editor != null)) {
			ISelectionProvider _selectionProvider = editor.getSelectionProvider();
			ISelection _selection = _selectionProvider.getSelection();
			// The cast assumes the editor's selection provider always returns a text selection.
			final ITextSelection selection = ((ITextSelection) _selection);
			IXtextDocument document = editor.getDocument();
			document.<XtextResource>modify(new IUnitOfWork<XtextResource, XtextResource>() {
				@Override
				public XtextResource exec(final XtextResource state) throws Exception {
					XtextResource _xblockexpression = null;
					{
						try {
							PinConfiguration config = CopyBoardIntoProject.this.getElementAt(state, selection.getOffset());
							if (config!=null) {
								copyBoardIntoProject(config.getPinSetting());
							}
						} catch (final Throwable _t) {
							if (!(_t instanceof BadLocationException)) {
								throw Exceptions.sneakyThrow(_t);
							}
						}
						_xblockexpression = state;
					}
					return _xblockexpression;
				}
			});
			
			// Formatting runs as a separate modification after the copy has been applied.
			// Exceptions from the command are only printed.
			IXtextDocument formatDocument = editor.getDocument();
			formatDocument.<XtextResource>modify(new IUnitOfWork<XtextResource, XtextResource>() {
				@Override
				public XtextResource exec(final XtextResource state) throws Exception {
					XtextResource _xblockexpression = null;
					{
						IWorkbench _workbench = PlatformUI.getWorkbench();
						IHandlerService service = _workbench.<IHandlerService>getService(IHandlerService.class);
						try {
							service.executeCommand("org.eclipse.xtext.ui.FormatAction", null);
						} catch (final Throwable _t) {
							if (_t instanceof Exception) {
								final Exception localException = (Exception)_t;
								localException.printStackTrace();
							} else {
								throw Exceptions.sneakyThrow(_t);
							}
						}
						_xblockexpression = (state);
					}
					return _xblockexpression;
				}
			});
		}
	}
	
	/**
	 * Set from the anonymous unit of work, which cannot assign a local variable. It is reset on
	 * every canExecute call so an earlier result does not persist.
	 */
	private boolean canExecute = false;
	
	/**
	 * Returns true only when a PinConfiguration encloses the caret and its board resource has a
	 * platform:/plugin URI, meaning it has not been copied into a project yet.
	 */
	@CanExecute
	public boolean canExecute() {
		boolean result = false;
		this.pinCfgHelper = PinCfgHelper.instance;
		canExecute = false;
		XtextEditor editor = EditorUtils.getActiveXtextEditor();
		if ((editor != null)) {
			ISelectionProvider _selectionProvider = editor.getSelectionProvider();
			ISelection _selection = _selectionProvider.getSelection();
			final ITextSelection selection = ((ITextSelection) _selection);
			IXtextDocument document = editor.getDocument();
			document.<XtextResource>modify(new IUnitOfWork<XtextResource, XtextResource>() {
				@Override
				public XtextResource exec(final XtextResource state) throws Exception {
					XtextResource _xblockexpression = null;
					{
						try {
							PinConfiguration config = CopyBoardIntoProject.this.getElementAt(state, selection.getOffset());
							if (config!=null) {
								canExecute = isPlatformPlugin(config);
							}
						} catch (final Throwable _t) {
							if (!(_t instanceof BadLocationException)) {
								throw Exceptions.sneakyThrow(_t);
							}
						}
						_xblockexpression = state;
					}
					return _xblockexpression;
				}
			});
		}
		result = canExecute;
	return result ;
	}
	
	/**
	 * Get the pin configuration containing the element at a specific offset in the given resource
	 */
	public PinConfiguration getElementAt(final XtextResource resource, final int offsetStart) {
		EObjectAtOffsetHelper eObjectAtOffsetHelper = new EObjectAtOffsetHelper();
		
		// Returns null when the offset resolves to no element, and then the instance check below
		// also fails.
		EObject o = eObjectAtOffsetHelper.resolveContainedElementAt(resource, offsetStart);
		
		if(o != null) {
			o = getPinConfiguration(o);
		}
		
		boolean found = PinConfiguration.class.isInstance(o);
		if(found) {
			return PinConfiguration.class.cast(o);
		} else 
			return null;
	}
	
	/**
	 * Walks the container chain starting with current itself and returns the nearest enclosing
	 * PinConfiguration, or null at the root.
	 */
	public PinConfiguration getPinConfiguration(final EObject current) {
		EObject parent = current;
		
			while (parent != null) {
			if(PinConfiguration.class.isInstance(parent)) {
				break;
			}
			parent = parent.eContainer();
		}
		
		if (parent instanceof PinConfiguration)
			return (PinConfiguration) parent;
		else
			return null;
	}
	/**
	 * Returns false when there are no settings. For example, a board at
	 * platform:/plugin/p/boards/b.pincfg gives true, while platform:/resource/proj/b.pincfg gives
	 * false.
	 */
	public boolean isPlatformPlugin(PinConfiguration cfg) {
		PinSettings ps= cfg.getPinSetting();
		if(ps == null) {
			return false;
		};
		Board board = PinCfgHelper.getBoard(ps);
		URI sourceURI = board.eResource().getURI();
		return sourceURI.isPlatformPlugin();
	}
	
	/**
	 * Uses all defaults: the board's own URI, the settings' URI converter and the settings'
	 * project.
	 */
	public void copyBoardIntoProject(PinSettings ps) {
		copyBoardIntoProject(ps, null, null,null);
	}
	
	/**
	 * Non-null s, c and r override the source URI, the converter and the project lookup. Returns
	 * null when ps is null, when the source is not inside a plug-in, or when the dialog is
	 * cancelled; otherwise it returns whatever the runnable reports.
	 */
	public static String copyBoardIntoProject(final PinSettings ps, final Resource r, final URI s, final URIConverter c) 
	{
		try {
			String outFile = null;
			if (ps==null) {
				return null;
			}
			Board board = PinCfgHelper.getBoard(ps);
			
			URI sourceURI = null;
			if (s!=null) {
				sourceURI = s;
			}
			else {
				sourceURI = board.eResource().getURI();
			}
			
			boolean _not = (!sourceURI.isPlatformPlugin());
			if (_not) { return null; }
			
			URIConverter converter = null;
			if (c!=null) {
				converter = c;
			}
			else {
				converter = ps.eResource().getResourceSet().getURIConverter();
			}
			// The stream is opened before the dialog, so the cancel branch below must close it;
			// otherwise the runnable does.
			InputStream inputStream = converter.createInputStream(sourceURI);	
			Shell activeShell = Display.getDefault().getActiveShell();
			FileDialog dlg = new FileDialog(activeShell, SWT.SAVE);
			dlg.setOverwrite(true);
			dlg.setFilterPath("");
			IProject project = null;
			if (r!=null) {
				project = getProject(r.getURI());
			}
			else {
				project = getProject(ps);
			}
			IPath base = project.getLocation();
			// Starting the dialog in the project location steers the user toward a destination
			// that passes the runnable's checks.
			dlg.setFilterPath(base.toString());
			dlg.setText("Select an output file");
			dlg.setFileName(fileName(sourceURI));
			outFile = dlg.open();
			if (outFile == null) {
				inputStream.close();
				return null;
			}
			CopyBoardFileRunnable runnable = new CopyBoardFileRunnable(ps,project,inputStream,outFile);
			SafeRunner.run(runnable);
			// Because SafeRunner handles exceptions from run, this returns whatever outFile held
			// when run stopped.
			return runnable.getOutputFile();
		} catch (Throwable _e) {
			// Checked exceptions, such as an IOException from createInputStream, are rethrown
			// unchecked.
			throw Exceptions.sneakyThrow(_e);
		}
	}
	
	public static String copyBoardIntoConfig(final PinSettings ps, final Resource r, final URI s, final URIConverter c) 
	{
		try {
			String outFile = null;
			if (ps==null) {
				return null;
			}
			Board board = PinCfgHelper.getBoard(ps);
			
			URI sourceURI = null;
			if (s!=null) {
				sourceURI = s;
			}
			else {
				sourceURI = board.eResource().getURI();
			}
			
			boolean _not = (!sourceURI.isPlatformPlugin());
			if (_not) { return null; }
			
			URIConverter converter = null;
			if (c!=null) {
				converter = c;
			}
			else {
				converter = ps.eResource().getResourceSet().getURIConverter();
			}
			InputStream inputStream = converter.createInputStream(sourceURI);	
			Shell activeShell = Display.getDefault().getActiveShell();
			FileDialog dlg = new FileDialog(activeShell, SWT.SAVE);
			dlg.setOverwrite(true);
			dlg.setFilterPath("");
			IProject project = null;
			if (r!=null) {
				project = getProject(r.getURI());
			}
			else {
				project = getProject(ps);
			}
			IPath base = project.getLocation();
			dlg.setFilterPath(base.toString());
			dlg.setText("Select an output file");
			// The default name is the settings name, an underscore and the source file name, e.g.
			// cfg1 and b.pincfg give cfg1_b.pincfg.
			String name = ps.getName();
			String GUID_SEPARATOR = "_";
			String nameDash = name + GUID_SEPARATOR;
			String completeName = fileName(sourceURI);
			String fullName = nameDash + completeName;
			dlg.setFileName(fullName);
			outFile = dlg.open();
			if (outFile == null) {
				inputStream.close();
				return null;
			}
			
			// r becomes the runnable's resource, which it uses to load and save the copied file.
			CopyBoardIntoConfigRunnable runnable = new CopyBoardIntoConfigRunnable(ps,r,project,inputStream,outFile);
			SafeRunner.run(runnable);
			return runnable.getOutputFile();
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
	
	public static IProject getProject(final EObject model) {
		return getProject(model.eResource().getURI());
	}
	
	/**
	 * Takes the second URI segment as the project name, e.g. platform:/resource/MyProj/a.pincfg
	 * has segments resource, MyProj, a.pincfg and gives MyProj.
	 */
	public static IProject getProject(final URI uri) {
		IProject project = null;
		String projectName = uri.segmentsList().get(1).toString();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return project;
	}
	
	/**
	 * Returns the last path segment, e.g. b.pincfg for platform:/plugin/p/boards/b.pincfg, or null
	 * when the URI has no segments.
	 */
	private static String fileName(final URI uri) {
		int len = uri.segmentCount();
		if (len == 0) {
			return null;
		}
		String lastSegment = uri.segment((len - 1));
		return lastSegment;
	}
 }
