package com.st.stellar.pinmap.example;

import com.google.inject.Binder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.st.stellar.pinmap.PinCfgRuntimeModule;
import com.st.stellar.pinmap.PinmapDslRuntimeModule;
import com.st.stellar.pinmap.PinmapDslStandaloneSetup;
import com.st.stellar.pinmap.PinCfgStandaloneSetup;
import com.st.stellar.pinmap.ui.PinCfgUiModule;
import com.st.stellar.pinmap.ui.PinmapDslUiModule;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.builder.builderState.IBuilderState;
import org.eclipse.xtext.common.TerminalsStandaloneSetup;
import org.eclipse.xtext.formatting.IIndentationInformation;
import org.eclipse.xtext.builder.clustering.ClusteringBuilderState;
import org.eclipse.xtext.builder.resourceloader.IResourceLoader;
import org.eclipse.xtext.builder.resourceloader.ResourceLoaderProviders;
import org.eclipse.xtext.parser.IEncodingProvider;
import org.eclipse.xtext.resource.containers.IAllContainersState;
import org.eclipse.xtext.service.DispatchingProvider;
import org.eclipse.xtext.resource.containers.ResourceSetBasedAllContainersState;
import org.eclipse.xtext.resource.containers.ResourceSetBasedAllContainersStateProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.xtext.ui.IImageHelper;
import org.eclipse.xtext.ui.codetemplates.ui.registry.LanguageRegistry;
import org.eclipse.xtext.ui.editor.DirtyStateManager;
import org.eclipse.xtext.ui.editor.IDirtyStateManager;
import org.eclipse.xtext.ui.editor.hover.IEObjectHoverProvider;
import org.eclipse.xtext.ui.editor.hover.html.DefaultEObjectHoverProvider;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.contentassist.ITemplateProposalProvider;
import org.eclipse.xtext.ui.editor.model.edit.IssueModificationContext;
import org.eclipse.xtext.ui.notification.IStateChangeEventBroker;
import org.eclipse.xtext.ui.notification.StateChangeEventBroker;
import org.eclipse.xtext.ui.resource.IStorage2UriMapper;
import org.eclipse.xtext.ui.resource.Storage2UriMapperImpl;
import org.eclipse.xtext.ui.shared.contribution.ISharedStateContributionRegistry;
import org.eclipse.xtext.ui.shared.internal.SharedStateContributionRegistryImpl;
import org.eclipse.xtext.ui.util.IJdtHelper;
import org.eclipse.xtext.ui.shared.JdtHelper;
import org.eclipse.xtext.util.Modules2;

/**
 * The host's part that Eclipse plays for the plug-in: it creates the language injectors as the plug-in's
 * activator does (runtime module, shared state, UI module), with the Eclipse-wide shared state and what
 * Eclipse reads from bundles replaced by bindings that need no running workbench.
 */
public class PinCfgHost {

	public static final String PLUGIN_ID = "com.st.stellar.pinmap.pincfg.ui";

	/** A plug-in object outside OSGi: preferences and dialog settings in memory. */
	static class HostPlugin extends AbstractUIPlugin {
		private final IPreferenceStore store = new PreferenceStore();

		@Override
		public IPreferenceStore getPreferenceStore() {
			return store;
		}

		@Override
		public IDialogSettings getDialogSettings() {
			return new DialogSettings("host");
		}
	}

	/** The plug-in's images come from its bundle, which a plain class path does not have: no images. */
	static class HostImages implements IImageHelper, IImageHelper.IImageDescriptorHelper {
		@Override
		public Image getImage(String name) {
			return null;
		}

		@Override
		public Image getImage(ImageDescriptor imageDescriptor) {
			return null;
		}

		@Override
		public ImageDescriptor getImageDescriptor(String name) {
			return null;
		}

		@Override
		public ImageDescriptor getImageDescriptor(Image image) {
			return null;
		}
	}

	/** Hovers read their style sheet from the Xtext UI bundle; here from the class path. */
	static class HostHoverProvider extends DefaultEObjectHoverProvider {
		@Override
		protected String loadStyleSheet() {
			try (InputStream css = DefaultEObjectHoverProvider.class.getResourceAsStream("/XtextHoverStyleSheet.css")) {
				return css == null ? null : new String(css.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				return null;
			}
		}
	}

	/** The documents of the editors that the host has open. */
	public static final Map<URI, IXtextDocument> EDITORS = new HashMap<URI, IXtextDocument>();

	/** Quick fixes change the document of the open editor. */
	static class HostModificationContext extends IssueModificationContext {
		@Override
		public IXtextDocument getXtextDocument(URI uri) {
			return EDITORS.get(uri.trimFragment());
		}
	}

	/** The shared state that Eclipse's org.eclipse.xtext.ui.shared injector would give. */
	static void sharedState(Binder binder) {
		binder.bind(IAllContainersState.Provider.class).to(ResourceSetBasedAllContainersStateProvider.class);
		binder.bind(IAllContainersState.class).toProvider(ResourceSetBasedAllContainersState::new);
		binder.bind(IExtensionRegistry.class).toInstance(RegistryFactory.getRegistry());
		binder.bind(ISharedStateContributionRegistry.class).to(SharedStateContributionRegistryImpl.class);
		binder.bind(IBuilderState.class).to(ClusteringBuilderState.class);
		for (String name : new String[] { ClusteringBuilderState.RESOURCELOADER_GLOBAL_INDEX, ClusteringBuilderState.RESOURCELOADER_CROSS_LINKING }) {
			binder.bind(IResourceLoader.class).annotatedWith(Names.named(name)).toProvider(ResourceLoaderProviders.getSerialLoader());
		}
		binder.bind(IDirtyStateManager.class).to(DirtyStateManager.class);
		binder.bind(IStateChangeEventBroker.class).to(StateChangeEventBroker.class);
		binder.bind(IStorage2UriMapper.class).to(Storage2UriMapperImpl.class);
		binder.bind(IWorkspace.class).toProvider(ResourcesPlugin::getWorkspace);
		binder.bind(IEncodingProvider.class).annotatedWith(DispatchingProvider.Ui.class).to(IEncodingProvider.Runtime.class);
		binder.bind(IJdtHelper.class).to(JdtHelper.class);
		binder.bind(LanguageRegistry.class).toInstance(new LanguageRegistry());
		binder.bind(IImageHelper.class).to(HostImages.class);
		binder.bind(IImageHelper.IImageDescriptorHelper.class).to(HostImages.class);
		binder.bind(IssueModificationContext.class).to(HostModificationContext.class);
		binder.bind(IEObjectHoverProvider.class).to(HostHoverProvider.class);
		// the text editors' preferences: tabs
		binder.bind(IIndentationInformation.class).toInstance(() -> "\t");
		// code templates come from the bundle's templates folder, which a plain class path does not have
		binder.bind(ITemplateProposalProvider.class).toInstance((context, acceptor) -> {
		});
	}

	/**
	 * Eclipse's extension registry, holding the plug-in's plugin.xml, and its platform:/plugin URIs.
	 */
	static void startPlatform() throws CoreException {
		if (RegistryFactory.getRegistry() == null) {
			Object token = new Object();
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
			registry.addContribution(PinCfgHost.class.getResourceAsStream("/plugin.xml"),
					ContributorFactorySimple.createContributor(PLUGIN_ID), false, "plugin.xml", null, token);
			registry.addContribution(new ByteArrayInputStream("<plugin><extension-point id=\"sharedStateContributingModule\"/></plugin>".getBytes()),
					ContributorFactorySimple.createContributor("org.eclipse.xtext.ui.shared"), false, "plugin.xml", null, token);
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
			URIConverter.URI_MAP.put(URI.createPlatformPluginURI(PLUGIN_ID + "/", false),
					URI.createURI(PinCfgHost.class.getResource("/plugin.xml").toString()).trimSegments(1).appendSegment(""));
		}
	}

	/**
	 * The PinCfg injector, after the PinmapDsl one; as in Eclipse, the languages' resource factories and
	 * services come from these injectors.
	 */
	public static Injector createPinCfgInjector() throws CoreException {
		Display.getDefault();
		startPlatform();
		TerminalsStandaloneSetup.doSetup();
		HostPlugin plugin = new HostPlugin();
		new PinmapDslStandaloneSetup().register(createInjector(new PinmapDslRuntimeModule(), new PinmapDslUiModule(plugin)));
		Injector injector = createInjector(new PinCfgRuntimeModule(), new PinCfgUiModule(plugin));
		new PinCfgStandaloneSetup().register(injector);
		return injector;
	}

	/** As the plug-in's activator: runtime module, shared state, UI module. */
	static Injector createInjector(Module runtimeModule, Module uiModule) {
		Module sharedState = PinCfgHost::sharedState;
		return Guice.createInjector(Modules2.mixin(runtimeModule, uiModule, sharedState));
	}
}
