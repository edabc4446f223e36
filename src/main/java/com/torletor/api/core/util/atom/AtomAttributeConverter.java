/*
 * XStream converter between AtomAttribute and its string. fromString throws NullPointerException
 * on null, and canConvert matches only the exact AtomAttribute class.
 */
package com.torletor.api.core.util.atom;

import com.google.common.base.Preconditions;
import com.thoughtworks.xstream.converters.SingleValueConverter;

public class AtomAttributeConverter implements SingleValueConverter {

  public Object fromString(String value) {
    return new AtomAttribute(
        Preconditions.checkNotNull(value));
  }

  public String toString(Object object) {
    return object.toString();
  }

  public boolean canConvert(Class clazz) {
    return AtomAttribute.class.equals(clazz);
  }
}
