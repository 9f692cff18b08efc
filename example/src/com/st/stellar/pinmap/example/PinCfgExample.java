package com.st.stellar.pinmap.example;

import com.google.inject.Injector;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;

/**
 * Runs a job of the PinCfg editor on a .pincfg, .board or .pinmap file, as the editor would:
 * <pre>
 * validate FILE    each issue of the file: severity, line, code, message and data
 * </pre>
 */
public class PinCfgExample {

	public static void main(String[] args) throws Exception {
		Injector injector = PinCfgHost.createPinCfgInjector();
		XtextResource resource = load(injector, args[1]);
		switch (args[0]) {
		case "validate":
			for (Issue issue : validate(injector, resource)) {
				System.out.println(issue.getSeverity() + " line " + issue.getLineNumber() + " " + issue.getCode() + ": "
						+ issue.getMessage() + (issue.getData() == null ? "" : " " + Arrays.toString(issue.getData())));
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown command " + args[0]);
		}
	}

	/** Loads the file into a resource set of the editor, with the files it includes. */
	public static XtextResource load(Injector injector, String file) {
		XtextResourceSet resourceSet = injector.getInstance(XtextResourceSet.class);
		return (XtextResource) resourceSet.getResource(URI.createFileURI(new File(file).getAbsolutePath()), true);
	}

	public static List<Issue> validate(Injector injector, XtextResource resource) {
		return injector.getInstance(IResourceValidator.class).validate(resource, CheckMode.ALL, CancelIndicator.NullImpl);
	}
}
