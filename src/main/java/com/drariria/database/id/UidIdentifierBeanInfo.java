/*
 * Describes UidIdentifier to the JavaBeans introspector as a single "string" property, read
 * through toString and written through setString.
 */
package com.drariria.database.id;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean info for UidIdentifier, exposing its value as the "string" property.
 */
public class UidIdentifierBeanInfo extends SimpleBeanInfo {
    private static PropertyDescriptor s_dscrs[];
    public UidIdentifierBeanInfo() throws IntrospectionException {
        // The descriptor array is static and is built only once, by the first constructor call;
        // every later instance returns that same array.
        if (s_dscrs == null) {
            s_dscrs = new PropertyDescriptor[1];
            s_dscrs[0] = new PropertyDescriptor("string", UidIdentifier.class,
                    "toString", "setString");
        }
    }
    @Override
	public PropertyDescriptor[] getPropertyDescriptors() {
        return s_dscrs;
    }
}
