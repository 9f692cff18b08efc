/*
 * Finds the keyword under an offset, for use in hovers. It returns the Keyword together with the
 * region of the leaf node parsed from it.
 */
package com.st.stellar.pinmap.pincfg.ui.hover;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.xtext.Keyword;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.util.Pair;
import org.eclipse.xtext.util.Tuples;

/**
 * Finds the grammar keyword at an offset of a resource, with its text region.
 */
public class PinCfgKeywordAtOffsetHelper {

	public Pair<EObject, IRegion> resolveKeywordAt(XtextResource resource, int offset) {
		if (resource.getParseResult() == null) {
			return null;
		}
		// Null is returned when the resource has no parse result, when no leaf covers the offset,
		// and when the leaf came from a rule or terminal rather than a keyword.
		ILeafNode leaf = NodeModelUtils.findLeafNodeAtOffset(resource.getParseResult().getRootNode(), offset);
		if (leaf != null && leaf.getGrammarElement() instanceof Keyword) {
			return Tuples.<EObject, IRegion>create(leaf.getGrammarElement(), new Region(leaf.getOffset(), leaf.getLength()));
		}
		return null;
	}
}
