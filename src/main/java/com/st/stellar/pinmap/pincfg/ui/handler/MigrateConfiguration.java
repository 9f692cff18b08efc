/*
 * Eclipse e4 command handler that migrates the pin configuration under the caret in the active
 * Xtext editor to version "2.0.0". canExecute reads the document read-only, finds the enclosing
 * PinConfiguration and enables the command when that configuration sets no version or its version
 * differs from the one in the file it includes. execute asks for confirmation and builds a
 * pin-name to pad-name map from the package's pins. It then copies the source file to a sibling
 * ".old" backup and rewrites the original from that backup line by line, patching include and
 * Board versions and the identifier after "->". Finally it refreshes the project and runs the
 * Xtext format command.
 */
package com.st.stellar.pinmap.pincfg.ui.handler;

import com.google.inject.Inject;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;
import com.st.stellar.pinmap.pinmapDsl.PinmapModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.resource.EObjectAtOffsetHelper;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.utils.EditorUtils;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * Besides the helper reference, the only instance state is the canExecute flag, and both are
 * reassigned at the start of every canExecute call.
 */
@SuppressWarnings("all")
public class MigrateConfiguration {
  /**
   * Although marked for injection, this field is overwritten with PinCfgHelper.instance at the
   * start of execute and canExecute, so the anonymous classes always use that shared helper.
   */
  @Inject
  @Extension
  private PinCfgHelper pinCfgHelper;

  /**
   * Written from inside the read-only unit of work and then returned by canExecute. It is reset to
   * false before each check, so a value from an earlier evaluation never carries over.
   */
  private boolean canExecute = true;

  private final static Logger LOG = Logger.getLogger(MigrateConfiguration.class.toString());

  /**
   * Walks workbench, active window, active page and active editor, stopping silently at the first
   * missing link. It refreshes the owning project only when the editor input is a file input. The
   * result is always null. A CoreException from the refresh is swallowed, and any other throwable
   * is rethrown unchecked.
   */
  public static Object refreshProject() {
    Object _xblockexpression = null;
    {
      final IWorkbench wb = PlatformUI.getWorkbench();
      Object _xifexpression = null;
      if ((wb != null)) {
        Object _xblockexpression_1 = null;
        {
          final IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
          Object _xifexpression_1 = null;
          if ((win != null)) {
            Object _xblockexpression_2 = null;
            {
              final IWorkbenchPage page = win.getActivePage();
              Object _xifexpression_2 = null;
              if ((page != null)) {
                Object _xblockexpression_3 = null;
                {
                  final IEditorPart part = page.getActiveEditor();
                  Object _xifexpression_3 = null;
                  if ((part != null)) {
                    Object _xblockexpression_4 = null;
                    {
                      final IEditorInput input = part.getEditorInput();
                      Object _xifexpression_4 = null;
                      boolean _isInstance = IFileEditorInput.class.isInstance(input);
                      if (_isInstance) {
                        Object _xblockexpression_5 = null;
                        {
                          final IFileEditorInput fei = IFileEditorInput.class.cast(input);
                          final IProject project = fei.getFile().getProject();
                          Object _xtrycatchfinallyexpression = null;
                          try {
                            // The migration writes through java.io directly to disk, so a
                            // full-depth refresh is what lets the workspace and open editors see
                            // the rewritten file and the new backup.
                            project.refreshLocal(IResource.DEPTH_INFINITE, null);
                          } catch (final Throwable _t) {
                            if (_t instanceof CoreException) {
                              final CoreException e = (CoreException)_t;
                            } else {
                              throw Exceptions.sneakyThrow(_t);
                            }
                          }
                          _xblockexpression_5 = _xtrycatchfinallyexpression;
                        }
                        _xifexpression_4 = _xblockexpression_5;
                      }
                      _xblockexpression_4 = _xifexpression_4;
                    }
                    _xifexpression_3 = _xblockexpression_4;
                  }
                  _xblockexpression_3 = _xifexpression_3;
                }
                _xifexpression_2 = _xblockexpression_3;
              }
              _xblockexpression_2 = _xifexpression_2;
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
   * Does nothing when no Xtext editor is active. Otherwise it runs two successive document
   * modifications: the first finds the configuration at the caret and migrates it on disk, and the
   * second formats the editor content.
   */
  @Execute
  public void execute(final EModelService modelService, final EPartService partService, final MApplication application) {
    this.pinCfgHelper = PinCfgHelper.instance;
    final XtextEditor editor = EditorUtils.getActiveXtextEditor();
    if ((editor != null)) {
      final ISelectionProvider provider = editor.getSelectionProvider();
      final ISelection selection = provider.getSelection();
      // The selection's offset is used as the caret position for locating the enclosing
      // configuration.
      final ITextSelection textSelection = ((ITextSelection) selection);
      final IXtextDocument document = editor.getDocument();
      final IUnitOfWork<XtextResource, XtextResource> _function = new IUnitOfWork<XtextResource, XtextResource>() {
        @Override
        public XtextResource exec(final XtextResource state) throws Exception {
          XtextResource _xblockexpression = null;
          {
            try {
              // getElementAt yields null when the caret is not inside any PinConfiguration, and
              // then no dialog is shown.
              final PinConfiguration currentConfiguration = MigrateConfiguration.this.getElementAt(state, textSelection.getOffset());
              if ((currentConfiguration != null)) {
                // The string passed here becomes the dialog's message text, while the dialog title
                // is fixed inside migrateProject.
                MigrateConfiguration.migrateProject(currentConfiguration, "Pinmap configuration is going to be migrated to latest version. Do you agree?");
              }
            } catch (final Throwable _t) {
              // A BadLocationException is swallowed. Any other throwable is rethrown unchecked
              // through sneakyThrow.
              if (_t instanceof BadLocationException) {
                final BadLocationException e = (BadLocationException)_t;
              } else {
                throw Exceptions.sneakyThrow(_t);
              }
            }
            _xblockexpression = state;
          }
          return _xblockexpression;
        }
      };
      document.<XtextResource>modify(_function);
      final IXtextDocument document2 = editor.getDocument();
      final IUnitOfWork<XtextResource, XtextResource> _function_1 = new IUnitOfWork<XtextResource, XtextResource>() {
        @Override
        public XtextResource exec(final XtextResource state) throws Exception {
          XtextResource _xblockexpression = null;
          {
            final IHandlerService hs = PlatformUI.getWorkbench().getService(IHandlerService.class);
            try {
              // Runs the Xtext format command on the active editor. Any exception is printed and
              // otherwise ignored.
              hs.executeCommand("org.eclipse.xtext.ui.FormatAction", null);
            } catch (final Throwable _t) {
              if (_t instanceof Exception) {
                final Exception e = (Exception)_t;
                e.printStackTrace();
              } else {
                throw Exceptions.sneakyThrow(_t);
              }
            }
            _xblockexpression = state;
          }
          return _xblockexpression;
        }
      };
      document2.<XtextResource>modify(_function_1);
    }
  }

  /**
   * Resets the flag, then evaluates it inside a read-only unit of work. With a pin setting, the
   * included board's version is compared with the includes version of the board file it points to.
   * With only a board, the includes version is compared with the version of the referenced pinmap
   * model. Example: a configuration declaring "1.0.0" whose referenced file says "2.0.0" yields
   * true, while "2.0.0" on both sides yields false.
   */
  @CanExecute
  public boolean canExecute() {
    boolean _xblockexpression = false;
    {
      this.pinCfgHelper = PinCfgHelper.instance;
      this.canExecute = false;
      final XtextEditor editor = EditorUtils.getActiveXtextEditor();
      if ((editor != null)) {
        final ISelectionProvider provider = editor.getSelectionProvider();
        final ISelection selection = provider.getSelection();
        final ITextSelection textSelection = ((ITextSelection) selection);
        final IXtextDocument document = editor.getDocument();
        final MigrateConfiguration.VersionProvider _function = new MigrateConfiguration.VersionProvider() {
          @Override
          public XtextResource exec(final XtextResource state) throws Exception {
            XtextResource _xblockexpression = null;
            {
              try {
                // Cleared again inside the unit of work so that an exception thrown part-way
                // through leaves the command disabled.
                MigrateConfiguration.this.canExecute = false;
                final PinConfiguration currentConfiguration = MigrateConfiguration.this.getElementAt(state, textSelection.getOffset());
                if ((currentConfiguration != null)) {
                  final PinSettings ps = currentConfiguration.getPinSetting();
                  final boolean hasPinSetting = (ps != null);
                  if (hasPinSetting) {
                    // Enabled as soon as a pin setting exists. This stays true when the included
                    // board sets no version, and only the version comparison below can turn it
                    // off.
                    MigrateConfiguration.this.canExecute = true;
                    final boolean _isIsSetVersion = currentConfiguration.getPinSetting().getIncludedBoard().isIsSetVersion();
                    if (_isIsSetVersion) {
                      final String configVersion = currentConfiguration.getPinSetting().getIncludedBoard().getVersion();
                      final String boardVersion = this.getPinSettingVersion(currentConfiguration);
                      // Objects.equals tolerates null on either side. Two null versions count as
                      // equal and disable the command.
                      boolean _equals = Objects.equals(boardVersion, configVersion);
                      boolean _not = (!_equals);
                      MigrateConfiguration.this.canExecute = _not;
                    }
                  } else {
                    final Board board = currentConfiguration.getBoard();
                    final boolean _notEquals = (board != null);
                    if (_notEquals) {
                      MigrateConfiguration.this.canExecute = true;
                      final boolean _isIsSetVersion_1 = currentConfiguration.getBoard().getIncludes().isIsSetVersion();
                      if (_isIsSetVersion_1) {
                        final String pinmapModelVersion = this.getBoardVersion(currentConfiguration);
                        String _elvis = null;
                        String _version = currentConfiguration.getBoard().getIncludes().getVersion();
                        if (_version != null) {
                          _elvis = _version;
                        } else {
                          // A missing includes version is treated as "" so the equals call cannot
                          // fail. If the pinmap model version is null, "" does not equal it and
                          // the command stays enabled.
                          _elvis = "";
                        }
                        final String usedVersion = _elvis;
                        boolean _equals_1 = usedVersion.equals(pinmapModelVersion);
                        boolean _not_1 = (!_equals_1);
                        MigrateConfiguration.this.canExecute = _not_1;
                      }
                    }
                  }
                }
              } catch (final Throwable _t) {
                if (_t instanceof BadLocationException) {
                  final BadLocationException e = (BadLocationException)_t;
                } else {
                  throw Exceptions.sneakyThrow(_t);
                }
              }
              _xblockexpression = state;
            }
            return _xblockexpression;
          }

          // Loads the resource named by the included board's import URI, resolved against the
          // current configuration's resource. Only the first root object is examined, so the
          // resource needs at least one. A root that is not a PinConfiguration yields "".
          @Override
          public String getPinSettingVersion(final PinConfiguration currentConfiguration) {
            String _xblockexpression = null;
            {
              final PinSettings ps = currentConfiguration.getPinSetting();
              final Resource resource = PinCfgHelper.getResource(currentConfiguration.eResource(), ps.getIncludedBoard().getImportURI());
              final boolean _isInstance = PinConfiguration.class.isInstance(resource.getContents().get(0));
              if (_isInstance) {
                final PinConfiguration boardConfig = PinConfiguration.class.cast(resource.getContents().get(0));
                return MigrateConfiguration.this.pinCfgHelper.getIncludes(boardConfig).getVersion();
              }
              _xblockexpression = "";
            }
            return _xblockexpression;
          }

          // Same lookup as getPinSettingVersion, but through the board's includes import URI,
          // expecting a PinmapModel root whose own version is returned. Any other root type yields
          // "".
          @Override
          public String getBoardVersion(final PinConfiguration currentConfiguration) {
            String _xblockexpression = null;
            {
              final Board board = currentConfiguration.getBoard();
              final Resource resource = PinCfgHelper.getResource(currentConfiguration.eResource(), board.getIncludes().getImportURI());
              final boolean _isInstance = PinmapModel.class.isInstance(resource.getContents().get(0));
              if (_isInstance) {
                final PinmapModel pinmapModel = PinmapModel.class.cast(resource.getContents().get(0));
                final String pinmapModelVersion = pinmapModel.getVersion();
                return pinmapModelVersion;
              }
              _xblockexpression = "";
            }
            return _xblockexpression;
          }
        };
        // readOnly runs the unit of work synchronously. Its return value is ignored, and the
        // outcome reaches the caller only through the canExecute field read next.
        document.<XtextResource>readOnly(_function);
      }
      _xblockexpression = this.canExecute;
    }
    return _xblockexpression;
  }

  /**
   * Resolves the innermost model element at the offset and climbs to its enclosing
   * PinConfiguration. The final isInstance check also covers null, because isInstance(null) is
   * false.
   */
  public PinConfiguration getElementAt(final XtextResource state, final int offsetStart) {
    final EObjectAtOffsetHelper objectAtHelper = new EObjectAtOffsetHelper();
    EObject element = objectAtHelper.resolveContainedElementAt(state, offsetStart);
    if ((element != null)) {
      element = this.getPinConfiguration(element);
    }
    final boolean _isInstance = PinConfiguration.class.isInstance(element);
    if (_isInstance) {
      return PinConfiguration.class.cast(element);
    }
    return null;
  }

  /**
   * Returns the element itself when it already is a PinConfiguration. Otherwise it follows
   * eContainer upward and returns null once the root is passed without a match.
   */
  public PinConfiguration getPinConfiguration(final EObject element) {
    EObject container = element;
    while (((container != null) && (!PinConfiguration.class.isInstance(container)))) {
      {
        container = container.eContainer();
      }
    }
    if ((container instanceof PinConfiguration)) {
      return ((PinConfiguration)container);
    } else {
      return null;
    }
  }

  /**
   * Returns true when the board resolved from the pin setting was loaded from a platform:/plugin
   * URI. Returns false for a null pin setting.
   */
  public boolean isPlatformPlugin(final PinSettings ps) {
    if ((ps == null)) {
      return false;
    }
    final Board board = PinCfgHelper.getBoard(ps);
    final URI sourceURI = board.eResource().getURI();
    return sourceURI.isPlatformPlugin();
  }

  /**
   * Normalizes the resource URI through the resource set's converter before choosing a branch. A
   * platform URI is turned into a workspace-relative path, and otherwise the file string is used
   * as the workspace path.
   */
  public static IFile getGpioFile(final PinConfiguration configuration) {
    IFile _xblockexpression = null;
    {
      URI uri = configuration.eResource().getURI();
      uri = configuration.eResource().getResourceSet().getURIConverter().normalize(uri);
      IFile res = null;
      boolean _isPlatform = uri.isPlatform();
      if (_isPlatform) {
        final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        final String platformString = uri.toPlatformString(true);
        final Path path = new Path(platformString);
        res = root.getFile(path);
      } else {
        final IWorkspaceRoot root_1 = ResourcesPlugin.getWorkspace().getRoot();
        final String fileString = uri.toFileString();
        final Path path_1 = new Path(fileString);
        res = root_1.getFile(path_1);
      }
      _xblockexpression = res;
    }
    return _xblockexpression;
  }

  /**
   * Returns without showing anything for a null configuration. After the user confirms, each pin
   * name is mapped to the name of the pad referenced by its first configuration. Only pins whose
   * first configuration is a ConfigurablePin get an entry, and a later pin with the same name
   * overwrites an earlier one.
   */
  public static void migrateProject(final PinConfiguration currentConfiguration, final String title) {
    if ((currentConfiguration == null)) {
      return;
    }
    final boolean confirmed = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Migrate configuration", title);
    if (confirmed) {
      final HashMap<String, String> pinToPadMap = new HashMap<String, String>();
      final com.st.stellar.pinmap.pinmapDsl.Package pack = PinCfgHelper.instance.getPack(currentConfiguration);
      final Functions.Function1<Pin, String> _function = (Pin pin) -> {
        return pin.getName();
      };
      final List<Pin> sortedPins = IterableExtensions.<Pin, String>sortBy(pack.getPins(), _function);
      for (final Pin pin : sortedPins) {
        {
          // Requires every pin in the package to have at least one configuration. An empty list
          // throws here.
          final PinConfig pinConfig = pin.getPinConfigurations().get(0);
          final boolean _isInstance = ConfigurablePin.class.isInstance(pinConfig);
          if (_isInstance) {
            final ConfigurablePin config = ConfigurablePin.class.cast(pinConfig);
            pinToPadMap.put(pin.getName(), config.getRef().getName());
          }
        }
      }
      URI uri = currentConfiguration.eResource().getURI();
      uri = currentConfiguration.eResource().getResourceSet().getURIConverter().normalize(uri);
      IFile file = null;
      boolean _isPlatform = uri.isPlatform();
      if (_isPlatform) {
        final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        final String platformString = uri.toPlatformString(true);
        final Path path = new Path(platformString);
        file = root.getFile(path);
        // In the platform branch, getLocation supplies the absolute file-system path handed to
        // java.io.
        final IPath location = file.getLocation();
        final String oldFile = location.toOSString();
        // Example: ".../board.pincfg" becomes ".../board.old". The original text is copied to this
        // backup first, and the backup is then read back to rewrite the original.
        final String newFile = MigrateConfiguration.replaceFileExtension(oldFile, "old");
        MigrateConfiguration.convertPinsToPads(oldFile, newFile, currentConfiguration, pinToPadMap);
      } else {
        final IWorkspaceRoot root_1 = ResourcesPlugin.getWorkspace().getRoot();
        final String fileString = uri.toFileString();
        final Path path_1 = new Path(fileString);
        file = root_1.getFile(path_1);
        // In this branch, getFullPath gives the workspace-relative path, and its OS string is
        // handed to java.io as is.
        final IPath location_1 = file.getFullPath();
        final String oldFile_1 = location_1.toOSString();
        final String newFile_1 = MigrateConfiguration.replaceFileExtension(oldFile_1, "old");
        MigrateConfiguration.convertPinsToPads(oldFile_1, newFile_1, currentConfiguration, pinToPadMap);
      }
      MigrateConfiguration.refreshProject();
    }
  }

  /**
   * Prefixes the extension with a dot if it lacks one, then replaces everything from the last
   * period on. Examples: ("a/b.txt", "old") gives "a/b.old", and (".cfg", "old") gives ".cfg.old"
   * because a period at index 0 counts as no extension. The last period anywhere in the path is
   * used, so "a.b/c" gives "a.old".
   */
  public static String replaceFileExtension(final String filePath, final String ext) {
    String newExtension = ext;
    boolean _startsWith = newExtension.startsWith(".");
    boolean _not = (!_startsWith);
    if (_not) {
      StringConcatenation _builder = new StringConcatenation();
      _builder.append(".");
      _builder.append(newExtension);
      newExtension = _builder.toString();
    }
    final int lastPeriodIndex = filePath.lastIndexOf(".");
    if ((lastPeriodIndex <= 0)) {
      StringConcatenation _builder_1 = new StringConcatenation();
      _builder_1.append(filePath);
      _builder_1.append(newExtension);
      return _builder_1.toString();
    }
    final String base = filePath.substring(0, lastPeriodIndex);
    StringConcatenation _builder_2 = new StringConcatenation();
    _builder_2.append(base);
    _builder_2.append(newExtension);
    return _builder_2.toString();
  }

  public static String replacePinLine(final String line, final HashMap<String, String> pinToPadMap) {
    String _xblockexpression = null;
    {
      String result = line;
      // The prefix must be followed by at least one whitespace character, then an identifier, "->"
      // and a second identifier, which is group 3. Example: with PB3 mapped to PAD7, "  gpio1 ->
      // PB3;" becomes "  gpio1 -> PAD7;". A line starting with the identifier in column 0 does not
      // match and is returned unchanged.
      final Pattern pattern = Pattern.compile("^(.*)\\s+([a-zA-Z_0-9]+)\\s*->\\s*([a-zA-Z_0-9]+)\\s*.*$");
      final Matcher matcher = pattern.matcher(result);
      boolean _find = matcher.find();
      if (_find) {
        final String pinName = matcher.group(3);
        final String pad = pinToPadMap.get(pinName);
        if ((pad != null)) {
          StringConcatenation _builder = new StringConcatenation();
          _builder.append(pinName);
          _builder.append(" replaced by ");
          _builder.append(pad);
          MigrateConfiguration.LOG.info(_builder);
          // Only the span of group 3 is spliced, so the spacing and the text after it are kept
          // exactly. Identifiers missing from the map leave the line untouched.
          result = result.substring(0, matcher.start(3)) + pad + result.substring(matcher.end(3));
        }
      }
      _xblockexpression = result;
    }
    return _xblockexpression;
  }

  /**
   * Copies the input file to the output file as a backup, then rewrites the
   * input file from that copy with updated versions and pins mapped to pads.
   */
  public static void convertPinsToPads(final String inputFilePath, final String outputFilePath, final PinConfiguration configuration, final HashMap<String, String> pinToPadMap) {
    // First pass: copies the input verbatim into the backup path. A missing input file also ends
    // up in the IOException branch below, because sneakyThrow rethrows the original
    // FileNotFoundException.
    try (BufferedReader br = new Functions.Function0<BufferedReader>() {
          @Override
          public BufferedReader apply() {
            try {
              FileReader _fileReader = new FileReader(inputFilePath);
              return new BufferedReader(_fileReader);
            } catch(Throwable _e) {
              throw Exceptions.sneakyThrow(_e);
            }
          }
        }.apply();
    BufferedWriter bw = new Functions.Function0<BufferedWriter>() {
          @Override
          public BufferedWriter apply() {
            try {
              FileWriter _fileWriter = new FileWriter(outputFilePath);
              return new BufferedWriter(_fileWriter);
            } catch(Throwable _e) {
              throw Exceptions.sneakyThrow(_e);
            }
          }
        }.apply()) {
      String line = "";
      while (((line = br.readLine()) != null)) {
        {
          bw.write(line);
          bw.newLine();
        }
      }
    } catch (final Throwable _t) {
      if (_t instanceof IOException) {
        final IOException e = (IOException)_t;
        e.printStackTrace();
        // Returning here skips the second pass, so the input is never opened for writing, and
        // thereby truncated, when the backup could not be made.
        return;
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    // Second pass: reads the backup and overwrites the input. Each line goes through the version,
    // board-version and pin rewrites in that order.
    try (BufferedReader br = new Functions.Function0<BufferedReader>() {
          @Override
          public BufferedReader apply() {
            try {
              FileReader _fileReader = new FileReader(outputFilePath);
              return new BufferedReader(_fileReader);
            } catch(Throwable _e) {
              throw Exceptions.sneakyThrow(_e);
            }
          }
        }.apply();
    BufferedWriter bw = new Functions.Function0<BufferedWriter>() {
          @Override
          public BufferedWriter apply() {
            try {
              // Opening a FileWriter on the input truncates it at once, and from here on the
              // original text exists only in the backup.
              FileWriter _fileWriter = new FileWriter(inputFilePath);
              return new BufferedWriter(_fileWriter);
            } catch(Throwable _e) {
              throw Exceptions.sneakyThrow(_e);
            }
          }
        }.apply()) {
      String line = "";
      while (((line = br.readLine()) != null)) {
        {
          line = MigrateConfiguration.replaceVersionLine(line);
          line = MigrateConfiguration.replaceVersionBoardLine(line);
          line = MigrateConfiguration.replacePinLine(line, pinToPadMap);
          bw.write(line);
          bw.newLine();
        }
      }
    } catch (final Throwable _t_1) {
      if (_t_1 instanceof IOException) {
        final IOException e_1 = (IOException)_t_1;
        // A failure in this pass is only printed. The input may then hold just part of the
        // rewritten lines, while the backup keeps the full original.
        e_1.printStackTrace();
      } else {
        throw Exceptions.sneakyThrow(_t_1);
      }
    }
  }

  public static String replaceVersionLine(final String line) {
    String _xblockexpression = null;
    {
      String result = line;
      // Matches only lines that start with "include" in column 0 and end exactly with version
      // "x.y.z", where each part may also be empty digits. The captured version is replaced by
      // "2.0.0" and the change is printed to standard output.
      final Pattern pattern = Pattern.compile("^include.*version \"([0-9]*\\.[0-9]*\\.[0-9]*)\"$");
      final Matcher matcher = pattern.matcher(result);
      boolean _find = matcher.find();
      if (_find) {
        final String replacementStr = "2.0.0";
        StringConcatenation _builder = new StringConcatenation();
        String _group = matcher.group(1);
        _builder.append(_group);
        _builder.append(" replaced by ");
        _builder.append(replacementStr);
        InputOutput.<String>println(_builder.toString());
        result = result.substring(0, matcher.start(1)) + replacementStr + result.substring(matcher.end(1));
      } else {
        // An include line without a matching version gets ` version "2.0.0"` appended. Example:
        // `include "b.pinmap"` becomes `include "b.pinmap" version "2.0.0"`. Anything after the
        // closing quote, even a space, makes the pattern fail, so such a line takes this branch.
        boolean _startsWith = result.startsWith("include");
        if (_startsWith) {
          StringConcatenation _builder_1 = new StringConcatenation();
          _builder_1.append(" ");
          _builder_1.append("version \"2.0.0\"");
          String _result = result;
          result = (_result + _builder_1);
        }
      }
      _xblockexpression = result;
    }
    return _xblockexpression;
  }

  public static String replaceVersionBoardLine(final String line) {
    String _xblockexpression = null;
    {
      String result = line;
      // Applies the same rules as replaceVersionLine to lines starting with "Board" in column 0:
      // an existing trailing version becomes "2.0.0", and otherwise ` version "2.0.0"` is
      // appended.
      final Pattern pattern = Pattern.compile("^Board.*version \"([0-9]*\\.[0-9]*\\.[0-9]*)\"$");
      final Matcher matcher = pattern.matcher(result);
      boolean _find = matcher.find();
      if (_find) {
        final String replacementStr = "2.0.0";
        StringConcatenation _builder = new StringConcatenation();
        String _group = matcher.group(1);
        _builder.append(_group);
        _builder.append(" replaced by ");
        _builder.append(replacementStr);
        InputOutput.<String>println(_builder.toString());
        result = result.substring(0, matcher.start(1)) + replacementStr + result.substring(matcher.end(1));
      } else {
        boolean _startsWith = result.startsWith("Board");
        if (_startsWith) {
          StringConcatenation _builder_1 = new StringConcatenation();
          _builder_1.append(" ");
          _builder_1.append("version \"2.0.0\"");
          String _result = result;
          result = (_result + _builder_1);
        }
      }
      _xblockexpression = result;
    }
    return _xblockexpression;
  }

  /**
   * Extends the unit-of-work type with the two version lookups, so the anonymous instance in
   * canExecute can call them on itself through "this" while it runs under the document's read
   * access.
   */
  private static abstract class VersionProvider implements IUnitOfWork<XtextResource, XtextResource> {
    public abstract String getPinSettingVersion(final PinConfiguration currentConfiguration);

    public abstract String getBoardVersion(final PinConfiguration currentConfiguration);
  }
}
