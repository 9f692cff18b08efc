/*
 * Stand-in for ST's model library (com.st.stellar.model.lib), another product: the description of a model
 * that a plug-in contributes through the extension point com.st.stellar.pinmap.pincfg.ui.models.
 */
package com.st.stellar.model.lib.extension;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.common.util.URI;

public class ExtensionDescription {

	private final URI uri;

	private final Map<String, String> keyValuePairs = new HashMap<String, String>();

	/**
	 * A model element: its attribute "uri" is a path in the contributing plug-in.
	 */
	public ExtensionDescription(IConfigurationElement element) {
		for (String name : element.getAttributeNames()) {
			keyValuePairs.put(name, element.getAttribute(name));
		}
		uri = URI.createPlatformPluginURI(element.getContributor().getName() + "/" + element.getAttribute("uri"), true);
	}

	public URI getURI() {
		return uri;
	}

	public Map<String, String> getKeyValuePairs() {
		return keyValuePairs;
	}
}
