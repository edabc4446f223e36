/**
 * Makes JAXB write elements and attributes of this package namespace-qualified.
 */
@XmlSchema(attributeFormDefault = XmlNsForm.QUALIFIED, elementFormDefault = XmlNsForm.QUALIFIED)
package com.drariria.workbench.dataservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
