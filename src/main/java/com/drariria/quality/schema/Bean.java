package com.drariria.quality.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * <p>Java class for anonymous complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "constructorArg"
})
@XmlRootElement(name = "bean")
public class Bean {

    // Holds the repeated constructor-arg elements in document order. It may be null after
    // unmarshalling, which is why the getter creates it on demand.
    @XmlElement(name = "constructor-arg", required = true)
    protected List<ConstructorArgType> constructorArg;

    // Bound to the XML attribute "class", which cannot be a Java field name.
    @XmlAttribute(name = "class", required = true)
    protected String clazz;

    @XmlAttribute(required = true)
    protected String id;

    // Optional attribute. It stays null when absent, and no default is applied here.
    @XmlAttribute
    protected Boolean singleton;

    /**
     * Gets the value of the constructorArg property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the constructorArg property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConstructorArg().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConstructorArgType }
     *
     *
     */
    public List<ConstructorArgType> getConstructorArg() {
        // The list is created lazily, so this getter never returns null, and items added to the
        // returned list are kept in the bean.
        if (constructorArg == null) {
            constructorArg = new ArrayList<ConstructorArgType>();
        }
        return this.constructorArg;
    }

    /**
     * Gets the value of the clazz property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * Sets the value of the clazz property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setClazz(String value) {
        this.clazz = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the singleton property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isSingleton() {
        return singleton;
    }

    /**
     * Sets the value of the singleton property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setSingleton(Boolean value) {
        this.singleton = value;
    }

}
