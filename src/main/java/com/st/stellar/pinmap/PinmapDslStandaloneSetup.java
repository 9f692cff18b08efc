package com.st.stellar.pinmap;


/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class PinmapDslStandaloneSetup extends PinmapDslStandaloneSetupGenerated {

	public static void doSetup() {
		new PinmapDslStandaloneSetup().createInjectorAndDoEMFRegistration();
	}				
}
