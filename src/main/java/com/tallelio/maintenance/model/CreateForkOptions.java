/*
 * Describes a fork request: the new name, an optional description and the user to fork into, bound
 * to XML and JSON with setters that return this for chaining.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fork_options")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateForkOptions {

    /**
     * The only element marked required for JAXB; description and targetUsername may be left null.
     */
    @XmlElement(required = true)
    private String name;

    @XmlElement
    private String description;

    /**
     * Read and written as target_username in both formats.
     */
    @XmlElement(name = "target_username")
    @JsonProperty(value = "target_username")
    private String targetUsername;

    public String getName() {
        return name;
    }

    public CreateForkOptions setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateForkOptions setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getTargetUsername() {
        return targetUsername;
    }

    public CreateForkOptions setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
        return this;
    }
}
