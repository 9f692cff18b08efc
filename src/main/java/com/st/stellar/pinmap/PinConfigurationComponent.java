package com.st.stellar.pinmap;

import com.st.stellar.pinmap.pinCfg.impl.PinConfigurationImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A pin configuration that is also an application component: it carries the component name and the
 * features it exports.
 */
public class PinConfigurationComponent extends PinConfigurationImpl {

	private String name;

	private final List<String> exportedFeatures = new ArrayList<String>();

	public void setName(String name) {
		this.name = name;
	}

	public void addToExportedFeatures(String feature) {
		exportedFeatures.add(feature);
	}
}
