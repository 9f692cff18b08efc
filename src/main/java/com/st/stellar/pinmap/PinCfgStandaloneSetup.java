package com.st.stellar.pinmap;


/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class PinCfgStandaloneSetup extends PinCfgStandaloneSetupGenerated {

	public static void doSetup() {
		new PinCfgStandaloneSetup().createInjectorAndDoEMFRegistration();
	}				
}
