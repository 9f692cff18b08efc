/*
 * Checks the validator: issue codes with their data and flagged text, the quick fixes applied to
 * the issues, the direction rule, the default-attribute computation and a detached model with no
 * board. withErrors builds one file with several planted problems. issues condenses the validation
 * results into a map sorted by code, so a whole file can be checked with a few equality asserts.
 */
package com.st.stellar.pinmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.example.PinCfgExample;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinCfgFactory;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.validation.PinCfgValidator;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.validation.Issue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PinCfgValidationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private XtextResource withErrors() throws Exception {
		// Each pair changes one first occurrence: the direction becomes output, the first "1"
		// becomes "3", an outputFolder is added, and two settings are added, one for CAN0_ERR and
		// one on pad P2_8.
		return new PinCfgTestFiles(folder).edited("config.pincfg", "input CAN0_RX", "output CAN0_RX", "\"1\"", "\"3\"",
				"version \"1.2.0\"", "version \"1.2.0\"\noutputFolder \"./gen\"", "CAN0 {", "CAN0 {\n\tinput CAN0_ERR -> P2_5 as E ;\n\tinput CAN0_TX -> P2_8 as T ;");
	}

	/** Each issue code with its data and the text of its region. */
	private static Map<String, String> issues(XtextResource resource) {
		String text = resource.getParseResult().getRootNode().getText();
		// Issues are keyed by code in a TreeMap, and several issues with one code are joined with
		// "; ". Each region's text is cut from the parsed root text using the issue's offset and
		// length.
		return PinCfgTestFiles.validate(resource).stream().collect(Collectors.toMap(Issue::getCode,
				it -> Arrays.toString(it.getData()) + " " + text.substring(it.getOffset(), it.getOffset() + it.getLength()),
				(a, b) -> a + "; " + b, TreeMap::new));
	}

	@Test
	public void eachIssueCodeOnItsRegionWithItsData() throws Exception {
		Map<String, String> issues = issues(withErrors());
		// The data lists the allowed values, and the region is the bad value.
		assertEquals("[0, 1] \"3\"", issues.get(PinCfgValidator.INVALID_FIELD_INSTANCE_VALUE));
		// CAN0_ERR is flagged, and the data lists the functions offered instead, CAN0_TX and
		// CAN0_RX.
		assertEquals("[CAN0_TX, CAN0_RX] CAN0_ERR", issues.get(PinCfgValidator.WRONG_FUNCTION));
		assertEquals("[input] output", issues.get(PinCfgValidator.WRONG_DIRECTION));
		assertEquals("[./gen] \"./gen\"", issues.get(PinCfgValidator.INVALID_OUTPUT_FOLDER));
		// The unknown pad P2_8 gives a linking error with empty data.
		assertEquals("[] P2_8", issues.get(org.eclipse.xtext.diagnostics.Diagnostic.LINKING_DIAGNOSTIC));
		// Exactly five distinct codes, so no other check fires on this file.
		assertEquals(5, issues.size());
	}

	@Test
	public void theSssValueIsTheFunctionsOne() throws Exception {
		Map<String, String> issues = issues(new PinCfgTestFiles(folder).edited("config.pincfg", "0x2", "0x4"));
		// The data holds the expected value 0x2, not the written 0x4.
		assertEquals("[0x2] \"0x4\"", issues.get(PinCfgValidator.INVALID_FIELD_INSTANCE_VALUE));
	}

	@Test
	public void quickFixesWriteWhatTheyPromise() throws Exception {
		XtextResource resource = withErrors();
		// Applies the quick fixes to the document and returns its text.
		String fixed = PinCfgExample.fix(PinCfgTestFiles.INJECTOR, resource, PinCfgExample.document(PinCfgTestFiles.INJECTOR, resource));
		// Expected result: the bad value becomes '0' in single quotes, the folder loses "./",
		// CAN0_ERR becomes CAN0_TX, P2_8 becomes P2_4, and the direction returns to input.
		assertEquals(PinCfgTestFiles.text("config.pincfg").replace("\"1\"", "'0'")
				.replace("version \"1.2.0\"", "version \"1.2.0\"\noutputFolder \"gen\"")
				.replace("CAN0 {", "CAN0 {\n\tinput CAN0_TX -> P2_5 as E ;\n\tinput CAN0_TX -> P2_4 as T ;"), fixed);
	}

	@Test
	public void directionsFollowTheFunctionDirection() {
		// With a null function direction, the setting direction DEFAULT_INPUT is accepted.
		assertTrue(PinCfgValidator.directionsAreCompatible(null, com.st.stellar.pinmap.pinCfg.Direction.DEFAULT_INPUT));
		// For a function that is input or output, only input and output pass, so every other
		// setting direction is rejected.
		assertEquals("[input, output]", Arrays.stream(com.st.stellar.pinmap.pinCfg.Direction.values())
				.filter(it -> PinCfgValidator.directionsAreCompatible(com.st.stellar.pinmap.pinmapDsl.Direction.INPUT_OR_OUTPUT, it))
				.collect(Collectors.toList()).toString());
	}

	@Test
	public void defaultAttributesLeaveOutThePresentOnes() throws Exception {
		XtextResource resource = new PinCfgTestFiles(folder).load("config.pincfg");
		PinSetting setting = ((PinConfiguration) resource.getContents().get(0)).getPinSetting().getModules().get(0).getPins().get(0);
		// Only OBE4 comes back, because IBE4 is already in the setting's IO register.
		assertEquals("{OBE4=\"0\"}", PinCfgHelper.instance.getDefaultFieldInstances(null, setting.getPad(), "CAN0_RX",
				setting.getIoFields().getReg()).toString());
	}

	@Test
	public void aDetachedConfigurationHasNoBoard() {
		// A PinSettings created outside any configuration gives null rather than throwing.
		assertNull(PinCfgHelper.getBoard(PinCfgFactory.eINSTANCE.createPinSettings()));
	}
}
