/*
 * Eclipse new-file wizard that creates a pin configuration model from an existing board model. A
 * file-name page is shown first, then a board page. The board page offers board models registered
 * with the model provider plus `.board` files found in the target file's project. On finish, a
 * workspace operation runs these steps in order: it makes sure the project has an Xtext nature,
 * builds a PinConfigurationComponent whose PinSettings includes the chosen board (either
 * referenced, imported into the workspace or copied into the configuration), copies the pinmap
 * version from the model that board includes, saves the file as UTF-8 and refreshes the
 * application. The wizard then selects and opens the file. Both board lists depend on
 * getModelFile, so the file page must exist (addPages) before the board page builds its controls.
 */
package com.st.stellar.pinmap.ui.wizard;

import com.st.stellar.component.API.ComponentAPI;
import com.st.stellar.model.lib.extension.ExtensionDescription;
import com.st.stellar.model.lib.utils.ModelProvider;
import com.st.stellar.pinmap.MyPinCfgFactoryImpl;
import com.st.stellar.pinmap.PinConfigurationComponent;
import com.st.stellar.pinmap.pinCfg.IncludeBoard;
import com.st.stellar.pinmap.pinCfg.PinCfgFactory;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pincfg.ui.handler.CopyBoardIntoProject;
import com.st.stellar.pinmap.pinmapDsl.Family;
import com.st.stellar.pinmap.pinmapDsl.Package;
import com.st.stellar.pinmap.pinmapDsl.PinmapModel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.xtext.EcoreUtil2;

public class PinmapConfigModelWizard extends Wizard implements INewWizard {

	/**
	 * Static logger shared with the nested page classes and the visitor.
	 */
	static final Logger LOG = Logger.getLogger(PinmapConfigModelWizard.class);
	protected PinCfgPackage pinCfgPackage = PinCfgPackage.eINSTANCE;
	protected PinCfgFactory pinCfgFactory = pinCfgPackage.getPinCfgFactory();
	protected PinCfgFileNamePage newFileCreationPage;
	protected PinCfgChooseBoard chooseBoardPage;
	protected IStructuredSelection selection;
	protected IWorkbench workbench;
	private Collection<URI> boards = null;
	
	public PinmapConfigModelWizard() {}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		setWindowTitle("Creation of a pinmap configuration from an existing board");
		boards = null;
	}

	/**
	 * Visitor that gathers every file whose extension is in the given list into a list owned by
	 * the caller. Returning false for files stops descent below them. Returning true for
	 * containers makes the walk cover the whole project. A name with no dot has a null extension,
	 * which is never in a list such as Arrays.asList("board").
	 */
	static class ProjectVisitor implements IResourceProxyVisitor {

		List<IResource> resources;
		List<String> extensions;
		
		ProjectVisitor(List<IResource> resources, List<String> extensions) {
			this.resources = resources;
			this.extensions = extensions;
		}
		
		@Override
		public boolean visit(IResourceProxy proxy) throws CoreException {
			if (proxy.getType() == IResource.FILE) {
				String ext = new Path(proxy.getName()).getFileExtension();
				if (extensions.contains(ext)) {
					resources.add(proxy.requestResource());
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * Registered board models come first and project-local ones follow, with no duplicate removal.
	 * This order is the combo order, and the combo preselects index 0.
	 */
	protected Collection<URI> getBoardModels() {
		List<URI> list = new ArrayList<URI>();
		for (ExtensionDescription desc: ModelProvider.getInstance().getModels("board")) {
			list.add(desc.getURI());
		}
		Collection<URI> localModels = getLocalModels(getModelFile(), Arrays.asList("board"));
		for (URI uri : localModels) {
			list.add(uri);
		}
		return list;
	}
	
	/**
	 * Scans the whole project of the given file and returns each matching file as a file URI
	 * relative to that file's folder. For example, target /P/cfg/my.pincfg and board
	 * /P/boards/a.board give ../boards/a.board. A null file or a failed scan yields an empty list.
	 */
	protected Collection<URI> getLocalModels(IFile resource, List<String> extensions) {
		List<IResource> files = new ArrayList<IResource>();
		IFile file = resource;

		if (file == null) {
			return new ArrayList<URI>();
		}
		IProject project = file.getProject();
		ProjectVisitor visitor = new ProjectVisitor(files, extensions);
		List<URI> handles = new ArrayList<URI>();
		try {
			project.accept(visitor, IContainer.NONE);
		} catch (CoreException e) {
			LOG.error(e.getMessage());
			return handles;
		}
		Iterator<IResource> iter = files.iterator();
		while (iter.hasNext()) {
			IFile f = (IFile) iter.next();
			try {
				// The relative path is URL-decoded before the URI is built, so percent sequences
				// in the path become plain characters and '+' becomes a space.
				String decodedUri = URLDecoder.decode(f.getFullPath().makeRelativeTo(file.getParent().getFullPath()).toOSString(), "UTF-8");
				URI uri = URI.createFileURI(decodedUri);
				handles.add(uri);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return handles;
	}
	
	/**
	 * Loads modelURI relative to the target file's resource, treats its first root object as a
	 * PinmapModel, and flattens the packages of all its families into one list. The list is empty
	 * when no target file is chosen yet.
	 */
	public Collection<Package> getPackages(URI modelURI) {
		List<Package> list = new ArrayList<Package>();
		IFile modelFile = getModelFile();
		if ( modelFile != null) {
			URI fileURI = URI.createPlatformResourceURI(modelFile.getFullPath().toString(), true);
			ResourceSet resourceSet = new ResourceSetImpl();
			Resource resource = resourceSet.createResource(fileURI);
			Resource modelResource = EcoreUtil2.getResource(resource, modelURI.toString());
			PinmapModel model = (PinmapModel)modelResource.getContents().get(0);
			
			for(Family fam : model.getFamilies()) {
				for(Package p : fam.getPackages()) {
					list.add(p);
				}
			}
		}
		return list;
	}

	
	/**
	 * Last URI segment with its final extension removed. For example, .../cfg/myConfig.pincfg
	 * gives "myConfig" and a.tar.gz gives "a.tar". Returns null when the URI has no segments or
	 * the last segment has no dot.
	 */
	private String fileName(URI uri) {
		int len = uri.segmentCount();
		if (len == 0) return null;
		String lastSegment = uri.segment(len - 1);
		int i = lastSegment.lastIndexOf('.');
		return i < 0 ? null : lastSegment.substring(0, i);
	}
	

	/**
	 * Builds the root object saved into the new file: a component exporting the pincfg feature
	 * that holds a PinSettings named after the file. Its IncludeBoard points at the chosen board
	 * and carries the board's pinmap version.
	 */
	protected EObject createInitialModel(Resource resource) {
		PinConfigurationComponent config = new PinConfigurationComponent();
		config.setName("pinMapConfig");
		// add export feature 
		config.addToExportedFeatures("com.st.stellar.pinmap.pincfg");
		PinSettings root = pinCfgFactory.createPinSettings();
		root.setName(fileName(resource.getURI()));
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		// init ePackage
		org.eclipse.emf.ecore.EPackage.Registry.INSTANCE.put(PinCfgPackage.eNS_URI, PinCfgPackage.eINSTANCE);
		PinCfgPackage.eINSTANCE.setEFactoryInstance(new MyPinCfgFactoryImpl());
		PinCfgFactory factory = PinCfgPackage.eINSTANCE.getPinCfgFactory(); 

		resourceSet.getPackageRegistry().put(factory.getEPackage().getNsURI(), pinCfgPackage);
		// Never null once finish is allowed, because the board page is complete only when getBoard
		// finds a match.
		URI board = chooseBoardPage.getBoard();
		// copy board if needed

		String fileName = null;
		String decodedUri = null;
		// Three modes come from the radio buttons: import into the workspace, copy into the
		// configuration, or plain reference. In the first two modes the helper's returned file
		// name becomes the import URI, and a null return falls back to the board's own URI. If
		// decoding fails, decodedUri stays null.
		try {
			if (chooseBoardPage.mustImportBoard()) {
				fileName = CopyBoardIntoProject.copyBoardIntoProject(root, resource, board, resourceSet.getURIConverter());
				if (fileName == null) {
					decodedUri = URLDecoder.decode(board.toString(), "UTF-8");
				} else {
					decodedUri = URI.decode(fileName);
				}
			} else if (chooseBoardPage.mustCopyBoard()) {
				fileName = CopyBoardIntoProject.copyBoardIntoConfig(root, resource, board, resourceSet.getURIConverter());
				if (fileName == null) {
					decodedUri = URLDecoder.decode(board.toString(), "UTF-8");
				} else {
					decodedUri = URI.decode(fileName);
				}
			} else {
				decodedUri = URLDecoder.decode(board.toString(), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		IncludeBoard include = pinCfgFactory.createIncludeBoard();
		include.setImportURI(decodedUri);
		root.setIncludedBoard(include);
		
		// Read the pinmap version from the model included by the board
		Resource r = EcoreUtil2.getResource(resource, board.toString());
		PinConfiguration boardConfig = PinConfiguration.class.cast(r.getContents().get(0));
		Resource boardResource = EcoreUtil2.getResource(r, boardConfig.getBoard().getIncludes().getImportURI());
		PinmapModel model = PinmapModel.class.cast(boardResource.getContents().get(0));
		if (model.getVersion() != null) {
			include.setVersion(model.getVersion());
			include.setIsSetVersion(true);
		} else {
			include.setIsSetVersion(false);
		}
		config.setPinSetting(root);
		return config;
	}

	/**
	 * Returns false, which keeps the wizard open, when no target file is set, when the editor
	 * cannot be opened, or when any exception escapes the operation.
	 */
	public boolean performFinish() {
		try {
			// Get the model from the existing page.
			//
			IFile modelFile = getModelFile();
			if (modelFile == null) {
				MessageDialog
						.openError(getShell(), "Create Pinmap Configuration", "No target file or container selected.");
				return false;
			}

			// Do the work within an operation because this is a long running
			// activity that modifies the workbench.
			//
			WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
				// This is the method that gets invoked when the operation runs.
				//
				@Override
				protected void execute(IProgressMonitor progressMonitor) throws InvocationTargetException {
					// Create the model.
					//
					try {
						// Ensure the project has Xtext natures
						try {
							// A failure to add the nature is only logged, so the model is still
							// created and saved.
							IProject project = modelFile.getProject();
							ensureXtextNature(project);
						} catch (Exception e) {
							LOG.error("Failed to ensure Xtext nature on project", e);
						}
						// Get the URI of the model file.
						//
						ResourceSet resourceSet = new ResourceSetImpl();
						// The platform resource URI is built from the workspace path with segment
						// encoding on, so the resource maps to the IFile chosen on the first page.
						URI fileURI = URI.createPlatformResourceURI(modelFile
								.getFullPath().toString(), true);
						// Now create a resource for this URI.
						//
						Resource resource = resourceSet.createResource(fileURI);

						// Add the initial model object to the contents.
						//
						EObject rootObject = createInitialModel(resource);
						if (rootObject != null) {
							resource.getContents().add(rootObject);
						}
						// Save the contents of the resource to the file system.
						//
						Map<Object, Object> options = new HashMap<Object, Object>();
						// Saves with UTF-8 encoding declared in the XML output.
						options.put(XMLResource.OPTION_ENCODING, "UTF-8");
						
						resource.save(options);

						// Registers the package under its namespace URI in the global registry
						// again before the application refresh that follows.
						org.eclipse.emf.ecore.EPackage.Registry.INSTANCE.put(PinCfgPackage.eNS_URI, PinCfgPackage.eINSTANCE);					
						
						ComponentAPI.refreshApplication(resource);
					} catch (Exception exception) {
						LOG.error(exception);
						// Wrapping the exception makes the container's run rethrow it, and the
						// outer catch then logs it and returns false.
						throw new InvocationTargetException(exception);
					} finally {
						// The monitor is marked done on both the success path and the failure
						// path.
						progressMonitor.done();
					}
				}
			};

			// Run the operation.
			//
			getContainer().run(false, false, operation);

			// Select the new file resource in the current view.
			//
			IWorkbenchWindow workbenchWindow = workbench
					.getActiveWorkbenchWindow();
			// These steps run only after the operation has finished, because the container ran it
			// without forking.
			IWorkbenchPage page = workbenchWindow.getActivePage();
			final IWorkbenchPart activePart = page.getActivePart();
			if (activePart instanceof ISetSelectionTarget) {
				final ISelection targetSelection = new StructuredSelection(
						modelFile);
				// The reveal is queued on the UI thread's event loop and runs after performFinish
				// returns.
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						((ISetSelectionTarget) activePart).selectReveal(targetSelection);
					}
				});
			}

			// Open an editor on the new file.
			//
			try {
				// Opens the file with whatever editor is registered as default for its name.
				page.openEditor(new FileEditorInput(modelFile), workbench
						.getEditorRegistry().getDefaultEditor(
								modelFile.getFullPath().toString()).getId());

			} catch (PartInitException exception) {
				MessageDialog.openError(workbenchWindow.getShell(),
						"Open Editor", exception.getMessage());
				return false;
			}

			return true;
		} catch (Exception exception) {
			LOG.error(exception);
			return false;
		}
	}

	/**
	 * File-name page that turns the chosen container and file name into a workspace file handle.
	 */
	public class PinCfgFileNamePage extends WizardNewFileCreationPage {

		public PinCfgFileNamePage(String pageId, IStructuredSelection selection) {
			super(pageId, selection);
		}

		/**
		 * Adds no rule of its own, so validity is exactly the base page's check.
		 */
		@Override
		protected boolean validatePage() {
			if (super.validatePage()) {
				return true;
			}
			return false;
		}

		/**
		 * Returns a handle, which may point to a file that does not exist yet. Returns null until
		 * a container path is set.
		 */
		public IFile getModelFile() {
			if (getContainerFullPath() != null) {
				return ResourcesPlugin.getWorkspace().getRoot()
						.getFile(getContainerFullPath().append(getFileName()));
			}
			return null;
		}
	}

	/**
	 * Page that picks a board URI and how the board configuration is used.
	 */
	public class PinCfgChooseBoard extends WizardPage {

		protected Combo boardField;
		protected Button importBoardConfig;
		protected Button copyBoardConfig;
		protected Button noCopy;
		
		public PinCfgChooseBoard(String pageId) {
			super(pageId);
		}

		/**
		 * @see IDialogPage#createControl(Composite)
		 */
		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			layout.verticalSpacing = 12;
			composite.setLayout(layout);

			GridData data = new GridData();
			data.verticalAlignment = GridData.FILL;
			data.grabExcessVerticalSpace = true;
			data.horizontalAlignment = GridData.FILL;
			composite.setLayoutData(data);

			Label containerLabel = new Label(composite, SWT.LEFT);
			containerLabel.setText("&Board name");

			data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			containerLabel.setLayoutData(data);

			// The combo is editable, so the user can type a URI. The validator re-checks
			// completion on every edit.
			boardField = new Combo(composite, SWT.BORDER);

			data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			data.grabExcessHorizontalSpace = true;
			boardField.setLayoutData(data);
			// Board URIs are listed as strings, and getBoard later matches the combo text against
			// these same strings.
			for (URI boardUri: getBoardModels()) {
				boardField.add(boardUri.toString());
			}
			// Selects the first board when the list is non-empty.
			boardField.select(0);
			boardField.addModifyListener(validator);

			// Import board button
			Group importMode = new Group(composite, SWT.FILL);
			importMode.setText("Select how to use board configuration");
			importMode.setLayout(new GridLayout(1, false));
			
			data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			data.grabExcessHorizontalSpace = true;
			importMode.setLayoutData(data);
				
			// The three radio buttons share one group and so are mutually exclusive. Because
			// noCopy starts selected, both mustImportBoard and mustCopyBoard are false by default.
			noCopy = new Button(importMode, SWT.RADIO);
			noCopy.setText("Do not import board");
			noCopy.setToolTipText("Use predefined board definitions");
			noCopy.setSelection(true);

			importBoardConfig = new Button(importMode, SWT.RADIO);
			importBoardConfig.setText("Import board into the workspace");
			importBoardConfig.setToolTipText("Import board definitions into the workspace to modify them");
			
			copyBoardConfig = new Button(importMode, SWT.RADIO);
			copyBoardConfig.setText("Copy board definitions into pin configuration");
			copyBoardConfig.setToolTipText("Create pin configuration pre-filled with board definitions");

			// Initial completion reflects the preselected first entry. The page is incomplete when
			// no boards exist.
			setPageComplete(validatePage());
			setControl(composite);
		}

		protected ModifyListener validator = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(validatePage());
			}
		};

		/**
		 * Complete only when the combo text equals a known board URI string exactly.
		 */
		protected boolean validatePage() {
			return (getBoard() != null);
		}

		public void setVisible(boolean visible) {
			super.setVisible(visible);
			if (visible) {
				// With exactly one board, only the text highlight is cleared, and the entry stays
				// in place. Otherwise the combo takes focus.
				if (boardField.getItemCount() == 1) {
					boardField.clearSelection();
				} else {
					boardField.setFocus();
				}
			}
		}

	    /**
	     * Rescans registered and local boards on every call, including every keystroke through the
	     * validator. If two URIs share the same string, the last one wins.
	     */
	    public URI getBoard() {
	    	URI res = null;
	    	String label = boardField.getText();

	    	for (URI boardUri: getPinmapBoards()) {
				if (boardUri.toString().equals(label)) {
					res = boardUri;
				} 
		    }
	    	
	    	return res;
		}
	    
	    public boolean mustImportBoard() {
	    	return importBoardConfig.getSelection();
	    }
	    
	    public boolean mustCopyBoard() {
	    	return copyBoardConfig.getSelection();
	    }
	    
		/**
		 * Same scan and relative-path rule as the wizard's getLocalModels. Paths are relative to
		 * the folder of the file currently chosen on the first page, so they change if that
		 * container changes.
		 */
		private Collection<URI> getLocalModels(IFile resource, List<String> extensions) {
			List<IResource> files = new ArrayList<IResource>();
			IFile file = resource;

			if (file == null) {
				return new ArrayList<URI>();
			}
			IProject project = file.getProject();
			ProjectVisitor visitor = new ProjectVisitor(files, extensions);
			List<URI> handles = new ArrayList<URI>();
			try {
				project.accept(visitor, IContainer.NONE);
			} catch (CoreException e) {
				LOG.error(e.getMessage());
				return handles;
			}
			Iterator<IResource> iter = files.iterator();
			while (iter.hasNext()) {
				IFile f = (IFile) iter.next();
				try {
					String decodedUri = URLDecoder.decode(f.getFullPath().makeRelativeTo(file.getParent().getFullPath()).toOSString(), "UTF-8");
					URI uri = URI.createFileURI(decodedUri);
					handles.add(uri);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return handles;
		}

		private Collection<URI> getPinmapBoards() {
			List<URI> list = new ArrayList<URI>();
			for (ExtensionDescription desc: ModelProvider.getInstance().getModels("board")) {
				list.add(desc.getURI());
			}
			Collection<URI> localModels = getLocalModels(getModelFile(), Arrays.asList("board"));
			for (URI uri : localModels) {
				list.add(uri);
			}
			return list;
		}

		/**
		 * Returns the type name unchanged.
		 */
		protected String getLabel(String typeName) {
			return typeName;
		}
	}

	/**
	 * The framework calls this to create the contents of the wizard.
	 */
	public void addPages() {
		// Create a page, set the title, and the initial model file name.
		//
		newFileCreationPage = new PinCfgFileNamePage("Whatever", selection);
		newFileCreationPage.setTitle("Pinmap configuration");

		newFileCreationPage.setDescription("Create a pinmap configuration, based on a predefined board");
		// Default name used when the selection gives no folder or project.
		newFileCreationPage.setFileName("myConfig" + "." + "pincfg");
		addPage(newFileCreationPage);

		// Only the first selected element is used. A selected file stands for its parent
		// container.
		if (selection != null && !selection.isEmpty()) {
			Object selectedElement = selection.iterator().next();
			if (selectedElement instanceof IResource) {
				IResource parent = (IResource) selectedElement;
				if (parent.getType() == IResource.FILE) {
					parent = parent.getParent();
				}
				if (parent instanceof IFolder || parent instanceof IProject) {
					newFileCreationPage.setContainerFullPath(parent
							.getFullPath());
					String defaultModelBaseFilename = "myConfig";
					String defaultModelFilenameExtension = "pincfg";
					String modelFilename = defaultModelBaseFilename + "."
							+ defaultModelFilenameExtension;
					// Appends an increasing number until the name is free. For example, if
					// myConfig.pincfg and myConfig1.pincfg exist, the result is myConfig2.pincfg.
					for (int i = 1; ((IContainer) parent).findMember(modelFilename) != null; i++) {
						modelFilename = defaultModelBaseFilename + i + "."
								+ defaultModelFilenameExtension;
					}
					newFileCreationPage.setFileName(modelFilename);
				}
			}
		}
		// Create the choose board page
		//
		chooseBoardPage = new PinCfgChooseBoard("Whatever2");
		chooseBoardPage.setTitle("Pinmap board");
		chooseBoardPage.setDescription("Select a board");
		// Added after the file page: its createControl calls getBoardModels, which reads
		// newFileCreationPage.
		addPage(chooseBoardPage);
	}

	/**
	 * Delegates to the file page, so it fails if called before addPages has created that page.
	 */
	public IFile getModelFile() {
		return newFileCreationPage.getModelFile();
	}
	
	
	
	/**
	 * Ensure the given project has an Xtext nature. If not, add the shared one.
	 * @param project the project to check/update
	 * @throws CoreException if updating the description fails
	 */
	private void ensureXtextNature(IProject project) throws CoreException {
		if (project == null) return;
		final String[] XTEXT_NATURES = new String[] {
			"org.eclipse.xtext.ui.shared.xtextNature",
			"org.eclipse.xtext.ui.xtextNature"
		};
		try {
			// A closed or missing project is left untouched.
			if (!project.isAccessible()) return;
			// If any nature is present, do nothing
			for (String n : XTEXT_NATURES) {
				// Either nature id counts as already present.
				if (project.hasNature(n)) {
					LOG.debug("Project " + project.getName() + " already has Xtext nature: " + n);
					return;
				}
			}
			// Add the first Xtext nature (the shared one).
			String toAdd = XTEXT_NATURES[0];
			IProjectDescription description = project.getDescription();
			String[] prevNatures = description.getNatureIds();
			if (prevNatures == null) prevNatures = new String[0];
			// Existing natures keep their order, and the shared Xtext nature is appended at the
			// end. A null nature array is treated as empty.
			String[] newNatures = Arrays.copyOf(prevNatures, prevNatures.length + 1);
			newNatures[prevNatures.length] = toAdd;
			description.setNatureIds(newNatures);
			project.setDescription(description, null);
			LOG.info("Added Xtext nature '" + toAdd + "' to project " + project.getName());
		} catch (CoreException e) {
			LOG.error("Could not ensure Xtext nature on project " + (project != null ? project.getName() : "null"), e);
			// Logged here and rethrown. performFinish catches it and continues creating the model.
			throw e;
		}
	}
}
