/*
 * Stand-in for ST's component API (com.st.stellar.component.API), another product: after a component file is
 * saved, the application refreshes it in the workspace so that it is seen at once.
 */
package com.st.stellar.component.API;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.resource.Resource;

public class ComponentAPI {

	public static void refreshApplication(Resource resource) throws CoreException {
		if (resource.getURI().isPlatformResource()) {
			ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(resource.getURI().toPlatformString(true)))
					.refreshLocal(IResource.DEPTH_ZERO, null);
		}
	}
}
