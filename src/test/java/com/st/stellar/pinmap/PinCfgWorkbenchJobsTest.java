/*
 * Tests the workbench jobs around pin configurations without a running workbench: the editor's
 * migration prompt, the pin-to-pad migration, board copying, the board file decorator and the two
 * new-file wizards. Workspace objects such as IFile and IMarker are java.lang.reflect.Proxy
 * instances that answer only the calls listed in their handlers. Wizards are subclassed
 * anonymously so that their page choices can be injected. The models the wizards create are saved
 * through EMF and read back by the Xtext loader, to show that the saved text parses without
 * issues.
 */
package com.st.stellar.pinmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.example.PinCfgExample;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pincfg.ui.editor.PinBoardDecorator;
import com.st.stellar.pinmap.pincfg.ui.handler.CopyBoardIntoProject;
import com.st.stellar.pinmap.pincfg.ui.handler.MigrateConfiguration;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.ui.validation.MyValidatingEditingCallback;
import com.st.stellar.pinmap.ui.wizard.PinmapBoardWizard;
import com.st.stellar.pinmap.ui.wizard.PinmapConfigModelWizard;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PinCfgWorkbenchJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Whether opening the file in the editor launches the migration. */
	private boolean migrationOffered(XtextResource resource) {
		// launchMigration records each call here, so an empty list means the callback did not ask
		// for migration.
		List<String> launched = new ArrayList<String>();
		new MyValidatingEditingCallback() {
			@Override
			public IXtextDocument getXtextDocument(XtextEditor xtextEditor) {
				// Returns the document of the given resource in place of an open editor's, so the
				// callback can run with a null editor.
				return PinCfgExample.document(PinCfgTestFiles.INJECTOR, resource);
			}

			@Override
			public void launchMigration() {
				launched.add("migrate");
			}
		}.afterCreatePartControl(null);
		return !launched.isEmpty();
	}

	@Test
	public void migrationIsOfferedForFilesWithoutVersion() throws Exception {
		PinCfgTestFiles files = new PinCfgTestFiles(folder);
		assertFalse(migrationOffered(files.load("config.pincfg")));
		// Without the version clause and its leading space, the offer is made, for configurations
		// and boards alike.
		assertTrue(migrationOffered(files.edited("config.pincfg", " version \"1.2.0\"", "")));
		assertFalse(migrationOffered(files.load("board.board")));
		assertTrue(migrationOffered(files.edited("board.board", " version \"1.2.0\"", "")));
	}

	@Test
	public void migrationWritesTheBackupVersionsAndPads() throws Exception {
		PinCfgTestFiles files = new PinCfgTestFiles(folder);
		// A configuration with no version that names pin A4 of package QFN48 instead of a pad.
		String old = "Board B package QFN48 include \"mcu.pinmap\"\nCAN0 {\n\tinput CAN0_RX -> A4 as Pin_CAN0_RX\n\t;\n}\n";
		File file = files.write("old.pincfg", old);
		PinConfiguration configuration = (PinConfiguration) files.load("old.pincfg").getContents().get(0);
		HashMap<String, String> pinToPadMap = new HashMap<String, String>();
		// Maps each pin name to the pad of its first configurable entry, so A4 maps to P2_4 as the
		// assertions below show.
		for (Pin pin : PinCfgHelper.instance.getPack(configuration).getPins()) {
			pinToPadMap.put(pin.getName(), ((ConfigurablePin) pin.getPinConfigurations().get(0)).getRef().getName());
		}
		// The backup path swaps the extension for "old", so the backup of old.pincfg is old.old in
		// the same folder.
		MigrateConfiguration.convertPinsToPads(file.getPath(), MigrateConfiguration.replaceFileExtension(file.getPath(), "old"),
				configuration, pinToPadMap);
		// The backup keeps the text exactly as it was.
		assertEquals(old, Files.readString(new File(folder.getRoot(), "old.old").toPath()));
		// The migrated file gains version 2.0.0 after the include, and A4 becomes P2_4.
		assertEquals(old.replace("\"mcu.pinmap\"", "\"mcu.pinmap\" version \"2.0.0\"").replace("A4", "P2_4"),
				Files.readString(file.toPath()));
		assertEquals("[]", PinCfgTestFiles.validate(PinCfgExample.load(PinCfgTestFiles.INJECTOR, file.getPath())).toString());
		pinToPadMap.put("N0", "P2_4");
		// Only the pin after "->" is swapped for its pad; the tab, direction, function and alias
		// are kept.
		assertEquals("\tinput CAN0_RX -> P2_4 as Pin_CAN0_RX", MigrateConfiguration.replacePinLine("\tinput CAN0_RX -> N0 as Pin_CAN0_RX", pinToPadMap));
		File full = files.write("full.pincfg", old);
		// Opening /dev/full succeeds but every write to it fails, so the backup fails, and the
		// original must then be left untouched.
		MigrateConfiguration.convertPinsToPads(full.getPath(), "/dev/full", configuration, pinToPadMap);
		assertEquals(old, Files.readString(full.toPath()));
	}

	@Test
	public void onlyAPluginBoardCanBeCopied() throws Exception {
		PinCfgTestFiles files = new PinCfgTestFiles(folder);
		CopyBoardIntoProject copy = new CopyBoardIntoProject();
		// A board included by a relative name is not a plugin board.
		assertFalse(copy.isPlatformPlugin((PinConfiguration) files.load("config.pincfg").getContents().get(0)));
		// Pointing includeBoard at a platform:/plugin URI makes the board count as a plugin board.
		XtextResource plugin = files.edited("config.pincfg", "\"board.board\"",
				"\"platform:/plugin/com.st.stellar.pinmap.pincfg.ui/models/evb.board\"");
		assertTrue(copy.isPlatformPlugin((PinConfiguration) plugin.getContents().get(0)));
	}

	/**
	 * getName returns the given name, and every other call returns a new marker array. Each marker
	 * proxy returns its own severity whatever method is called on it.
	 */
	private static IFile file(String name, int... severities) {
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, (proxy, method, args) -> {
			if (method.getName().equals("getName")) {
				return name;
			}
			IMarker[] markers = new IMarker[severities.length];
			for (int i = 0; i < severities.length; i++) {
				int severity = severities[i];
				markers[i] = (IMarker) Proxy.newProxyInstance(IMarker.class.getClassLoader(), new Class<?>[] { IMarker.class },
						(marker, call, callArgs) -> severity);
			}
			return markers;
		});
	}

	@Test
	public void boardFilesShowTheirMarkersSeverity() {
		PinBoardDecorator decorator = new PinBoardDecorator();
		// With a warning and an error, the image matches that of a lone error; with a warning and
		// an info, it differs from it.
		Object error = decorator.decorateImage(null, file("b.board", IMarker.SEVERITY_WARNING, IMarker.SEVERITY_ERROR));
		Object warning = decorator.decorateImage(null, file("b.board", IMarker.SEVERITY_WARNING, IMarker.SEVERITY_INFO));
		Object board = decorator.decorateImage(null, file("b.board", IMarker.SEVERITY_INFO));
		assertNotNull(error);
		assertNotEquals(error, warning);
		assertNotEquals(warning, board);
		// Only info markers, or no markers at all, give the same plain board image.
		assertEquals(board, decorator.decorateImage(null, file("c.board")));
		assertEquals(error, decorator.decorateImage(null, file("c.board", IMarker.SEVERITY_ERROR)));
		// A .pincfg file gets null, whatever its markers.
		assertNull(decorator.decorateImage(null, file("c.pincfg", IMarker.SEVERITY_ERROR)));
	}

	private URI uri(String name) {
		return URI.createFileURI(new File(folder.getRoot(), name).getAbsolutePath());
	}

	/** Saves the root as the wizards do, then reads the file back as the editor does. */
	private String saveAndParseBack(String name, java.util.function.Function<Resource, EObject> createInitialModel) throws Exception {
		Resource resource = new ResourceSetImpl().createResource(uri(name));
		resource.getContents().add(createInitialModel.apply(resource));
		// Saved with the UTF-8 encoding option, as the wizards save.
		resource.save(Collections.singletonMap(XMLResource.OPTION_ENCODING, "UTF-8"));
		// Reloaded through the Xtext loader, the saved file must have no issues, otherwise the
		// test fails here.
		assertEquals("[]", PinCfgTestFiles.validate(PinCfgExample.load(PinCfgTestFiles.INJECTOR, uri(name).toFileString())).toString());
		return Files.readString(new File(uri(name).toFileString()).toPath());
	}

	/** Workspace resources at the path, in project p that holds the one model models/mcu.pinmap. */
	private static <T> T workspace(Class<T> type, String path) {
		// Each proxy derives its answers from its path: the full path, the path without its first
		// segment, the parent folder, project /p, and a walk that visits only
		// /p/models/mcu.pinmap. Any other call returns null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
			case "getFullPath" -> new Path(path);
			case "getProjectRelativePath" -> new Path(path).removeFirstSegments(1);
			case "getParent" -> workspace(IFolder.class, new Path(path).removeLastSegments(1).toString());
			case "getProject" -> workspace(IProject.class, "/p");
			case "accept" -> ((IResourceProxyVisitor) args[0]).visit(workspace(IResourceProxy.class, "/p/models/mcu.pinmap"));
			// Every proxy reports itself as a file, projects and folders included, so the walk's
			// one entry passes a file-type check.
			case "getType" -> IResource.FILE;
			case "getName" -> new Path(path).lastSegment();
			case "requestResource" -> workspace(IFile.class, path);
			default -> null;
		}));
	}

	@Test
	public void wizardModelsSaveAndParseBack() throws Exception {
		PinCfgTestFiles files = new PinCfgTestFiles(folder);
		// The first package of the first family in the test pinmap, loaded directly with EMF.
		com.st.stellar.pinmap.pinmapDsl.Package pack = ((com.st.stellar.pinmap.pinmapDsl.PinmapModel) new ResourceSetImpl()
				.getResource(uri("mcu.pinmap"), true).getContents().get(0)).getFamilies().get(0).getPackages().get(0);
		var boardWizard = new PinmapBoardWizard() {
			EObject create(Resource resource) {
				// The choose-model page is replaced with one fixed to the test pinmap URI and its
				// package before the initial model is built.
				chooseModelPage = new PinCfgChooseModelPage("model") {
					@Override
					public URI getModelURI() {
						return uri("mcu.pinmap");
					}

					@Override
					public com.st.stellar.pinmap.pinmapDsl.Package getPackage() {
						return pack;
					}
				};
				return createInitialModel(resource);
			}

			@Override
			public IFile getModelFile() {
				// The new board sits in folder boards of project p.
				return workspace(IFile.class, "/p/boards/myBoard.board");
			}
		};
		// The pinmap at /p/models is given relative to the board's folder /p/boards.
		assertEquals("[../models/mcu.pinmap]", boardWizard.getLocalModels(boardWizard.getModelFile(), List.of("pinmap")).toString());
		files.write("empty.pinmap", "");
		// A null URI, a missing file and an empty pinmap each give an empty package list, so the
		// three concatenate to "[][][]".
		assertEquals("[][][]", boardWizard.getPackages(null) + "" + boardWizard.getPackages(uri("missing.pinmap")) + boardWizard.getPackages(uri("empty.pinmap")));
		// The board is named after its file, names the package, includes the pinmap by its
		// absolute file URI and carries version 1.2.0.
		assertEquals("Board myBoard package QFN48 include \"" + uri("mcu.pinmap") + "\" version \"1.2.0\"",
				saveAndParseBack("myBoard.board", boardWizard::create));
		var configWizard = new PinmapConfigModelWizard() {
			EObject create(Resource resource) {
				// The board page points to the saved board, with no import and no copy.
				chooseBoardPage = new PinCfgChooseBoard("board") {
					@Override
					public URI getBoard() {
						return uri("myBoard.board");
					}

					@Override
					public boolean mustImportBoard() {
						return false;
					}

					@Override
					public boolean mustCopyBoard() {
						return false;
					}
				};
				return createInitialModel(resource);
			}

			// Wrapper that calls getLocalModels with the pinmap extension.
			Collection<URI> localModels(IFile file) {
				return getLocalModels(file, List.of("pinmap"));
			}
		};
		// From /p/configs, the same pinmap is found as ../models/mcu.pinmap.
		assertEquals("[../models/mcu.pinmap]", configWizard.localModels(workspace(IFile.class, "/p/configs/myConfig.pincfg")).toString());
		// The configuration is named after its file and includes the board by its absolute file
		// URI.
		assertEquals("Configuration myConfig includeBoard \"" + uri("myBoard.board") + "\" version \"1.2.0\"",
				saveAndParseBack("myConfig.pincfg", configWizard::create));
	}
}
