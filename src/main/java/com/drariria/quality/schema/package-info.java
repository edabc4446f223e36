/**
 * Places this package's bound classes in one namespace, with element names qualified by it.
 */
@XmlSchema(namespace = "http://www.sun.com/schema/DI", elementFormDefault = XmlNsForm.QUALIFIED)
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
