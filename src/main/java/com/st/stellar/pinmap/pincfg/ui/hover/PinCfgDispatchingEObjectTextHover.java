/*
 * Hover for the pin configuration editor. Keywords, field types, configurations and pins go to the
 * injected hover provider, and every other element goes to the Xtext default hover. getHoverInfo
 * stores the provider's creator provider in lastCreatorProvider, so getHoverControlCreator answers
 * for the most recent getHoverInfo call. For a Configuration, the single info text is repeated
 * once for each pin of the package that has a configurable pin referring to something of the same
 * name, with that pin's name put in place of __PINNAME__. getXtextElementAt falls back to
 * keywordAtOffsetHelper when the default lookup finds nothing, and that fallback is how keywords
 * reach this hover.
 */
package com.st.stellar.pinmap.pincfg.ui.hover;

import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Pin;

import java.util.ArrayList;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.xtext.Keyword;
import org.eclipse.xtext.nodemodel.ICompositeNode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.hover.DispatchingEObjectTextHover;
import org.eclipse.xtext.ui.editor.hover.IEObjectHoverProvider;
import org.eclipse.xtext.ui.editor.model.XtextDocument;
import org.eclipse.xtext.util.Pair;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;

@SuppressWarnings("all")
public class PinCfgDispatchingEObjectTextHover extends DispatchingEObjectTextHover {
  @Inject
  private PinCfgKeywordAtOffsetHelper keywordAtOffsetHelper;
  
  @Inject
  private IEObjectHoverProvider hoverProvider;
  
  /**
   * Set to null when the default hover handles the element, so getHoverControlCreator then defers
   * to the superclass.
   */
  private IEObjectHoverProvider.IInformationControlCreatorProvider lastCreatorProvider = null;
  
  @Override
  public Object getHoverInfo(final EObject first, final ITextViewer textViewer, final IRegion hoverRegion) {
    if ((first instanceof Keyword)) {
      this.lastCreatorProvider = this.hoverProvider.getHoverInfo(first, textViewer, hoverRegion);
      return (this.lastCreatorProvider == null) ? 
        null : 
        this.lastCreatorProvider.getInfo();
    }
    if ((first instanceof FieldType)) {
      this.lastCreatorProvider = this.hoverProvider.getHoverInfo(first, textViewer, hoverRegion);
      final Object fieldTypeInfo = (this.lastCreatorProvider == null) ? 
        null : 
        this.lastCreatorProvider.getInfo();
      return fieldTypeInfo;
    }
    if ((first instanceof Configuration)) {
      this.lastCreatorProvider = this.hoverProvider.getHoverInfo(first, textViewer, hoverRegion);
      final Object configurationInfo = (this.lastCreatorProvider == null) ? 
        null : 
        this.lastCreatorProvider.getInfo();
      final IDocument document = textViewer.getDocument();
      final XtextDocument doc = ((XtextDocument) document);
      // When the configuration has no parse-tree node, the per-pin expansion is skipped and the
      // unexpanded info is returned.
      final ICompositeNode node = NodeModelUtils.getNode(first);
      if ((node != null)) {
        final ArrayList<Object> infoList = CollectionLiterals.<Object>newArrayList();
        final IUnitOfWork<XtextResource, XtextResource> _function = new IUnitOfWork<XtextResource, XtextResource>() {
          @Override
          public XtextResource exec(final XtextResource state) throws Exception {
            XtextResource _xblockexpression = null;
            {
              // The resource is fetched again from its resource set by its own URI, loading it if
              // needed, and its first root is taken as a PinConfiguration.
              final Resource resource = state.getResourceSet().getResource(state.getURI(), true);
              final boolean empty = resource.getContents().isEmpty();
              final boolean _not = (!empty);
              if (_not) {
                final PinConfiguration pc = ((PinConfiguration) resource.getContents().get(0));
                // The package whose pins are searched comes from the helper's getPack for this
                // configuration root.
                final com.st.stellar.pinmap.pinmapDsl.Package pack = PinCfgHelper.instance.getPack(pc);
                final EList<Pin> pins = pack.getPins();
                for (final Pin pin : pins) {
                  {
                    // Matches by name rather than by identity: a configurable pin counts when the
                    // name of its referenced element equals the hovered configuration's name.
                    final Functions.Function1<ConfigurablePin, Boolean> _function = (ConfigurablePin it) -> {
                      return Boolean.valueOf(it.getRef().getName().equals(((Configuration) first).getName()));
                    };
                    // Only ConfigurablePin entries among the pin's configurations are checked; the
                    // type filter runs before the name filter.
                    final Iterable<ConfigurablePin> configurablePins = IterableExtensions.<ConfigurablePin>filter(Iterables.<ConfigurablePin>filter(pin.getPinConfigurations(), ConfigurablePin.class), _function);
                    final boolean empty_1 = IterableExtensions.isEmpty(configurablePins);
                    final boolean _not_1 = (!empty_1);
                    if (_not_1) {
                      // Example: if pins PA0 and PB1 both match, the list gets two copies of the
                      // info, one with PA0 and one with PB1 in place of __PINNAME__.
                      infoList.add(configurationInfo.toString().replace("__PINNAME__", pin.getName()));
                    }
                  }
                }
              }
              _xblockexpression = state;
            }
            return _xblockexpression;
          }
        };
        doc.<XtextResource>readOnly(_function);
        // The entries are joined with no separator. When no pin matches, the empty list gives an
        // empty string, not null.
        return IterableExtensions.join(infoList, "");
      }
      return configurationInfo;
    } else {
      if ((first instanceof Pin)) {
        this.lastCreatorProvider = this.hoverProvider.getHoverInfo(first, textViewer, hoverRegion);
        final Object pinInfo = (this.lastCreatorProvider == null) ? 
          null : 
          this.lastCreatorProvider.getInfo();
        return pinInfo;
      }
      this.lastCreatorProvider = null;
      return super.getHoverInfo(first, textViewer, hoverRegion);
    }
  }
  
  @Override
  public IInformationControlCreator getHoverControlCreator() {
    IInformationControlCreator _xifexpression = null;
    // No stored provider means the last hover came from the superclass path, so the superclass
    // creator fits it.
    if ((this.lastCreatorProvider == null)) {
      _xifexpression = super.getHoverControlCreator();
    } else {
      _xifexpression = this.lastCreatorProvider.getHoverControlCreator();
    }
    return _xifexpression;
  }
  
  @Override
  public Pair<EObject, IRegion> getXtextElementAt(final XtextResource resource, final int offset) {
    // The keyword helper is consulted only when the default lookup returns null for this offset.
    Pair<EObject, IRegion> result = super.getXtextElementAt(resource, offset);
    if ((result == null)) {
      result = this.keywordAtOffsetHelper.resolveKeywordAt(resource, offset);
    }
    return result;
  }
}
