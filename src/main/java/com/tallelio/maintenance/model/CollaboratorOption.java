/*
 * Carries one user name for a collaborator call, bound to XML and JSON by field, with a setter
 * that returns this for chaining.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user_options")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollaboratorOption {

    /**
     * Marked required for JAXB, and read and written under the key user_name in both XML and JSON
     * rather than under the field name.
     */
    @XmlElement(name="user_name", required = true)
    @JsonProperty("user_name")
    private String username;

    public String getUsername() {
        return username;
    }

    public CollaboratorOption setUsername(String username) {
        this.username = username;
        return this;
    }
}
