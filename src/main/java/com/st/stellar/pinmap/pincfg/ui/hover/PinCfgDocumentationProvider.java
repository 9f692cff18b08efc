/*
 * Builds hover documentation as HTML. Field types show their description, configurations show a
 * fixed template whose __PINNAME__ marker the dispatching hover later replaces with pin names, and
 * all other elements fall back to the default provider. getDoc chooses a _getDoc overload by
 * runtime type, checking Configuration and FieldType before the EObject catch-all, which returns
 * null to trigger the fallback.
 */
package com.st.stellar.pinmap.pincfg.ui.hover;

import com.st.stellar.pinmap.pinmapDsl.Configuration;

import java.util.Arrays;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.ui.editor.hover.html.DefaultHoverDocumentationProvider;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;

@SuppressWarnings("all")
public class PinCfgDocumentationProvider extends DefaultHoverDocumentationProvider {
  @Override
  public String getDocumentation(final EObject object) {
    String des = this.getDoc(object);
    if ((des == null)) {
      return super.getDocumentation(object);
    }
    // Each period gets a line break after it, so "A. B." becomes "A.<br> B.<br>".
    des = des.replaceAll("\\.", ".<br>");
    // Undoes the first pass for an ellipsis: "..." had become ".<br>.<br>.<br>" and is restored to
    // "...".
    des = des.replaceAll(".<br>.<br>.<br>", 
      "...");
    return ("<html>" + des) + "</html>";
  }
  
  protected String _getDoc(final FieldType o) {
    return o.getDescription();
  }
  
  protected String _getDoc(final Configuration o) {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("On pin: <b>__PINNAME__</b>");
    return _builder.toString();
  }
  
  protected String _getDoc(final EObject o) {
    return null;
  }
  
  public String getDoc(final EObject o) {
    if (o instanceof Configuration) {
      return _getDoc((Configuration)o);
    } else if (o instanceof FieldType) {
      return _getDoc((FieldType)o);
    } else if (o != null) {
      return _getDoc(o);
    } else {
      // Only a null argument reaches this branch.
      throw new IllegalArgumentException("Unhandled parameter types: " +
        Arrays.<Object>asList(o).toString());
    }
  }
}
