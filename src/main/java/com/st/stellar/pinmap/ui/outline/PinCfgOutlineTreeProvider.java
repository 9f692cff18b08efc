package com.st.stellar.pinmap.ui.outline;

import org.eclipse.xtext.ui.editor.outline.impl.DefaultOutlineTreeProvider;

/**
 * Outline structure for pin configurations; uses the default behaviour.
 */
public class PinCfgOutlineTreeProvider extends DefaultOutlineTreeProvider {
  
}
