// Stand-in for the workbench's part (view or editor); the served workbench runs only inside the host's platform.
package org.eclipse.ui;

public interface IWorkbenchPart {
    IWorkbenchPartSite getSite();
}
