/*
 * Adds an editor auto-edit strategy that, on document changes, keeps the numeric index in a pin
 * setting's IO field in step with the index in its pad name. configure registers one
 * AdaptFieldInstance for the default content type, after the inherited strategies and with
 * curly-brace handling turned off. On each document command the strategy resolves the model
 * element at the command offset, walks from a Pin forward to its IOFields, takes the enclosing
 * PinSetting and rewrites the IO field text through the document. The other public methods reuse
 * the same offset scans for other callers: backward to a PinProperties or PinSetting, backward
 * past a Pin, or directly to a Pin, inside read-only or modifying units of work.
 */
package com.st.stellar.pinmap.pincfg.ui.autoedit;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.IOFields;
import com.st.stellar.pinmap.pinCfg.PinProperties;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Pin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.xtext.nodemodel.ICompositeNode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.resource.EObjectAtOffsetHelper;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.autoedit.DefaultAutoEditStrategyProvider;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.xbase.lib.Exceptions;

public class PinCfgEditStrategyProvider extends DefaultAutoEditStrategyProvider {

	/**
	 * Lookups resolve the model element at a character offset with the offset helper and, when it
	 * is not of the wanted type, most of them step the offset one character at a time until one
	 * appears.
	 */
	public static class AdaptFieldInstance implements IAutoEditStrategy {

		private EObjectAtOffsetHelper helper;
		private PinCfgHelper cfgHelper;

		public AdaptFieldInstance(EObjectAtOffsetHelper helper, PinCfgHelper cfgHelper) {
			super();
			this.helper = helper;
			this.cfgHelper = cfgHelper;
		}

		@Override
		public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
			// Documents that are not Xtext documents are left alone; the command itself is never
			// altered here, only the document text around it.
			if (document instanceof IXtextDocument) {
				IXtextDocument xDoc = (IXtextDocument) document;
				modifyDocument(xDoc, command);
			}
		}

		private void modifyDocument(IXtextDocument document, DocumentCommand command) {
			// The lookup and the rewrite both run inside one modify unit of work on the document's
			// resource.
			document.modify(new IUnitOfWork<XtextResource, XtextResource>() {
				@Override
				public XtextResource exec(XtextResource it) throws Exception {
					XtextResource result = null;
					try {
						IOFields ioFields = getIoFieldsAt(it, command.offset);
						if (ioFields != null) {
							EObject container = ioFields.eContainer();
							// The cast expects an IOFields to be held by a PinSetting; any other
							// container throws ClassCastException, which the catch below rethrows.
							PinSetting ps = (PinSetting) container;
							adaptFieldInstances(ps, document);
						}

					} catch (Throwable t) {
						if (!(t instanceof BadLocationException))
							throw Exceptions.sneakyThrow(t);
					}

					result = it;
					return result;
				}
			});
		}

		/**
		 * Scans backward from offsetStart one character at a time until a PinProperties resolves;
		 * returns null if offset 0 is reached without one.
		 */
		public PinProperties getElementAt(XtextResource resource, int offsetStart) {
			int offset = offsetStart;
			EObject selectedElement = helper.resolveElementAt(resource, offset);
			while (offset > 0 && (selectedElement == null || !(selectedElement instanceof PinProperties))) {
				offset = offset - 1;
				selectedElement = helper.resolveElementAt(resource, offset);
			}

			if (selectedElement instanceof PinProperties) {
				PinProperties p = (PinProperties) selectedElement;
				return p;
			}
			return null;
		}

		public XtextResource addComment(IXtextDocument document, DocumentCommand command) {
			// Inserts "// index = N" at the command offset, N being the helper's index of the
			// nearest PinProperties at or before that offset, by resetting the whole text to the
			// part before, the comment and the part after; nothing changes when no PinProperties
			// is found.
			return document.modify(new IUnitOfWork<XtextResource, XtextResource>() {
				@Override
				public XtextResource exec(XtextResource it) throws Exception {
					XtextResource result = null;
					PinProperties config = getElementAt(it, command.offset);
					if (config != null) {
						int index = cfgHelper.getIndex(config);
						String before = document.get(0, command.offset);
						int docLength = document.getLength();
						int commandOffset = command.offset;
						int afterLength = docLength - commandOffset;
						String after = document.get(command.offset, afterLength);
						document.set(before + "// index = " + index + after);
					}

					result = it;
					return result;
				}
			});
		}

		/**
		 * Copies the second number of the pad name into the IO field, e.g. pad "P3_12" gives
		 * newIndex 12 and IO text "IO PA3 =" becomes "IO PA12 =". Nothing changes when config or
		 * its pad is null, the name does not match the P…_… pattern, or the IO text lacks the IO,
		 * letters, digits, '=' shape.
		 */
		public void adaptFieldInstances(PinSetting config, IXtextDocument xtextDocument) {
			try {
				if (config != null) {
					Configuration pad = config.getPad();
					if (pad != null) {
						String id = pad.getName();
						Pattern pattern = Pattern.compile("P([0-9]*)_([0-9]*)");
						Matcher matcher = pattern.matcher(id);
						boolean found = matcher.find();
						if (found) {
							// Group 2 may be empty because the pattern allows zero digits;
							// Integer.parseInt then throws NumberFormatException, which the catch
							// below rethrows.
							int newIndex = Integer.parseInt(matcher.group(2));
							ICompositeNode node = NodeModelUtils.findActualNodeFor(config.getIoFields());
							int ioFieldOffset = node.getOffset();
							int ioFieldLength = node.getLength();
							String previousIOFieldText = node.getText();
							Pattern patternIndex = Pattern.compile(".*IO[\n\r\\s]*([A-Z]+)([0-9]*) *=");
							Matcher matcherIndex = patternIndex.matcher(previousIOFieldText);
							boolean foundIo = matcherIndex.find();
							if (foundIo) {
								// Each '=' in the node text, together with any digits and spaces
								// right before it, becomes "<newIndex> =", not just the first one.
								String patternReplace ="\\d* *=";
								String replacementDataString="" + newIndex + " =";
								String newIOFieldText = previousIOFieldText.replaceAll(patternReplace, replacementDataString);
								// Leading whitespace before IO is dropped so the replacement text
								// starts with the keyword.
								newIOFieldText = newIOFieldText.replaceAll("^\\s*IO", "IO");
								xtextDocument.replace(ioFieldOffset, ioFieldLength, newIOFieldText);
							}

						}
					}
				}
			} catch (Throwable e) {
				// Any failure here, including a parse or replace error, is rethrown unchecked
				// without being declared.
				throw Exceptions.sneakyThrow(e);
			}

		}

		/**
		 * Rewrites the IO field only when the Pin at offset has a name that differs from pinName;
		 * a Pin with a null name or the same name leaves the document as is.
		 */
		public XtextResource adaptFieldInstances(IXtextDocument xtextDocument, int offset, int length, final String pinName) {
			return xtextDocument.modify(new IUnitOfWork<XtextResource, XtextResource>() {
				@Override
				public XtextResource exec(XtextResource it) throws Exception {
					XtextResource result = null;
					try {
						Pin pin = getPinAt(it, offset);
						if (pin != null) {
							if (pin.getName() != null && !pin.getName().equals(pinName)) {
								IOFields ioFields = getIoFieldsAt(it, offset);
								if (ioFields != null) {
									EObject container = ioFields.eContainer();
									PinSetting ps = (PinSetting) container;
									adaptFieldInstances(ps, xtextDocument);
								}
							}
						}
					} catch (Throwable t) {
						if (!(t instanceof BadLocationException))
							throw Exceptions.sneakyThrow(t);
					}

					result = it;
					return result;
				}
			});
		}

		/**
		 * Returns the offset just before the Pin at offset, computed in a read-only unit of work;
		 * null when no Pin is there or a BadLocationException occurs.
		 */
		public Integer getPinSettingOffset(IXtextDocument xtextDocument, int offset) {
			Integer result = null;
			Integer offsetResult = xtextDocument.readOnly(new IUnitOfWork<Integer, XtextResource>() {
				@Override
				public Integer exec(XtextResource it) throws Exception {
					Integer innerResult = null;
					Integer io = null;
					try {
						io = getIoFieldsOffset(it, offset);
					} catch (Throwable t) {
						if (!(t instanceof BadLocationException))
							throw Exceptions.sneakyThrow(t);
					}

					innerResult = io;
					return innerResult;
				}
			});
			result = offsetResult;
			return result;
		}

		/**
		 * Read-only counterpart that returns the PinSetting found by getPinSettingAt, or null on a
		 * BadLocationException.
		 */
		public PinSetting getPinSetting(IXtextDocument xtextDocument, int offset) {
			PinSetting result = null;
			PinSetting settingResult = xtextDocument.readOnly(new IUnitOfWork<PinSetting, XtextResource>() {
				@Override
				public PinSetting exec(XtextResource it) throws Exception {
					PinSetting innerResult = null;
					PinSetting io = null;
					try {
						io = getPinSettingAt(it, offset);
					} catch (Throwable t) {
						if (!(t instanceof BadLocationException))
							throw Exceptions.sneakyThrow(t);
					}

					innerResult = io;
					return innerResult;
				}
			});
			result = settingResult;
			return result;
		}

		/**
		 * Starts only when the element at offsetStart is a Pin, then scans backward to the nearest
		 * PinSetting; returns null if none resolves before offset 0.
		 */
		public PinSetting getPinSettingAt(XtextResource resource, int offsetStart) {
			int offset = offsetStart;
			EObject selectedElement = helper.resolveElementAt(resource, offset);
			if (selectedElement instanceof Pin) {
				while (offset > 0 && (selectedElement == null || !(selectedElement instanceof PinSetting))) {
					offset = offset - 1;
					selectedElement = helper.resolveElementAt(resource, offset);
				}
				if (selectedElement instanceof PinSetting) {
					PinSetting p = (PinSetting) selectedElement;
					return p;
				}
			}
			return null;
		}

		public IOFields getIoFieldsAt(XtextResource resource, int offsetStart) {
			int offset = offsetStart;
			EObject selectedElement = helper.resolveElementAt(resource, offset);
			if (selectedElement instanceof Pin) {
				// Scans forward at most 2000 characters past the start; an IOFields further away,
				// or none at all, gives null.
				while ((offset < offsetStart + 2000) && (selectedElement == null || !(selectedElement instanceof IOFields))) {
					offset = offset + 1;
					selectedElement = helper.resolveElementAt(resource, offset);
				}
				if (selectedElement instanceof IOFields) {
					IOFields p = (IOFields) selectedElement;
					return p;
				}
			}
			return null;
		}

		public Integer getIoFieldsOffset(XtextResource resource, int offsetStart) {
			int offset = offsetStart;
			EObject selectedElement = helper.resolveElementAt(resource, offset);
			if (selectedElement instanceof Pin) {
				// Steps back while the element is still the Pin: if offsets 10 to 15 resolve to
				// the Pin and the start is 12, offsets 11, 10 and 9 are tried and 9 is returned.
				while (selectedElement instanceof Pin) {
					offset = offset - 1;
					selectedElement = helper.resolveElementAt(resource, offset);
				}
				return offset;
			}
			return null;
		}

		/**
		 * Returns the element at offsetStart only if it is itself a Pin, without scanning.
		 */
		public Pin getPinAt(XtextResource resource, int offsetStart) {
			int offset = offsetStart;
			EObject selectedElement = helper.resolveElementAt(resource, offset);
			if (selectedElement instanceof Pin) {
				return (Pin) selectedElement;
			}
			return null;
		}
	}
	public static AdaptFieldInstance instance = null;

	@Inject
	private  Provider<EObjectAtOffsetHelper> helper;
	@Inject
	private  Provider<PinCfgHelper> cfgHelper;
	
	@Override
	protected void configureCurlyBracesBlock(IEditStrategyAcceptor acceptor) {
		// no auto-edit for curly braces
	}

	@Override
	public void configure(IEditStrategyAcceptor acceptor) {
		// Inherited strategies are registered before this one.
		super.configure(acceptor);
		// Fresh helper instances are taken from the providers on each configure call and shared by
		// the single strategy created here.
		EObjectAtOffsetHelper h = helper.get();
		PinCfgHelper c = cfgHelper.get();
		AdaptFieldInstance strategy = new AdaptFieldInstance(h, c);
		acceptor.accept(strategy, IDocument.DEFAULT_CONTENT_TYPE);
	}

}
