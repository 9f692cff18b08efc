/*
 * Tells the Xtext injector which classes to build for the PinCfg editor. Each bind method returns
 * an implementation class for one Xtext UI role. Xtext turns methods by their bind-prefixed names
 * into Guice bindings, so renaming one drops that binding.
 */
package com.st.stellar.pinmap.ui;

import com.st.stellar.pinmap.pincfg.ui.autoedit.PinCfgEditStrategyProvider;
import com.st.stellar.pinmap.pincfg.ui.editor.PinCfgEditor;
import com.st.stellar.pinmap.pincfg.ui.hover.PinCfgDispatchingEObjectTextHover;
import com.st.stellar.pinmap.pincfg.ui.hover.PinCfgDocumentationProvider;
import com.st.stellar.pinmap.ui.validation.MyValidatingEditingCallback;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.ui.editor.IXtextEditorCallback;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.autoedit.AbstractEditStrategyProvider;
import org.eclipse.xtext.ui.editor.hover.IEObjectHover;
import org.eclipse.xtext.ui.editor.hover.html.IEObjectHoverDocumentationProvider;

/**
 * Components of the PinCfg editor within the Eclipse IDE.
 */
public class PinCfgUiModule extends AbstractPinCfgUiModule {

	public PinCfgUiModule(AbstractUIPlugin plugin) {
		super(plugin);
	}

	/**
	 * Editors opened for PinCfg files are created as PinCfgEditor, so editor-level changes belong
	 * in that class.
	 */
	public Class<? extends XtextEditor> bindXtextEditor() {
		return PinCfgEditor.class;
	}

	@Override
	public Class<? extends IXtextEditorCallback> bindIXtextEditorCallback() {
		return MyValidatingEditingCallback.class;
	}

	@Override
	public Class<? extends AbstractEditStrategyProvider> bindAbstractEditStrategyProvider() {
		return PinCfgEditStrategyProvider.class;
	}

	/**
	 * Hover handling and its documentation provider are bound side by side. The hover class is
	 * used for the object under the mouse, and the documentation provider is the HTML
	 * documentation source.
	 */
	public Class<? extends IEObjectHover> bindIEObjectHover() {
		return PinCfgDispatchingEObjectTextHover.class;
	}

	public Class<? extends IEObjectHoverDocumentationProvider> bindIEObjectHoverDocumentationProvider() {
		return PinCfgDocumentationProvider.class;
	}
}
