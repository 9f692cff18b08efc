/*
 * Provides an Eclipse new-file wizard that writes a board pin configuration file. The first page
 * picks the target file. The second page picks a pinmap model and one of its packages; the models
 * come from those registered under "pinmap" plus the project's own .pinmap files. performFinish
 * builds a PinConfigurationComponent whose Board includes the chosen model and references the
 * chosen package, saves it as UTF-8, then selects and opens the new file. The model page's lists
 * depend on the file page, because local model URIs are relative to the target file's folder and
 * models are loaded against the target file's URI. addPages must run before getModelFile, since
 * getModelFile reads newFileCreationPage.
 */
package com.st.stellar.pinmap.ui.wizard;

import com.st.stellar.component.API.ComponentAPI;
import com.st.stellar.model.lib.extension.ExtensionDescription;
import com.st.stellar.model.lib.utils.ModelProvider;
import com.st.stellar.pinmap.PinConfigurationComponent;
import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.Include;
import com.st.stellar.pinmap.pinCfg.PinCfgFactory;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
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

public class PinmapBoardWizard extends Wizard implements INewWizard {
	static final Logger LOG = Logger.getLogger(PinmapBoardWizard.class);

	/**
	 * The package singleton's factory creates the Include and Board placed in the saved model.
	 */
	protected PinCfgPackage pinCfgPackage = PinCfgPackage.eINSTANCE;
	protected PinCfgFactory pinCfgFactory = pinCfgPackage.getPinCfgFactory();
	/**
	 * Both pages are created in addPages, which also gives the file page a reference to the model
	 * page.
	 */
	protected PinCfgFileNamePage newFileCreationPage;
	protected PinCfgChooseModelPage chooseModelPage;
	/**
	 * Set by init; its first element picks the default container for the new file in addPages.
	 */
	protected IStructuredSelection selection;
	protected IWorkbench workbench;

	/**
	 * Initialize the wizard.
	 * 
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		setWindowTitle("Creation of a board's predefined pins");
	}

	/**
	 * Create list of available pin map models.
	 * The list of models is found by extension points and by file search.
	 */

	protected Collection<URI> getPinmapModels(){
		// Registered models come first, then local ones, in the same order createControl fills the
		// model combo; duplicates are kept.
		List<URI> list = new ArrayList<URI>();
		for (ExtensionDescription desc: ModelProvider.getInstance().getModels("pinmap")) {
			list.add(desc.getURI());
		}
		// Local models are relative paths from the target file's folder, and the list is empty
		// while no target file can be built.
		Collection<URI> localModels = getLocalModels(getModelFile(), Arrays.asList(new String[] {"pinmap"}));
		for (URI uri : localModels) {
			list.add(uri);
		}
		return list;
	}

	/**
	 * Loads the model through a fresh resource set anchored at the target file's URI, so relative
	 * local-model URIs resolve from the new file's location. Returns an empty list when there is
	 * no target file, the URI is null, or the loaded resource is missing or empty. Each call
	 * reloads the model, so Package objects from two calls are distinct instances.
	 */
	public Collection<Package> getPackages(URI modelURI){
		List<Package> list = new ArrayList<Package>();
		IFile modelFile = getModelFile();
		if (modelFile != null && modelURI != null) {
			URI fileURI = URI.createPlatformResourceURI(modelFile.getFullPath().toString(), true);
			ResourceSet resourceSet = new ResourceSetImpl();
			Resource resource = resourceSet.createResource(fileURI);
			// The model URI string is taken relative to the new file's resource, which puts the
			// loaded model in the same resource set.
			Resource modelResource = EcoreUtil2.getResource(resource, modelURI.toString());
			if (modelResource == null || modelResource.getContents().isEmpty()) return list;
			// Only the first root object is used, and it is cast to PinmapModel.
			PinmapModel model = (PinmapModel) modelResource.getContents().get(0);

			// Packages of every family are flattened in order, so the same name can appear twice;
			// getPackage then returns the first match.
			for (Family fam: model.getFamilies()) {
				for (Package p: fam.getPackages()) {
					list.add(p);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the last URI segment without its final extension, e.g. ".../boards/myBoard.board"
	 * gives "myBoard" and "a.b.board" gives "a.b". Returns null when the URI has no segments or
	 * the last segment has no dot.
	 */
	private String fileName(URI uri) {
		int len = uri.segmentCount();
		if (len == 0) {
			return null;
		}
		String lastSegment =  uri.segment(len -1);
		int i = lastSegment.lastIndexOf('.');
		if (i < 0) {
			return null;
		}
		return lastSegment.substring(0,i);
	}

	/* Create initial model */
	protected EObject createInitialModel(Resource resource) {
		// The resource argument only supplies the board name; the caller adds the returned root to
		// the resource.
		PinConfigurationComponent config = new PinConfigurationComponent();
		config.setName("pinMapConfig");
		config.addToExportedFeatures("com.st.stellar.pinmap.pincfg");
		Include inc = pinCfgFactory.createInclude();
		try {
			// Percent escapes are decoded, so a %20 in the chosen model URI is stored in the
			// import path as a literal space.
			String decodedUri = URLDecoder.decode(chooseModelPage.getModelURI().toString(), "UTF-8");
			inc.setImportURI(decodedUri);
			Board board = pinCfgFactory.createBoard();
			board.setIncludes(inc);
			board.setName(fileName(resource.getURI()));
			Package p = chooseModelPage.getPackage();
			board.setPackage(p);
			// A Package sits in a Family inside the PinmapModel, the same nesting getPackages
			// walks, so two eContainer steps reach the model whose version goes into the include.
			PinmapModel model = (PinmapModel) p.eContainer().eContainer();
			inc.setVersion(model.getVersion());
			// The version is marked explicitly set, alongside the version value copied from the
			// model.
			inc.setIsSetVersion(true);
			config.setBoard(board);
			return config;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// A null result makes performFinish save the resource with no contents.
			return null;
		}
	}

	/**
	 * Do the work after everything is specified.
	 */
	public boolean performFinish() {
		try {
			// Remember the file.
			IFile modelFile = getModelFile();
			// The file page yields null when no container path has been entered.
			if (modelFile == null) {
				MessageDialog.openError(getShell(), "Create Pinmap Configuration", "No target file or container selected.");
				return false;
			}

			// Do the work within an operation.
			WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
				// The operation runs on the UI thread because the container runs it with fork set
				// to false.
				protected void execute(IProgressMonitor progressMonitor) throws InvocationTargetException {
					try {
						// Ensure the project has an Xtext nature
						try {
							IProject project = modelFile.getProject();
							// A nature failure is only logged, so the file is still created and
							// saved.
							ensureXtextNature(project);
						} catch (Exception e) {
							// Avoid aborting the file creation because of nature issues
							LOG.error("Failed to ensure Xtext nature on project", e);
						}
						// Create a resource set
						ResourceSet resourceSet = new ResourceSetImpl();

						// Get the URI of the model file.
						URI fileURI = URI.createPlatformResourceURI(modelFile.getFullPath().toString(), true);

						// Create the resource
						Resource resource = resourceSet.createResource(fileURI);
						// Add the initial model object to the contents.
						EObject rootObject = createInitialModel(resource);
						// Null only when decoding fails, in which case an empty file is written.
						if (rootObject != null) {
							resource.getContents().add(rootObject);
						}
						// Save the contents of the resource to the file system.
						Map<Object,Object> options = new HashMap<Object,Object>();
						// Written as UTF-8 regardless of the workspace default encoding.
						options.put(XMLResource.OPTION_ENCODING, "UTF-8");
						resource.save(options);
						// The refresh comes after the save.
						ComponentAPI.refreshApplication(resource);
					}
					catch (Exception exception) {
						LOG.error(exception);
						// Wrapping lets the container rethrow the failure; the outer catch logs it
						// and returns false, so the wizard stays open.
						throw new InvocationTargetException(exception);
					}
					finally {
						progressMonitor.done();
					}
				}
			};

			// Not forked and not cancelable.
			getContainer().run(false, false, operation);

			// Select the new file resource in the current view.
			IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
			IWorkbenchPage page = workbenchWindow.getActivePage();
			final IWorkbenchPart activePart = page.getActivePart();
			if (activePart instanceof ISetSelectionTarget) {
				final ISelection targetSelection = new StructuredSelection(modelFile);
				// selectReveal is queued to run later on the display thread rather than during
				// finish.
				getShell().getDisplay().asyncExec
				(new Runnable() {
					public void run() {
						((ISetSelectionTarget)activePart).selectReveal(targetSelection);
					}
				});
			}

			// Open an editor on the new file.
			try {
				// The editor is chosen as the registry's default for the file name, so the .board
				// extension decides which editor opens.
				page.openEditor
				(new FileEditorInput(modelFile),
						workbench.getEditorRegistry().getDefaultEditor(modelFile.getFullPath().toString()).getId());
				return true;
			}
			catch (PartInitException exception) {
				// The file already exists at this point even though finish reports failure.
				MessageDialog.openError(workbenchWindow.getShell(), "Open Editor", exception.getMessage());
				return false;
			}


		}
		catch (Exception exception) {
			LOG.error(exception);
		}
		return false;
	}

	/**
	 * This is the file name page of the wizard. 
	 */
	public class PinCfgFileNamePage extends WizardNewFileCreationPage {
		private PinCfgChooseModelPage chooseModelPage = null;

		public PinCfgFileNamePage(String pageId, IStructuredSelection selection) {
			super(pageId, selection);
		}

		@Override
		protected boolean validatePage() {
			// Any valid change of the name or container refreshes the model page's packages,
			// because loading them depends on the target file's location.
			if (super.validatePage()) {
				if (chooseModelPage != null) {
					// chooseModelPage stays null until addPages links it, and updatePackages
					// itself does nothing before its combo exists.
					chooseModelPage.updatePackages(chooseModelPage.getModelURI());
				}
				return true;
			}
			return false;
		}

		public IFile getModelFile() {
			if (getContainerFullPath() != null) {
				// Joins the chosen container and typed name; the file does not need to exist yet.
				return ResourcesPlugin.getWorkspace().getRoot().getFile(getContainerFullPath().append(getFileName()));
			}
			return null;
		}

		public void setChooseModelPage(PinCfgChooseModelPage choose) {
			chooseModelPage = choose;
		}
	}	

	public class PinCfgChooseModelPage extends WizardPage {
		protected Combo pinmapModelField;
		private Combo packagesField;

		public PinCfgChooseModelPage(String pageId) {
			super(pageId);
		}

		/**
		 * The framework calls this to create the contents of the wizard.
		 */
		public void createControl(Composite parent) {
			// Create the composite.
			Composite composite = new Composite(parent, SWT.NONE);

			// Set up the layout.
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			layout.verticalSpacing = 12;
			composite.setLayout(layout);

			// Set up the layout data.
			GridData compositeData = new GridData();
			compositeData.verticalAlignment = GridData.FILL;
			compositeData.grabExcessVerticalSpace = true;
			compositeData.horizontalAlignment = GridData.FILL;
			composite.setLayoutData(compositeData);

			Label containerLabel = new Label(composite, SWT.LEFT);
			containerLabel.setText("&Pinmap model");

			GridData containerLabelData = new GridData();
			containerLabelData.horizontalAlignment = GridData.FILL;
			containerLabel.setLayoutData(containerLabelData);

			pinmapModelField = new Combo(composite, SWT.BORDER);

			GridData pinmapModelData = new GridData();
			pinmapModelData.horizontalAlignment = GridData.FILL;
			pinmapModelData.grabExcessHorizontalSpace = true;
			pinmapModelField.setLayoutData(pinmapModelData);

			// The default is the last registered model whose "default" value parses as true; a
			// missing key parses as false. For example, with three registered models and only the
			// second flagged, index 1 is selected; with none flagged, item 0 is selected.
			int defaultIndex = -1;
			int index=0;
			for (ExtensionDescription extDesc: ModelProvider.getInstance().getModels("pinmap")) {
				pinmapModelField.add(extDesc.getURI().toString());
				Boolean isDefault = Boolean.parseBoolean((String) extDesc.getKeyValuePairs().get("default"));
				if (isDefault) {
					defaultIndex = index;
				}
				index++;
			}
			// Local models are appended after the registered ones and never become the default.
			Collection<URI> localModels = getLocalModels(getModelFile(), Arrays.asList(new String[] {"pinmap"}));
			for (URI uri : localModels) {
				pinmapModelField.add(uri.toString());
			}
			if (defaultIndex >= 0) {
				pinmapModelField.select(defaultIndex);
			}
			else {
				pinmapModelField.select(0);
			}

			// This listener is added before the validator, so the package list is refreshed before
			// completeness is rechecked.
			pinmapModelField.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					URI model = getModelURI();
					updatePackages(model);
				}
			});

			pinmapModelField.addModifyListener(validator);

			Label packagesLabel = new Label(composite, SWT.LEFT);
			packagesLabel.setText("&Package");

			GridData packagesLabelData = new GridData();
			packagesLabelData.horizontalAlignment = GridData.FILL;
			packagesLabel.setLayoutData(packagesLabelData);

			packagesField = new Combo(composite, SWT.BORDER);

			GridData packagesData = new GridData();
			packagesData.horizontalAlignment = GridData.FILL;
			packagesData.grabExcessHorizontalSpace = true;
			packagesField.setLayoutData(packagesData);

			packagesField.addModifyListener(validator);

			// The package list and the completion state are set once before the control is handed
			// to the framework.
			updatePackages(getModelURI());
			setPageComplete(validatePage());
			setControl(composite);
		}

		/**
		 * Replaces all package names with those of the given model and selects the first; for an
		 * unknown model the list ends up empty and getPackage returns null.
		 */
		protected void updatePackages(URI model) {
			if (packagesField != null) {
				packagesField.removeAll();
				for (Package pac :getPackages(model)) {
					packagesField.add(pac.getName());
				}
				packagesField.select(0);
			}
		}

		/**
		 * Shared by both combos so that editing either one rechecks completion.
		 */
		protected ModifyListener validator = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(validatePage());
			}
		};

		/**
		 * Complete only when the model text matches a known model URI and the package text matches
		 * a package of that model; each check reloads the model.
		 */
		protected boolean validatePage() {			
			return getModelURI() != null && getPackage() != null;
		}

		@Override
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			if (visible) {
				// With a single model there is nothing to choose, so focus goes to the package
				// combo. Otherwise the model combo gets focus. clearSelection only removes text
				// highlighting, not the chosen item.
				if (pinmapModelField.getItemCount() == 1) {
					pinmapModelField.clearSelection();
					packagesField.setFocus();
				}
				else {
					pinmapModelField.setFocus();
					packagesField.clearSelection();
				}
			}
		}

		/**
		 * Matches the combo's text against every candidate URI string, keeping the last equal one;
		 * free text that matches none gives null.
		 */
		public URI getModelURI() {
			URI res = null;
			if (pinmapModelField != null) {
				String label = pinmapModelField.getText();
				for (URI name : getPinmapModels()) {
					if (name.toString().equals(label)) {
						res = name;
					}
				}
			}
			return res;
		}

		public Package getPackage() {
			// Assumes createControl has run, since packagesField is used directly.
			String label = packagesField.getText();
			Collection<Package> packs = getPackages(getModelURI());

			for (Package pac : packs) {
				if (pac.getName().equals(label)) {
					return pac;
				}
			}
			return null;
		}

		protected String getLabel(String typeName) {
			return typeName;
		}


	}

	public void addPages() {
		newFileCreationPage = new PinCfgFileNamePage("Whatever", selection);
		newFileCreationPage.setTitle("Board predefined pin mapping");
		newFileCreationPage.setDescription("Creation of a board's predefined pins");
		newFileCreationPage.setFileName("myBoard.board");
		addPage(newFileCreationPage);

		// Only the first selected element counts: a file is replaced by its parent, and only a
		// folder or project becomes the default container.
		if (selection != null && !selection.isEmpty())  {
			Object selectedElement = selection.iterator().next(); 
			if (selectedElement instanceof IResource) {
				IResource parent = (IResource)selectedElement;
				if (parent.getType() == IResource.FILE) {
					parent = parent.getParent();
				}
				if (parent instanceof IFolder || parent instanceof IProject) {
					newFileCreationPage.setContainerFullPath(parent.getFullPath());

					// Ensure a default model name
					String defaultModelBaseFilename = "myBoard";
					String defaultModelFilenameExtension = "board";
					String modelFilename = defaultModelBaseFilename + "." + defaultModelFilenameExtension;
					// Probes for a free name, e.g. if myBoard.board and myBoard1.board exist, the
					// loop settles on myBoard2.board.
					for (int i = 1; ((IContainer)parent).findMember(modelFilename) != null; ++i) {
						modelFilename = defaultModelBaseFilename + i + "." + defaultModelFilenameExtension;
					}
					newFileCreationPage.setFileName(modelFilename);
				}
			}
		}
		// page selection of model + package

		chooseModelPage = new PinCfgChooseModelPage("Whatever2");
		chooseModelPage.setTitle("Pinmap model");
		chooseModelPage.setDescription("Select your board MCU pinmap model and a package");
		// Linking lets file-page validation refresh the model page's packages.
		newFileCreationPage.setChooseModelPage(chooseModelPage);
		addPage(chooseModelPage);
	}

	/**
	 * Depends on addPages having created newFileCreationPage.
	 */
	public IFile getModelFile() {
		return newFileCreationPage.getModelFile();
	}

	/**
	 * Collects every file whose extension is in the given list. It returns false for files, which
	 * have no children, and true for containers so the walk descends. An extensionless file yields
	 * a null extension and is never collected.
	 */
	static class ProjectVisitor implements  IResourceProxyVisitor {
		List<IResource> _list;
		List<String> _extensions;

		ProjectVisitor(List<IResource> list, List<String> extensions){
			_list = list;
			_extensions = extensions;
		}

		public boolean visit(IResourceProxy proxy) throws CoreException {
			if ( proxy.getType() == IResource.FILE ) {
				String ext = new Path(proxy.getName()).getFileExtension();
				if ( _extensions.contains(ext)){
					_list.add(proxy.requestResource());
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * Collect a list of file resource in the current project that have an extension in extensions.
	 */

	public Collection<URI> getLocalModels(IFile resource, List<String> extensions) {
		List<IResource> list = new ArrayList<IResource>();
		IFile file = resource;
		if (file == null) return new ArrayList<URI>();
		IProject project = file.getProject();
		ProjectVisitor visitor = new ProjectVisitor(list,extensions);

		List<URI> handles = new ArrayList<URI>();
		try {
			// The walk covers the whole project of the given file.
			project.accept(visitor, IContainer.NONE);
		} 
		catch (CoreException e) {
			LOG.error(e.getMessage());
			return handles;
		}
		Iterator<IResource> iter = list.iterator();
		while (iter.hasNext()) {
			IFile f = (IFile) iter.next();
			try {
				// The relative path is URL-decoded before it is turned into a file URI.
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
	 * Ensure the given project is configured with an Xtext nature.
	 *
	 * Errors are logged and rethrown to the caller.
	 */
	private void ensureXtextNature(IProject project) throws CoreException {
	    if (project == null) return;
	    // Xtext natures to ensure
	    final String[] XTEXT_NATURES = new String[] {
	        "org.eclipse.xtext.ui.shared.xtextNature",
	        "org.eclipse.xtext.ui.xtextNature"
	    };
	    try {
	        if (!project.isAccessible()) return;
	        // Check if any Xtext nature is already present
	        for (String n : XTEXT_NATURES) {
	            if (project.hasNature(n)) {
	                LOG.debug("Project " + project.getName() + " already has Xtext nature: " + n);
	                return;
	            }
	        }
	        // Add the shared Xtext nature
	        final String toAdd = XTEXT_NATURES[0];
	        IProjectDescription description = project.getDescription();
	        String[] prevNatures = description.getNatureIds();
	        // Guards against a null nature array so the copy below always has a previous length.
	        if (prevNatures == null) prevNatures = new String[0];
	        String[] newNatures = Arrays.copyOf(prevNatures, prevNatures.length + 1);
	        newNatures[prevNatures.length] = toAdd;
	        description.setNatureIds(newNatures);
	        // No progress monitor is passed for the description update.
	        project.setDescription(description, null);
	        LOG.info("Added Xtext nature '" + toAdd + "' to project " + project.getName());
	    } catch (CoreException e) {
	        LOG.error("Could not ensure Xtext nature on project " + (project != null ? project.getName() : "null"), e);
	        throw e;
	    }
	}
}
