// Stand-in for the host's sash form; the plain SWT one does the work.
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class CustomSashForm extends SashForm {
    public CustomSashForm(Composite parent, int style) {
        super(parent, style);
    }
}
