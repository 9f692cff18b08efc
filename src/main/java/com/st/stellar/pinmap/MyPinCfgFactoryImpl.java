package com.st.stellar.pinmap;

import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.impl.PinCfgFactoryImpl;

/**
 * The PinCfg factory whose configurations are components.
 */
public class MyPinCfgFactoryImpl extends PinCfgFactoryImpl {

	@Override
	public PinConfiguration createPinConfiguration() {
		return new PinConfigurationComponent();
	}
}
