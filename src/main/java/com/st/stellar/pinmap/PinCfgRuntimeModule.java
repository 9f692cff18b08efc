package com.st.stellar.pinmap;


/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class PinCfgRuntimeModule extends AbstractPinCfgRuntimeModule {
}
