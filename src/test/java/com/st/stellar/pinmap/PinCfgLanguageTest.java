/*
 * Checks parsing and linking of a pin configuration. The data file validates with no issues, and
 * its first pin setting resolves both its pad and its function. A misspelled pad is reported as a
 * linking error.
 */
package com.st.stellar.pinmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;

import java.util.List;

import org.eclipse.xtext.diagnostics.Diagnostic;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.validation.Issue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PinCfgLanguageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void configurationLinksThroughBoardToPinmap() throws Exception {
		XtextResource resource = new PinCfgTestFiles(folder).load("config.pincfg");
		assertEquals("[]", PinCfgTestFiles.validate(resource).toString());
		// This is the first pin of the first module in the file's pin settings.
		PinSetting setting = ((PinConfiguration) resource.getContents().get(0)).getPinSetting().getModules().get(0)
				.getPins().get(0);
		assertEquals("P2_4", setting.getPad().getName());
		assertEquals("CAN0_RX", setting.getConfig().getAlt().getName());
	}

	@Test
	public void misspelledPadIsALinkingError() throws Exception {
		// Only the first P2_4 is renamed, to the unknown pad P2_9.
		List<Issue> issues = PinCfgTestFiles.validate(new PinCfgTestFiles(folder).edited("config.pincfg", "P2_4", "P2_9"));
		// The issue carries the Xtext linking code and quotes the unresolved name.
		assertTrue(issues.toString(), issues.stream().anyMatch(
				it -> Diagnostic.LINKING_DIAGNOSTIC.equals(it.getCode()) && it.getMessage().contains("'P2_9'")));
	}
}
