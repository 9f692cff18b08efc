package com.st.stellar.pinmap.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Use this class to register components to be used within the Eclipse IDE.
 */
public class PinmapDslUiModule extends AbstractPinmapDslUiModule {

	public PinmapDslUiModule(AbstractUIPlugin plugin) {
		super(plugin);
	}
}
