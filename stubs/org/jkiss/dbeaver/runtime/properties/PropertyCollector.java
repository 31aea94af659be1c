// Stand-in for the host's property collector: the object's readable bean properties of simple types.
package org.jkiss.dbeaver.runtime.properties;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;

public class PropertyCollector {
    private final Object object;
    private final boolean readOnly;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    /**
     * @param readOnly the stand-in only reads properties, whatever this says
     */
    public PropertyCollector(Object object, boolean readOnly) {
        this.object = object;
        this.readOnly = readOnly;
    }

    public void collectProperties() {
        properties.clear();
        try {
            // Takes every readable bean getter of a simple type, where the host collects only
            // getters marked with its property annotation.
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(object.getClass(), Object.class).getPropertyDescriptors()) {
                Method getter = descriptor.getReadMethod();
                if (getter != null && isSimple(getter.getReturnType())) {
                    String name = descriptor.getName();
                    String displayName = Character.toUpperCase(name.charAt(0))
                        + name.substring(1).replaceAll("([A-Z])", " $1").toLowerCase();
                    properties.put(name, new Property(name, displayName, getter));
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    public DBPPropertyDescriptor[] getProperties() {
        return properties.values().toArray(new DBPPropertyDescriptor[0]);
    }

    public Object getPropertyValue(Object monitor, String id) {
        Property property = properties.get(id);
        try {
            return property == null ? null : property.getter.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type)
            || CharSequence.class.isAssignableFrom(type) || type == Boolean.class;
    }

    /**
     * Category and description are always null here; the host takes them, and the display name,
     * from that annotation.
     */
    private record Property(String getId, String getDisplayName, Method getter) implements DBPPropertyDescriptor {
        @Override
        public String getCategory() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }
    }
}
