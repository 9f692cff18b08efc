package com.st.stellar.pinmap;

import org.eclipse.xtext.serializer.ISerializer;
import org.eclipse.xtext.serializer.impl.Serializer;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class PinmapDslRuntimeModule extends AbstractPinmapDslRuntimeModule {

	@Override
	public Class<? extends ISerializer> bindISerializer() {
		return Serializer.class;
	}
}
