/*
 * Exercises the editor services other than completion: hover texts, keyword lookup by offset, the
 * auto-edit that renumbers IO fields when a pad changes, the outline tree and the handler that
 * reports the element under the cursor. Documents are built from resources loaded by
 * PinCfgTestFiles with the shared injector. Offsets are taken just past a marker string in the
 * document text.
 */
package com.st.stellar.pinmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.example.PinCfgExample;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pincfg.ui.autoedit.PinCfgEditStrategyProvider;
import com.st.stellar.pinmap.pincfg.ui.handler.MyHandler;
import com.st.stellar.pinmap.pincfg.ui.hover.PinCfgKeywordAtOffsetHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.xtext.Keyword;
import org.eclipse.xtext.resource.EObjectAtOffsetHelper;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.model.XtextDocument;
import org.eclipse.xtext.ui.editor.outline.IOutlineNode;
import org.eclipse.xtext.ui.editor.outline.IOutlineTreeProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PinCfgEditorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Wraps the resource in a document whose services come from the shared injector.
	 */
	private XtextDocument document(XtextResource resource) {
		return PinCfgExample.document(PinCfgTestFiles.INJECTOR, resource);
	}

	private static int offset(XtextDocument document, String marker) {
		// If the marker is absent, indexOf returns -1 and the result is marker.length() - 1.
		return document.get().indexOf(marker) + marker.length();
	}

	@Test
	public void hoverShowsFieldDescriptionsAndThePinOfAPad() throws Exception {
		XtextDocument document = document(new PinCfgTestFiles(folder).load("config.pincfg"));
		// Just past "IB" the cursor is inside the field name IBE4, and the hover shows that
		// field's description.
		assertTrue(String.valueOf(PinCfgExample.hover(PinCfgTestFiles.INJECTOR, document, offset(document, "IB")))
				.contains("<html>Input buffer enable.<br></html>"));
		// On a pad reference, the hover names the pin mapped to that pad.
		assertTrue(String.valueOf(PinCfgExample.hover(PinCfgTestFiles.INJECTOR, document, offset(document, "-> P2")))
				.contains("On pin: <b>A4</b>"));
		PinCfgTestFiles twoPins = new PinCfgTestFiles(folder);
		// A pin B4 on pad P2_4 is inserted before pin A5 in this pinmap copy, so two pins now
		// reach the same pad.
		twoPins.write("mcu.pinmap", PinCfgTestFiles.text("mcu.pinmap").replace("pin A5", "pin B4 { pad P2_4 }\n\t\tpin A5"));
		document = document(twoPins.load("config.pincfg"));
		String pins = String.valueOf(PinCfgExample.hover(PinCfgTestFiles.INJECTOR, document, offset(document, "-> P2")));
		// The single hover must list both pins.
		assertTrue(pins, pins.contains("On pin: <b>A4</b>") && pins.contains("On pin: <b>B4</b>"));
	}

	@Test
	public void keywordsAreFoundWithTheirRegion() throws Exception {
		XtextResource resource = new PinCfgTestFiles(folder).load("config.pincfg");
		// The offset is one character into MUX, so the lookup must widen the region back to the
		// keyword's start.
		int offset = resource.getParseResult().getRootNode().getText().indexOf("MUX") + 1;
		org.eclipse.xtext.util.Pair<org.eclipse.emf.ecore.EObject, org.eclipse.jface.text.IRegion> keyword = new PinCfgKeywordAtOffsetHelper()
				.resolveKeywordAt(resource, offset);
		assertEquals("MUX", ((Keyword) keyword.getFirst()).getValue());
		// The region starts at the keyword, one before the queried offset.
		assertEquals(offset - 1, keyword.getSecond().getOffset());
	}

	@Test
	public void ioFieldIndexesFollowAChangedPad() throws Exception {
		// The pad becomes P2_5 while its field is still IBE4, so the typed edit below has a
		// mismatch to resolve.
		XtextDocument document = document(new PinCfgTestFiles(folder).edited("config.pincfg", "-> P2_4", "-> P2_5"));
		// Replaces the one character after "P2_" with "5", as a keystroke would, and returns the
		// resulting text.
		String text = PinCfgExample.type(PinCfgTestFiles.INJECTOR, document, offset(document, "-> P2_"), 1, "5");
		// IBE4 is renumbered to IBE5 to follow the pad, while the MUX value stays as it was.
		assertTrue(text, text.contains("-> P2_5 as Pin_CAN0_RX\n\t\tIO\n\t\t\tIBE5 = \"1\"\n\t\tMUX\n\t\t\tSSS = \"0x2\""));
		// At offset 5, near the start of the unedited file, getElementAt returns null.
		assertNull(new PinCfgEditStrategyProvider.AdaptFieldInstance(new EObjectAtOffsetHelper(), PinCfgHelper.instance)
				.getElementAt(new PinCfgTestFiles(folder).load("config.pincfg"), 5));
	}

	@Test
	public void outlineShowsThePinSettings() throws Exception {
		IOutlineNode root = PinCfgTestFiles.INJECTOR.getInstance(IOutlineTreeProvider.class)
				.createRoot(document(new PinCfgTestFiles(folder).load("config.pincfg")));
		// The first child of the root's first child is the pin settings node, labelled with the
		// configuration name.
		IOutlineNode settings = root.getChildren().get(0).getChildren().get(0);
		assertEquals("config", settings.getText().toString());
		// The alias Pin_CAN0_RX labels the first child of the settings node's second child.
		assertEquals("Pin_CAN0_RX", settings.getChildren().get(1).getChildren().get(0).getText().toString());
	}

	@Test
	public void elementUnderTheCursorIsPrinted() throws Exception {
		XtextResource resource = new PinCfgTestFiles(folder).load("config.pincfg");
		String text = resource.getParseResult().getRootNode().getText();
		MyHandler handler = PinCfgTestFiles.INJECTOR.getInstance(MyHandler.class);
		// getElementAt prints to System.out, so the stream is swapped to capture the output and
		// restored in finally even if the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			handler.getElementAt(resource, text.indexOf("IBE4") + 1);
		} finally {
			System.setOut(out);
		}
		assertEquals("IBE4", printed.toString().trim());
		// On the alias, the element returned is the PinSetting itself.
		assertTrue(handler.getElementAt(resource, text.indexOf("Pin_CAN0_RX") + 1) instanceof PinSetting);
	}
}
