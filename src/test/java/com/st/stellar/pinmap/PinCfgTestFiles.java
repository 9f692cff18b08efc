/*
 * Gives each test its own copies of the data files from the /data classpath folder, written into
 * the test's temporary folder, and loads or validates them with one shared injector. The
 * constructor copies all three files side by side, so a configuration can reach its board and
 * pinmap by relative name. edited rebuilds a copy from the classpath text before loading it, so
 * edits never pile up across calls.
 */
package com.st.stellar.pinmap;

import com.google.inject.Injector;
import com.st.stellar.pinmap.example.PinCfgExample;
import com.st.stellar.pinmap.example.PinCfgHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.validation.Issue;
import org.junit.rules.TemporaryFolder;

/**
 * The test data files copied into a temporary folder, some with edits, and loaded as the editor loads them.
 */
public class PinCfgTestFiles {

	/**
	 * The injector is built once when the class initialises; a checked failure is wrapped in
	 * IllegalStateException so that the static initializer can throw it.
	 */
	public static final Injector INJECTOR;

	static {
		try {
			INJECTOR = PinCfgHost.createPinCfgInjector();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final TemporaryFolder folder;

	public PinCfgTestFiles(TemporaryFolder folder) throws Exception {
		this.folder = folder;
		for (String name : new String[] { "mcu.pinmap", "board.board", "config.pincfg" }) {
			write(name, text(name));
		}
	}

	public static String text(String name) throws Exception {
		// If the name is absent, getResourceAsStream returns null and the read throws
		// NullPointerException.
		return new String(PinCfgTestFiles.class.getResourceAsStream("/data/" + name).readAllBytes(), StandardCharsets.UTF_8);
	}

	public File write(String name, String text) throws Exception {
		Path path = folder.getRoot().toPath().resolve(name);
		// Writes UTF-8 and overwrites any earlier copy with the same name.
		Files.writeString(path, text);
		return path.toFile();
	}

	/** The file with the first occurrence of each odd argument replaced by the next one. */
	public XtextResource edited(String name, String... replacements) throws Exception {
		// Starts from the classpath text, not from the current copy, so earlier edits to this file
		// are dropped.
		String text = text(name);
		for (int i = 0; i < replacements.length; i += 2) {
			// Pattern.quote makes the search literal, but the replacement is still read as a regex
			// replacement. A search text that is not found leaves the text unchanged, and an odd
			// number of arguments throws ArrayIndexOutOfBoundsException.
			text = text.replaceFirst(java.util.regex.Pattern.quote(replacements[i]), replacements[i + 1]);
		}
		return PinCfgExample.load(INJECTOR, write(name, text).getPath());
	}

	public XtextResource load(String name) {
		// Loads the copy as it stands, with no edits.
		return PinCfgExample.load(INJECTOR, new File(folder.getRoot(), name).getPath());
	}

	public static List<Issue> validate(XtextResource resource) {
		return PinCfgExample.validate(INJECTOR, resource);
	}
}
