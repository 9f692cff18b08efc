/*
 * Stand-in for ST's model library (com.st.stellar.model.lib), another product: finds the models that plug-ins
 * contribute through the extension point com.st.stellar.pinmap.pincfg.ui.models, and the model files of a
 * project (in Eclipse) or of a folder (outside it).
 */
package com.st.stellar.model.lib.utils;

import com.st.stellar.model.lib.extension.ExtensionDescription;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class ModelProvider {

	public static final String EXTENSION_POINT = "com.st.stellar.pinmap.pincfg.ui.models";

	private static final ModelProvider INSTANCE = new ModelProvider();

	public static ModelProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * The contributed models whose file has the extension.
	 */
	public List<ExtensionDescription> getModels(String extension) {
		List<ExtensionDescription> models = new ArrayList<ExtensionDescription>();
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry != null) {
			for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
				ExtensionDescription description = new ExtensionDescription(element);
				if (extension.equals(description.getURI().fileExtension())) {
					models.add(description);
				}
			}
		}
		return models;
	}

	/**
	 * The files with one of the extensions in the project of the resource (its folder outside Eclipse), as
	 * paths relative to the project (the folder).
	 */
	public List<URI> getLocalModels(Resource resource, List<String> extensions) {
		List<URI> models = new ArrayList<URI>();
		URI uri = resource == null ? null : resource.getURI();
		try {
			if (uri != null && uri.isPlatformResource()) {
				ResourcesPlugin.getWorkspace().getRoot().getProject(uri.segment(1)).accept(proxy -> {
					if (proxy.getType() == IResource.FILE && extensions.contains(proxy.requestFullPath().getFileExtension())) {
						models.add(URI.createFileURI(proxy.requestResource().getProjectRelativePath().toString()));
					}
					return true;
				}, 0);
			} else if (uri != null && uri.isFile()) {
				Path folder = Paths.get(uri.toFileString()).toAbsolutePath().getParent();
				try (Stream<Path> files = Files.walk(folder)) {
					files.filter(file -> extensions.contains(URI.createFileURI(file.toString()).fileExtension()))
							.forEach(file -> models.add(URI.createFileURI(folder.relativize(file).toString())));
				}
			}
		} catch (CoreException | IOException e) {
			e.printStackTrace();
		}
		return models;
	}
}
