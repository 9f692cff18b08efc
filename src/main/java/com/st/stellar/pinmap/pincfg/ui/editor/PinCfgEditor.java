package com.st.stellar.pinmap.pincfg.ui.editor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.xtext.ui.editor.XtextEditor;

/**
 * The editor of .pincfg and .board files.
 */
public class PinCfgEditor extends XtextEditor {

	/**
	 * The image at a path relative to the plug-in's root.
	 */
	public static ImageDescriptor getImageDescriptor(String pluginRelativePath) {
		return ImageDescriptor.createFromFile(PinCfgEditor.class, "/" + pluginRelativePath);
	}
}
