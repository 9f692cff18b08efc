/*
 * Decorates .board files with a board icon chosen from their problem markers: the error icon if
 * any marker is an error, else the warning icon if any is a warning, else the plain board icon.
 * Only decorateImage(Image, Object) produces a result; the lightweight, context-based and text
 * variants return nothing or do nothing, and listener registration is ignored. The three icons are
 * created once at class initialisation and shared by all instances.
 */
package com.st.stellar.pinmap.pincfg.ui.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelDecorator;
import org.eclipse.swt.graphics.Image;

public class PinBoardDecorator extends LabelDecorator implements ILightweightLabelDecorator {
	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {
	}

	private static Image boardErrorImage = PinCfgEditor.getImageDescriptor("icons/board_error.png").createImage();
	private static Image boardWarningImage = PinCfgEditor.getImageDescriptor("icons/board_warning.png").createImage();
	private static Image boardImage = PinCfgEditor.getImageDescriptor("icons/board.png").createImage();

	@Override
	public Image decorateImage(Image image, Object element) {
		if (element instanceof IFile) {
			IFile iFile = (IFile) element;
			String fileName = iFile.getName();
		    // Matches names ending in ".board", such as "main.board"; other files fall through to
		    // null.
		    String regex = "^.*\\.(board)$";
		    
			if (fileName.matches(regex)) {
				try {
					// Problem markers of every subtype are collected.
					IMarker[] markers = iFile.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
					if (markers.length > 0) {
						int warnings = 0;
						int errors = 0;
						for (IMarker iMarker : markers) {
							// A marker without a severity attribute counts as info, so it raises
							// neither count.
							if (iMarker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO) == IMarker.SEVERITY_ERROR) {
								errors++;
							}
							if (iMarker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO) == IMarker.SEVERITY_WARNING) {
								warnings++;
							}
						}
						// Errors take precedence: one error and three warnings still yield the
						// error icon.
						if (errors > 0) {
							return boardErrorImage;
						} else if (warnings > 0) {
							return boardWarningImage;
						}
					}
				} catch (CoreException e) {
					// If the marker lookup fails, the trace is printed and the plain board icon is
					// returned.
					e.printStackTrace();
				}
				return boardImage;
			}
		}
		// Null for non-board elements means no replacement image is supplied.
		return null;
	}

	@Override
	public String decorateText(String text, Object element) {
		return null;
	}

	@Override
	public Image decorateImage(Image image, Object element, IDecorationContext context) {
		return null;
	}

	@Override
	public String decorateText(String text, Object element, IDecorationContext context) {
		return null;
	}

	@Override
	public boolean prepareDecoration(Object element, String originalText, IDecorationContext context) {
		return false;
	}

}
