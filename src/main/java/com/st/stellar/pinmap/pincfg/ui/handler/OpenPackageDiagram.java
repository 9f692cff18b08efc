/*
 * E4 command that opens the GLSP package diagram editor for the pin configuration in the active
 * Xtext editor, then moves a part labelled "Web Browser" into its own stack beside the primary
 * stack. canExecute and execute both go through getPinSettings, which reads the PinSettings root
 * of the document under a read-only unit of work. execute first copies the model service, part
 * service and application into fields, because splitWindow reads them from there rather than
 * taking parameters. The diagram opens on the workspace file that getPinCfgFile derives from the
 * model's resource URI. It is refused when the resource has errors or when the board has no
 * package.
 */
package com.st.stellar.pinmap.pincfg.ui.handler;

import com.google.inject.Inject;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSettings;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.impl.BasicFactoryImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.utils.EditorUtils;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;

@SuppressWarnings("all")
public class OpenPackageDiagram {
  /**
   * These three fields are filled by execute; splitWindow reads them, so it works only after
   * execute has stored them.
   */
  private EModelService modelService;
  
  private EPartService partService;
  
  private MApplication application;
  
  /**
   * Injected, but execute and getHtmlFile both replace it with PinCfgHelper.instance before using
   * it.
   */
  @Inject
  @Extension
  private PinCfgHelper pinCfgHelper;
  
  private static final Logger LOG = Logger.getLogger(OpenPackageDiagram.class);
  
  /**
   * Element id of the stack that splitWindow looks up in the application model and places on the
   * left of the new split.
   */
  private static final String ID_STACK = "org.eclipse.e4.primaryDataStack";
  
  /**
   * Enabled only while the active Xtext editor's document has a root with a pin setting; an empty
   * document or a missing setting disables the command.
   */
  @CanExecute
  public boolean canExecute() {
    final XtextEditor xtextEditor = EditorUtils.getActiveXtextEditor();
    if ((xtextEditor != null)) {
      final IXtextDocument document = xtextEditor.getDocument();
      final PinSettings pinSettings = this.getPinSettings(document);
      return (pinSettings != null);
    }
    return false;
  }
  
  @Execute
  public void execute(final EModelService modelService, final EPartService partService, final MApplication application) {
    this.modelService = modelService;
    this.application = application;
    this.partService = partService;
    this.pinCfgHelper = PinCfgHelper.instance;
    final XtextEditor xtextEditor = EditorUtils.getActiveXtextEditor();
    if ((xtextEditor != null)) {
      final IXtextDocument document = xtextEditor.getDocument();
      final PinSettings pinSettings = this.getPinSettings(document);
      // A null result means the root has no pin setting, so no diagram can be drawn; the user is
      // told and the command stops.
      if ((pinSettings == null)) {
        MessageDialog.openError(
          PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
          "Open Package Diagram", 
          "Cannot open diagram on Hardware board configuration file...");
        return;
      }
      // Any error recorded on the resource blocks the diagram. The message names the file by its
      // decoded platform path.
      final int errorCount = pinSettings.eResource().getErrors().size();
      final boolean hasErrors = (errorCount > 0);
      if (hasErrors) {
        MessageDialog.openError(
          PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
          "Open Package Diagram", 
          NLS.bind("There are errors in the configuration file \'\'{0}\'\'\n\nPackage diagram is not updated", 
            pinSettings.eResource().getURI().toPlatformString(true)));
        return;
      }
      // getBoard is a static helper. When the board has no package, the command returns without
      // showing a message.
      final com.st.stellar.pinmap.pinmapDsl.Package pkg = PinCfgHelper.getBoard(pinSettings).getPackage();
      final boolean packageMissing = (pkg == null);
      if (packageMissing) {
        return;
      }
      final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      try {
        {
          // With MATCH_INPUT | MATCH_ID, an editor already open with this id on the same file is
          // activated instead of opening a second one.
          final String editorId = "com.st.stellar.pinmap.pincfg.glsp.editor.PinCfgGLSPDiagramEditor";
          // The diagram is opened on the same workspace file as the text model, so the file must
          // exist in the workspace.
          final IFile file = this.getPinCfgFile(pinSettings);
          final boolean exists = file.exists();
          if (exists) {
            final FileEditorInput input = new FileEditorInput(file);
            page.openEditor(input, editorId, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
          } else {
            MessageDialog.openError(
              PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
              "Open Package Diagram", 
              NLS.bind(
                "Cannot open \'\'{0}\'\'\n\n Pinmap configuration diagram...\n\n", 
                file.toString().replace("L/", "")));
            return;
          }
          // Reached only when openEditor did not throw, because a PartInitException jumps to the
          // catch and skips the split.
          this.splitWindow();
        }
      } catch (final Throwable _t) {
        // A PartInitException is only logged. Any other throwable is rethrown as it is through
        // sneakyThrow, without being wrapped or declared.
        if (_t instanceof PartInitException) {
          final PartInitException e = (PartInitException)_t;
          OpenPackageDiagram.LOG.error(e.getMessage());
        } else {
          throw Exceptions.sneakyThrow(_t);
        }
      }
    }
  }
  
  /**
   * Maps the model's EMF URI to a workspace file. Normalizing through the resource set's URI
   * converter applies any URI mappings first. toPlatformString(true) then gives the decoded
   * workspace path, for example platform:/resource/proj/a.cfg becomes /proj/a.cfg. The returned
   * handle may point to a file that does not exist, which is why execute checks exists().
   */
  public IFile getPinCfgFile(final PinSettings pinSettings) {
    IFile _xblockexpression = null;
    {
      URI uri = pinSettings.eResource().getURI();
      uri = pinSettings.eResource().getResourceSet().getURIConverter().normalize(uri);
      final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
      final String platformString = uri.toPlatformString(true);
      final Path path = new Path(platformString);
      final IFile res = root.getFile(path);
      _xblockexpression = res;
    }
    return _xblockexpression;
  }
  
  /**
   * readOnly passes the current XtextResource to the unit of work. The first root object is taken
   * as a PinConfiguration, and its pin setting is returned, or null when the contents are empty or
   * no setting is set.
   */
  public PinSettings getPinSettings(final IXtextDocument document) {
    PinSettings _xblockexpression = null;
    {
      final IUnitOfWork<PinSettings, XtextResource> _function = new IUnitOfWork<PinSettings, XtextResource>() {
        @Override
        public PinSettings exec(final XtextResource state) throws Exception {
          PinSettings _xblockexpression = null;
          {
            PinSettings rootObject = null;
            final EList<EObject> contents = state.getContents();
            final boolean empty = contents.isEmpty();
            final boolean _not = (!empty);
            if (_not) {
              final PinConfiguration cfg = ((PinConfiguration) contents.get(0));
              final PinSettings setting = cfg.getPinSetting();
              final boolean _notEquals = (setting != null);
              if (_notEquals) {
                rootObject = cfg.getPinSetting();
              }
            }
            _xblockexpression = rootObject;
          }
          return _xblockexpression;
        }
      };
      _xblockexpression = document.<PinSettings>readOnly(_function);
    }
    return _xblockexpression;
  }
  
  /**
   * Returns true only when a new sash was built. It returns false when no part has the label "Web
   * Browser", when the primary stack is not found, or when the browser's parent already has
   * container data.
   */
  public boolean splitWindow() {
    boolean _xblockexpression = false;
    {
      final MUIElement found = this.modelService.find(OpenPackageDiagram.ID_STACK, this.application);
      final MPartStack stack = ((MPartStack) found);
      final Collection<MPart> parts = this.partService.getParts();
      MPart _browserPart = null;
      // No early exit, so if several parts carry this label, the last one in the part service's
      // order is used.
      for (final MPart p : parts) {
        boolean _equals = "Web Browser".equals(p.getLabel());
        if (_equals) {
          _browserPart = p;
        }
      }
      final MPart browserPart = _browserPart;
      boolean _xifexpression = false;
      if (((browserPart != null) && (stack != null))) {
        boolean _xblockexpression_1 = false;
        {
          final MElementContainer<MUIElement> curParent = stack.getParent();
          final MElementContainer<MUIElement> browserParent = browserPart.getParent();
          boolean _xifexpression_1 = false;
          // A split is built only when the browser's parent has null or empty container data; a
          // parent that already has data is left as it is.
          if (((browserParent.getContainerData() == null) || browserParent.getContainerData().isEmpty())) {
            boolean _xblockexpression_2 = false;
            {
              final MPartSashContainer newSash = BasicFactoryImpl.eINSTANCE.createPartSashContainer();
              newSash.setElementId("newSashContainer");
              newSash.setHorizontal(true);
              // The new horizontal sash goes under the stack's current parent, and then the stack
              // is added to the sash. Adding an element to another container's children removes it
              // from its old container.
              curParent.getChildren().add(newSash);
              newSash.getChildren().add(stack);
              // Both stacks get the weight "5000", so the horizontal sash divides its width
              // equally between the editor stack and the browser stack.
              stack.setContainerData("5000");
              final MPartStack newstack = BasicFactoryImpl.eINSTANCE.createPartStack();
              newstack.setElementId("newPartStack");
              // The browser part moves into a new stack on the right and is selected there, so it
              // is the visible part of that stack.
              newstack.getChildren().add(browserPart);
              newstack.setSelectedElement(browserPart);
              newstack.setContainerData("5000");
              _xblockexpression_2 = newSash.getChildren().add(newstack);
            }
            _xifexpression_1 = _xblockexpression_2;
          }
          _xblockexpression_1 = _xifexpression_1;
        }
        _xifexpression = _xblockexpression_1;
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
  
  /**
   * Resets the helper to the shared instance, then asks it for the generated file of kind "html"
   * belonging to these pin settings.
   */
  public IFile getHtmlFile(final PinSettings pinSettings) {
    IFile _xblockexpression = null;
    {
      this.pinCfgHelper = PinCfgHelper.instance;
      final IFile ifile = this.pinCfgHelper.getGenerationFile(pinSettings, "html");
      _xblockexpression = ifile;
    }
    return _xblockexpression;
  }
}
