// Stand-in for the workbench's part site; the served workbench runs only inside the host's platform.
package org.eclipse.ui;

public interface IWorkbenchPartSite {
}
