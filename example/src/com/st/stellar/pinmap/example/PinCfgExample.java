package com.st.stellar.pinmap.example;

import com.google.inject.Injector;
import com.st.stellar.pinmap.pincfg.ui.handler.MyHandler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.ui.editor.autoedit.AbstractEditStrategyProvider;
import org.eclipse.xtext.ui.editor.contentassist.ConfigurableCompletionProposal;
import org.eclipse.xtext.ui.editor.hover.IEObjectHover;
import org.eclipse.xtext.ui.editor.model.XtextDocument;
import org.eclipse.xtext.ui.editor.outline.IOutlineNode;
import org.eclipse.xtext.ui.editor.outline.IOutlineTreeProvider;
import org.eclipse.xtext.ui.editor.quickfix.IssueResolution;
import org.eclipse.xtext.ui.editor.quickfix.IssueResolutionProvider;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;

/**
 * Runs a job of the PinCfg editor on a .pincfg, .board or .pinmap file, as the editor would. An OFFSET is a
 * number, or a text of the file that stands for where it first ends or, when it holds a '|', for that place.
 * <pre>
 * validate FILE                      each issue: severity, line, code, message and data
 * fix FILE                           applies the first quick fix of each issue and prints the text
 * propose FILE OFFSET                the content assist proposals: display string and replacement
 * hover FILE OFFSET                  the hover text
 * autoedit FILE (OFFSET LENGTH TEXT)+  types each TEXT over LENGTH characters through the auto-edit strategies
 * outline FILE                       the outline tree
 * element FILE OFFSET                the element under the cursor, as the "print element" command does
 * </pre>
 */
public class PinCfgExample {

	public static void main(String[] args) throws Exception {
		Injector injector = PinCfgHost.createPinCfgInjector();
		XtextResource resource = load(injector, args[1]);
		XtextDocument document = document(injector, resource);
		int offset = args.length > 2 ? offset(document, args[2]) : 0;
		switch (args[0]) {
		case "validate":
			for (Issue issue : validate(injector, resource)) {
				System.out.println(issue.getSeverity() + " line " + issue.getLineNumber() + " " + issue.getCode() + ": "
						+ issue.getMessage() + (issue.getData() == null ? "" : " " + Arrays.toString(issue.getData())));
			}
			break;
		case "fix":
			System.out.print(fix(injector, resource, document));
			break;
		case "propose":
			for (ICompletionProposal proposal : propose(injector, document, offset)) {
				System.out.println(proposal.getDisplayString() + "  =>  "
						+ ((ConfigurableCompletionProposal) proposal).getReplacementString().replace("\n", "\\n").replace("\t", "\\t"));
			}
			break;
		case "hover":
			System.out.println(String.valueOf(hover(injector, document, offset)).replaceAll("(?s)<head>.*</head>", ""));
			break;
		case "autoedit":
			for (int i = 2; i + 2 < args.length; i += 3) {
				type(injector, document, offset(document, args[i]), Integer.parseInt(args[i + 1]), args[i + 2]);
			}
			System.out.print(document.get());
			break;
		case "outline":
			print(injector.getInstance(IOutlineTreeProvider.class).createRoot(document), "");
			break;
		case "element":
			document.readOnly(state -> injector.getInstance(MyHandler.class).getElementAt(state, offset));
			break;
		default:
			throw new IllegalArgumentException("Unknown command " + args[0]);
		}
		System.exit(0);
	}

	/** Loads the file into a resource set of the editor, with the files it includes. */
	public static XtextResource load(Injector injector, String file) {
		XtextResourceSet resourceSet = injector.getInstance(XtextResourceSet.class);
		return (XtextResource) resourceSet.getResource(URI.createFileURI(new File(file).getAbsolutePath()), true);
	}

	/** The editor's document on the resource. */
	public static XtextDocument document(Injector injector, XtextResource resource) {
		XtextDocument document = injector.getInstance(XtextDocument.class);
		document.set(resource.getParseResult().getRootNode().getText());
		document.setInput(resource);
		PinCfgHost.EDITORS.put(resource.getURI(), document);
		return document;
	}

	static int offset(IDocument document, String text) {
		if (text.matches("[0-9]+")) {
			return Integer.parseInt(text);
		}
		int cursor = text.contains("|") ? text.indexOf('|') : text.length();
		return document.get().indexOf(text.replace("|", "")) + cursor;
	}

	/** A text viewer of the editor on the document, with the cursor at the offset. */
	public static ITextViewer viewer(IDocument document, int offset) {
		return (ITextViewer) Proxy.newProxyInstance(PinCfgExample.class.getClassLoader(), new Class<?>[] { ITextViewer.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getDocument":
						return document;
					case "getSelectedRange":
						return new Point(offset, 0);
					case "getSelectionProvider":
						return new ISelectionProvider() {
							@Override
							public ISelection getSelection() {
								return new TextSelection(document, offset, 0);
							}

							@Override
							public void setSelection(ISelection selection) {
							}

							@Override
							public void addSelectionChangedListener(ISelectionChangedListener listener) {
							}

							@Override
							public void removeSelectionChangedListener(ISelectionChangedListener listener) {
							}
						};
					default:
						return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
					}
				});
	}

	public static List<Issue> validate(Injector injector, XtextResource resource) {
		return injector.getInstance(IResourceValidator.class).validate(resource, CheckMode.ALL, CancelIndicator.NullImpl);
	}

	/** Applies the first quick fix of each issue, from the end of the document to its start. */
	public static String fix(Injector injector, XtextResource resource, XtextDocument document) throws Exception {
		List<Issue> issues = new ArrayList<Issue>(validate(injector, resource));
		issues.sort(Comparator.comparing(Issue::getOffset).reversed());
		for (Issue issue : issues) {
			List<IssueResolution> resolutions = injector.getInstance(IssueResolutionProvider.class).getResolutions(issue);
			if (!resolutions.isEmpty()) {
				resolutions.get(0).apply();
				reconcile(document);
			}
		}
		return document.get();
	}

	public static ICompletionProposal[] propose(Injector injector, XtextDocument document, int offset) {
		return injector.getInstance(IContentAssistProcessor.class).computeCompletionProposals(viewer(document, offset), offset);
	}

	public static Object hover(Injector injector, XtextDocument document, int offset) {
		IEObjectHover hover = injector.getInstance(IEObjectHover.class);
		ITextViewer viewer = viewer(document, offset);
		IRegion region = ((org.eclipse.jface.text.ITextHover) hover).getHoverRegion(viewer, offset);
		return ((org.eclipse.jface.text.ITextHoverExtension2) hover).getHoverInfo2(viewer, region);
	}

	/** Types the text over the length at the offset, through the editor's auto-edit strategies. */
	public static String type(Injector injector, XtextDocument document, int offset, int length, String text) throws Exception {
		DocumentCommand command = new DocumentCommand() {
		};
		command.offset = offset;
		command.length = length;
		command.text = text;
		command.doit = true;
		SourceViewer viewer = new SourceViewer(new Shell(), null, SWT.NONE);
		viewer.setDocument(document);
		for (IAutoEditStrategy strategy : injector.getInstance(AbstractEditStrategyProvider.class).getStrategies(viewer,
				IDocument.DEFAULT_CONTENT_TYPE)) {
			strategy.customizeDocumentCommand(document, command);
		}
		if (command.doit) {
			document.replace(command.offset, command.length, command.text);
		}
		reconcile(document);
		return document.get();
	}

	/** What the editor's reconciler does after a change: brings the model up to date with the text. */
	static void reconcile(XtextDocument document) {
		document.internalModify(resource -> {
			resource.reparse(document.get());
			return null;
		});
	}

	static void print(IOutlineNode node, String indent) {
		System.out.println(indent + node.getText());
		for (IOutlineNode child : node.getChildren()) {
			print(child, indent + "  ");
		}
	}
}
