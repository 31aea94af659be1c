// Stand-in for the host's property viewer: a tree of name/value rows of a property collector.
package org.jkiss.dbeaver.ui.properties;

import java.util.Objects;
import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.runtime.properties.PropertyCollector;

public class PropertyTreeViewer extends TreeViewer {
    private PropertyCollector collector;

    public PropertyTreeViewer(Composite parent, int style) {
        super(parent, style | SWT.FULL_SELECTION);
        getTree().setHeaderVisible(true);
        getTree().setLinesVisible(true);
        addColumn("Property", property -> property.getDisplayName());
        addColumn("Value", property -> Objects.toString(collector.getPropertyValue(null, property.getId()), ""));
        setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return ((PropertyCollector) input).getProperties();
            }

            @Override
            public Object[] getChildren(Object parent) {
                // Each property is a top-level row with no children in this stub, unlike DBeaver's
                // own viewer, which groups properties under category nodes.
                return new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
        });
    }

    private void addColumn(String title, Function<DBPPropertyDescriptor, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(this, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(150);
        // Cells here are display-only, whereas DBeaver's own viewer also lets values be edited in
        // place.
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((DBPPropertyDescriptor) element);
            }
        });
    }

    public void loadProperties(PropertyCollector collector) {
        this.collector = collector;
        setInput(collector);
    }

    public void clearProperties() {
        collector = null;
        setInput(null);
    }
}
