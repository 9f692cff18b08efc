/*
 * Generates EMF model code from the Spirit genmodel, then runs the Xtext generator twice over the
 * same project layout: first for PinmapDsl alone, then for PinmapDsl and PinCfg together.
 * Handwritten sources stay under base/src/main/java, and all generated code goes into the gen
 * folder. If the configuration check or generation reports an error, the issues are printed and
 * the process exits with status 1.
 */
import java.util.Arrays;

import org.eclipse.emf.mwe.core.issues.IssuesImpl;
import org.eclipse.emf.mwe.core.monitor.NullProgressMonitor;
import org.eclipse.emf.mwe.core.WorkflowContextDefaultImpl;
import org.eclipse.emf.mwe.utils.ProjectMapping;
import org.eclipse.emf.mwe.utils.StandaloneSetup;
import org.eclipse.emf.mwe2.ecore.EcoreGenerator;
import org.eclipse.emf.mwe2.runtime.workflow.WorkflowContextImpl;
import org.eclipse.xtext.xtext.generator.AbstractStubGeneratingFragment;
import org.eclipse.xtext.xtext.generator.CodeConfig;
import org.eclipse.xtext.xtext.generator.DefaultGeneratorModule;
import org.eclipse.xtext.xtext.generator.StandardLanguage;
import org.eclipse.xtext.xtext.generator.XtextGenerator;
import org.eclipse.xtext.xtext.generator.model.project.SubProjectConfig;
import org.eclipse.xtext.xtext.generator.model.project.XtextProjectConfig;
import org.eclipse.xtext.xtext.generator.scoping.ImportNamespacesScopingFragment2;
import org.eclipse.xtext.xtext.generator.serializer.SerializerFragment2;
import org.eclipse.xtext.xtext.generator.ui.contentAssist.ContentAssistFragment2;
import org.eclipse.xtext.xtext.generator.ui.outline.OutlineTreeProviderFragment2;
import org.eclipse.xtext.xtext.generator.ui.quickfix.QuickfixProviderFragment2;
import org.eclipse.xtext.xtext.generator.validation.ValidatorFragment2;

/**
 * Generates the Spirit stand-in model code and the PinmapDsl and PinCfg language infrastructure into the
 * folder given as second argument. Arguments: the project folder, the output folder.
 */
public class GeneratePinCfg {

	/**
	 * The project name that platform:/resource URIs resolve through; main maps it to the base
	 * folder, and every generator sub-project takes it as its name.
	 */
	static final String PROJECT = "com.st.stellar.pinmap.pincfg.ui";

	public static void main(String[] args) {
		String base = args[0];
		String gen = args[1];
		// For example "platform:/resource/com.st.stellar.pinmap.pincfg.ui/", which the mapping
		// below resolves to base, so stubs/model is read from base/stubs/model.
		String platform = "platform:/resource/" + PROJECT + "/";
		// Path of gen below base, without the separator; for example, base "/p" and gen
		// "/p/build/gen" give "build/gen". This assumes gen lies inside base.
		String genRelative = gen.substring(base.length() + 1);

		StandaloneSetup setup = new StandaloneSetup();
		ProjectMapping mapping = new ProjectMapping();
		mapping.setProjectName(PROJECT);
		mapping.setPath(base);
		setup.addProjectMapping(mapping);
		// Maps spirit.stub to gen/spirit, so the EcoreGenerator's source path
		// platform:/resource/spirit.stub/src writes into gen/spirit/src.
		ProjectMapping spiritMapping = new ProjectMapping();
		spiritMapping.setProjectName("spirit.stub");
		spiritMapping.setPath(gen + "/spirit");
		setup.addProjectMapping(spiritMapping);
		// Registers the Spirit metamodel and genmodel with the standalone setup, so that the
		// languages' referenced Spirit.genmodel resolves.
		setup.addRegisterEcoreFile(platform + "stubs/model/Spirit.ecore");
		setup.addRegisterGenModelFile(platform + "stubs/model/Spirit.genmodel");

		EcoreGenerator spirit = new EcoreGenerator();
		spirit.setGenModel(platform + "stubs/model/Spirit.genmodel");
		spirit.addSrcPath("platform:/resource/spirit.stub/src");
		// Runs the MWE2 component lifecycle by hand, in the order preInvoke, invoke, postInvoke.
		spirit.preInvoke();
		spirit.invoke(new WorkflowContextImpl());
		spirit.postInvoke();

		// The PinCfg model refers to the PinmapDsl genmodel: generate PinmapDsl alone first, then both together.
		generate(module(project(base, gen)), pinmap(platform));
		// Each call builds a fresh project config and module. The PinCfg language reads both
		// pincfg and board files, and it references the genmodel that the first call wrote into
		// gen/model, for example platform:/resource/<project>/build/gen/model/PinmapDsl.genmodel.
		generate(module(project(base, gen)), pinmap(platform), language("com.st.stellar.pinmap.PinCfg", "pincfg,board",
				platform + "stubs/model/Spirit.genmodel", platform + genRelative + "/model/PinmapDsl.genmodel"));
	}

	/**
	 * Configuration errors and generation errors are gathered into one issues object and checked
	 * only after invoke; warnings alone do not stop the run.
	 */
	static void generate(DefaultGeneratorModule module, StandardLanguage... languages) {
		XtextGenerator generator = new XtextGenerator();
		generator.setConfiguration(module);
		// With the cleaner off, the second call does not clear what the Spirit step and the first
		// call left in gen.
		generator.getCleaner().setEnabled(false);
		for (StandardLanguage language : languages) {
			generator.addLanguage(language);
		}
		IssuesImpl issues = new IssuesImpl();
		generator.checkConfiguration(issues);
		generator.invoke(new WorkflowContextDefaultImpl(), new NullProgressMonitor(), issues);
		if (issues.hasErrors()) {
			System.err.println(issues);
			System.exit(1);
		}
	}

	/**
	 * The validator, scoping, quick fix, content assist and outline fragments write no stub
	 * classes into src. The serializer fragment that language() set is dropped, since
	 * PinmapDslRuntimeModule binds Serializer itself.
	 */
	static StandardLanguage pinmap(String platform) {
		StandardLanguage pinmap = language("com.st.stellar.pinmap.PinmapDsl", "pinmap", platform + "stubs/model/Spirit.genmodel");
		pinmap.setValidator(noStub(new ValidatorFragment2()));
		pinmap.setScopeProvider(noStub(new ImportNamespacesScopingFragment2()));
		pinmap.setQuickFixProvider(noStub(new QuickfixProviderFragment2()));
		pinmap.setContentAssist(noStub(new ContentAssistFragment2()));
		pinmap.setOutline(noStub(new OutlineTreeProviderFragment2()));
		pinmap.setSerializer(null);
		return pinmap;
	}

	static XtextProjectConfig project(String base, String gen) {
		XtextProjectConfig project = new XtextProjectConfig();
		// The runtime, Eclipse plug-in and generic IDE sub-projects share one name, root, source
		// folder and src-gen folder, so all their output lands in gen and gen/META-INF.
		for (SubProjectConfig subProject : Arrays.asList(project.getRuntime(), project.getEclipsePlugin(), project.getGenericIde())) {
			subProject.setEnabled(true);
			subProject.setName(PROJECT);
			subProject.setRoot(base);
			subProject.setSrc(base + "/src/main/java");
			subProject.setSrcGen(gen);
			subProject.setMetaInf(gen + "/META-INF");
		}
		// Ecore models and genmodels are written into gen/model; main's second call references
		// PinmapDsl.genmodel from there.
		project.getRuntime().setEcoreModel(gen + "/model");
		return project;
	}

	static DefaultGeneratorModule module(XtextProjectConfig project) {
		CodeConfig code = new CodeConfig();
		code.setEncoding("UTF-8");
		code.setLineDelimiter("\n");
		code.setPreferXtendStubs(false);
		DefaultGeneratorModule module = new DefaultGeneratorModule();
		module.setProject(project);
		module.setCode(code);
		return module;
	}

	/**
	 * extensions is a comma-separated list, for example "pincfg,board"; each referenced resource
	 * is a genmodel URI. The label provider, code generator, JUnit and new-project wizard
	 * fragments are turned off.
	 */
	static StandardLanguage language(String name, String extensions, String... referenced) {
		StandardLanguage language = new StandardLanguage();
		language.setName(name);
		language.setFileExtensions(extensions);
		for (String resource : referenced) {
			language.addReferencedResource(resource);
		}
		language.setLabelProvider(null);
		language.setGenerator(null);
		language.setJunitSupport(null);
		language.setNewProjectWizardForEclipse(null);
		language.setSerializer(noStub(new SerializerFragment2()));
		return language;
	}

	/**
	 * Returns the same fragment, so it can be passed straight into a language setter.
	 */
	static <T extends AbstractStubGeneratingFragment> T noStub(T fragment) {
		fragment.setGenerateStub(false);
		return fragment;
	}
}
