/*
 * Checks the completion proposals of the pin configuration editor. Each test loads the data files
 * through PinCfgTestFiles, sometimes with text edits, and asks for proposals at the end of a
 * marker string. The helper proposals turns each proposal into a "display => replacement" string.
 * Tests can then compare proposals with plain expected text, including whole templates with tabs
 * and newlines.
 */
package com.st.stellar.pinmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.example.PinCfgExample;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.contentassist.ConfigurableCompletionProposal;
import org.eclipse.xtext.ui.editor.model.XtextDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PinCfgContentAssistTest {

	/**
	 * Each test gets a fresh folder for the copied data files, so the edits one test writes never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The proposals where the marker ends in the configuration, each as "display => replacement". */
	private List<String> proposals(XtextResource resource, String marker) {
		XtextDocument document = PinCfgExample.document(PinCfgTestFiles.INJECTOR, resource);
		// The offset is just past the first occurrence of the marker. If the marker is absent,
		// indexOf gives -1 and the offset becomes marker.length() - 1.
		int offset = document.get().indexOf(marker) + marker.length();
		// Every proposal is cast to ConfigurableCompletionProposal to read its replacement text,
		// so a proposal of another type would throw ClassCastException.
		return Arrays.stream(PinCfgExample.propose(PinCfgTestFiles.INJECTOR, document, offset))
				.map(it -> it.getDisplayString() + " => " + ((ConfigurableCompletionProposal) it).getReplacementString())
				.collect(Collectors.toList());
	}

	@Test
	public void wholePinSettingsWithTheirDefaultAttributes() throws Exception {
		PinCfgTestFiles files = new PinCfgTestFiles(folder);
		// The cursor sits at the start of the line after "CAN0 {", where a whole pin setting can
		// be proposed.
		List<String> proposals = proposals(files.load("config.pincfg"), "CAN0 {\n");
		// The replacement is a template: direction, function, pad and the alias Pin_<function>,
		// then an IO block with IBE5 and OBE5 at "0", numbered after pad P2_5.
		assertTrue(proposals.toString(), proposals.contains("output CAN0_TX on pad: P2_5 => "
				+ "output CAN0_TX -> P2_5 as Pin_CAN0_TX\n\tIO\n\t\tIBE5 = \"0\",\n\t\tOBE5 = \"0\"\n\t\n;"));
		// At this spot, no proposal mentions CAN0_RX or CAN0_ERR.
		assertFalse(proposals.toString(), proposals.stream().anyMatch(it -> it.contains("CAN0_RX") || it.contains("CAN0_ERR")));
		String afterDirection = "CAN0_RX -> P2_5 as Pin_CAN0_RX\n\t;";
		// Once the direction keyword is typed, the proposal holds only the rest of the setting,
		// with no IO block.
		assertTrue(proposals(files.load("config.pincfg"), "\tinput ").contains("CAN0_RX on P2_5 => " + afterDirection));
		// Inserting that remainder after "input " must give a file with no issues, so the proposed
		// text both parses and validates.
		assertEquals("[]", PinCfgTestFiles.validate(files.edited("config.pincfg", "CAN0 {", "CAN0 {\n\tinput " + afterDirection)).toString());
		// An empty "input" line before the closing brace still gets the whole-setting proposal for
		// CAN0_TX.
		assertTrue(proposals(files.edited("config.pincfg", "\t;\n}", "\t;\n\tinput\n}"), "\t;\n").toString()
				.contains("output CAN0_TX on pad: P2_5"));
	}

	@Test
	public void moduleNamesOnlyForPeripheralsWithFunctionsOnThePackage() throws Exception {
		// An empty SPI1 module is added ahead of CAN0, and proposals are taken on the line after
		// the version.
		List<String> proposals = proposals(new PinCfgTestFiles(folder).edited("config.pincfg", "CAN0 {", "SPI1 {\n}\nCAN0 {"),
				"version \"1.2.0\"\n");
		assertTrue(proposals.toString(), proposals.contains("CAN0 => CAN0 {\n"));
		// SPI1 is not offered as a module name, even though the edited file already holds it.
		assertFalse(proposals.toString(), proposals.stream().anyMatch(it -> it.startsWith("SPI1")));
	}

	@Test
	public void valuesOfAnEnumeratedField() throws Exception {
		// Only entries containing " -> " are kept, which are the values labelled with their
		// description; the order is the order the assist returns them in.
		assertEquals("[\"0\" -> Off. => \"0\", \"1\" -> On. => \"1\"]",
				proposals(new PinCfgTestFiles(folder).load("config.pincfg"), "IBE4 = ").stream()
						.filter(it -> it.contains(" -> ")).collect(Collectors.toList()).toString());
	}

	@Test
	public void attributesLeaveOutThePresentOnesAndAddTheMissingOnes() throws Exception {
		// The cursor is at the start of the line after IO, inside an attribute list that already
		// holds IBE4.
		List<String> io = proposals(new PinCfgTestFiles(folder).load("config.pincfg"), "IO\n\t\t\t");
		assertTrue(io.toString(), io.contains("MSCR4.OBE4 -> Output buffer enable. => OBE4"));
		// The bulk entry inserts each missing attribute with its default value; here only OBE4 is
		// missing.
		assertTrue(io.toString(), io.contains("-- Add missing attributes with their default values => OBE4 = \"0\""));
		// IBE4 is already present, so no proposal offers it.
		assertFalse(io.toString(), io.stream().anyMatch(it -> it.startsWith("MSCR4.IBE4")));
	}

	@Test
	public void muxOnlyWhereTheFunctionHasAMuxRegister() throws Exception {
		PinCfgTestFiles files = new PinCfgTestFiles(folder);
		// Right after the IBE4 value of the RX setting, the MUX keyword is offered.
		assertTrue(proposals(files.load("config.pincfg"), "IBE4 = \"1\"").contains("MUX => MUX"));
		// Two replacements: the setting becomes output CAN0_TX, and its MUX block is deleted by
		// replacing it with "".
		XtextResource tx = files.edited("config.pincfg", "input CAN0_RX", "output CAN0_TX", "\t\tMUX\n\t\t\tSSS = \"0x2\"\n", "");
		assertFalse(proposals(tx, "IBE4 = \"1\"").contains("MUX => MUX"));
	}
}
