/*
 * Command handler that finds the model element under the caret of the active Xtext editor. For a
 * field instance it prints the name of its attribute to standard output, and for a field type it
 * prints the type's name. execute takes the caret offset from the editor's selection and passes it
 * to getElementAt inside a unit of work that runs on the editor's document, so the lookup works on
 * the parsed XtextResource. getElementAt depends on the injected eObjectAtOffsetHelper, which must
 * be present before execute runs.
 */
package com.st.stellar.pinmap.pincfg.ui.handler;

import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.PinSetting;

import javax.inject.Inject;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.xtext.resource.EObjectAtOffsetHelper;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.utils.EditorUtils;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;

@SuppressWarnings("all")
public class MyHandler extends AbstractHandler implements IHandler {
  @Inject
  private EObjectAtOffsetHelper eObjectAtOffsetHelper;
  
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    Object _xblockexpression = null;
    {
      // EditorUtils gives null when the active editor is not an Xtext editor; then nothing is
      // resolved and execute still returns null.
      final XtextEditor editor = EditorUtils.getActiveXtextEditor(event);
      if ((editor != null)) {
        final ISelection selectionProviderSelection = editor.getSelectionProvider().getSelection();
        // The offset of a text selection is the caret position, or the start of the selected
        // range.
        final ITextSelection selection = ((ITextSelection) selectionProviderSelection);
        final IXtextDocument document = editor.getDocument();
        // The unit of work hands back the resource it received; it does not change the resource
        // itself.
        final IUnitOfWork<XtextResource, XtextResource> _function = new IUnitOfWork<XtextResource, XtextResource>() {
          @Override
          public XtextResource exec(final XtextResource state) throws Exception {
            XtextResource _xblockexpression = null;
            {
              MyHandler.this.getElementAt(state, selection.getOffset());
              _xblockexpression = state;
            }
            return _xblockexpression;
          }
        };
        // modify runs the unit of work with the document's XtextResource as its state.
        document.<XtextResource>modify(_function);
      }
      _xblockexpression = null;
    }
    return _xblockexpression;
  }
  
  @Override
  public boolean isEnabled() {
    // Reported as enabled in every context; execute handles the no-editor case itself.
    return true;
  }
  
  /**
   * The checks run in this order: null, FieldInstance, FieldType, PinSetting. Only a PinSetting is
   * returned, while the two printing branches and every other element type give null.
   */
  public PinSetting getElementAt(final XtextResource resource, final int offset) {
    {
      final EObject selectedElement = this.eObjectAtOffsetHelper.resolveElementAt(resource, offset);
      if ((selectedElement == null)) {
        return null;
      }
      if ((selectedElement instanceof FieldInstance)) {
        InputOutput.<String>println(((FieldInstance)selectedElement).getAttr().getName());
        return null;
      }
      if ((selectedElement instanceof FieldType)) {
        InputOutput.<String>println(((FieldType)selectedElement).getName());
        return null;
      }
      if ((selectedElement instanceof PinSetting)) {
        return ((PinSetting)selectedElement);
      }
      return null;
    }
  }
}
