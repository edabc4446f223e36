/*
 * Root element dataObjectReader that holds a required beans child. Being a root element, it can
 * also be unmarshalled on its own.
 */
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "beans" })
@XmlRootElement(name = "dataObjectReader")
public class DataObjectReader {

    @XmlElement(required = true)
    protected DataObjectReader.Beans beans;

    public DataObjectReader.Beans getBeans() {
        return beans;
    }

    public void setBeans(DataObjectReader.Beans value) {
        this.beans = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "bean" })
    public static class Beans {

        // A single Bean field rather than a list, so Beans carries one bean element's content.
        @XmlElement(required = true)
        protected Bean bean;

        public Bean getBean() {
            return bean;
        }

        public void setBean(Bean value) {
            this.bean = value;
        }

    }

}
