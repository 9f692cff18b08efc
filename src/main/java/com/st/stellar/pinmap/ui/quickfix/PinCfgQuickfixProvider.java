/*
 * Offers editor quickfixes for validation issues, matched to them by issue code through the @Fix
 * annotations. For three of the codes, each string in the issue's data becomes a separate proposal
 * that replaces the flagged text region. The output-folder fix ignores the data's contents and
 * instead rewrites the flagged text by stripping relative path segments. All edits use the issue's
 * offset and length, so they replace exactly the region the validator reported.
 */
package com.st.stellar.pinmap.ui.quickfix;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.model.edit.IModification;
import org.eclipse.xtext.ui.editor.model.edit.IModificationContext;
import org.eclipse.xtext.ui.editor.quickfix.DefaultQuickfixProvider;
import org.eclipse.xtext.ui.editor.quickfix.Fix;
import org.eclipse.xtext.ui.editor.quickfix.IssueResolutionAcceptor;
import org.eclipse.xtext.validation.Issue;

/**
 * Custom quickfixes.
 */
public class PinCfgQuickfixProvider extends DefaultQuickfixProvider {

	@Fix("com.st.stellar.pinmap.invalidFieldInstanceValue")
	public void proposePossibleValues(final Issue issue, IssueResolutionAcceptor acceptor) {
		
		// Issue data carries the candidate replacements; with none attached there is nothing to
		// propose, and iterating a null array would throw.
		final String[] possibleValues = issue.getData();
		if (possibleValues == null) {
			return;
		}
		
		// One proposal per candidate, so an empty data array yields no proposals at all.
		for (final String possibleStr : issue.getData()) {		
			IModification modification = new IModification() {
				public void apply(IModificationContext context) throws BadLocationException {
					IXtextDocument xtextDocument = context.getXtextDocument();
					// The candidate is wrapped in single quotes here, unlike the function and
					// direction fixes, so the result is a quoted literal in the document.
					xtextDocument.replace(issue.getOffset(), issue.getLength(),
							"'"+possibleStr+"'");
				}
			};
			acceptor.accept(issue, possibleStr, "Possible value.",
					"upcase.png", modification);
		}
	}
	
	@Fix("com.st.stellar.pinmap.wrongFunction")
	public void proposeValidFunctionNames(final Issue issue, IssueResolutionAcceptor acceptor) {
		
		final String[] possibleValues = issue.getData();
		if (possibleValues == null) {
			return;
		}
		
		for (final String possibleStr : issue.getData()) {		
			IModification modification = new IModification() {
				public void apply(IModificationContext context) throws BadLocationException {
					IXtextDocument xtextDocument = context.getXtextDocument();
					// Inserted bare, with no quoting, since the replaced region holds a plain
					// name.
					xtextDocument.replace(issue.getOffset(), issue.getLength(),
							possibleStr);
				}
			};
			acceptor.accept(issue, possibleStr, "Possible value.",
					"upcase.png", modification);
		}
	}

	@Fix("com.st.stellar.pinmap.wrongDirection")
	public void proposeValidDirection(final Issue issue, IssueResolutionAcceptor acceptor) {
		
		final String[] possibleValues = issue.getData();
		
		if (possibleValues == null) {
			return;
		}

		for (final String possibleStr : issue.getData()) {		
			IModification modification = new IModification() {
				public void apply(IModificationContext context) throws BadLocationException {
					IXtextDocument xtextDocument = context.getXtextDocument();
					xtextDocument.replace(issue.getOffset(), issue.getLength(),
							possibleStr);
				}
			};
			acceptor.accept(issue, possibleStr, "Possible value.",
					"upcase.png", modification);
		}
	}
	
	/**
	 * The data must be non-null for a proposal to appear, although its entries are never read.
	 */
	@Fix("com.st.stellar.pinmap.invalidOutputFolder")
	public void correctOutputFolder(final Issue issue, IssueResolutionAcceptor acceptor) {
		final String[] possibleValues = issue.getData();
		
		if (possibleValues == null) {
			return;
		}
		
		IModification modification = new IModification() {
			public void apply(IModificationContext context) throws BadLocationException {
				IXtextDocument xtextDocument = context.getXtextDocument();
				
				// Removes each "." or ".." segment that comes right after a quote, slash or
				// doubled backslash and is followed by a separator or the closing quote, e.g.
				// "./a/../b" becomes "a/b" and "a/.." becomes "a/".
				final String newfolder = xtextDocument.get(issue.getOffset(), issue.getLength())
						.replaceAll("(?<=\"|/|\\\\\\\\)\\.\\.?(/|\\\\\\\\|(?=\"))", "");
				
				xtextDocument.replace(issue.getOffset(), issue.getLength(),
						newfolder);
			}
		};
		// The long text is the proposal label and "Remove the relative path." its description.
		acceptor.accept(issue, "Relative path not allowed. Output folder must be relative to project's folder.",
				"Remove the relative path.", "upcase.png", modification);
	}
}
