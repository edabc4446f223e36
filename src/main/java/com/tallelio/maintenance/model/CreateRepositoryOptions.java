/*
 * Describes a new repository: its name, description, visibility, whether to initialise it, and the
 * gitignores, license and readme values as strings. The two flags are primitive booleans that
 * start as true, so a fresh instance asks for a private, initialised repository unless the setters
 * change them. Setters return this for chaining.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "repository_options")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateRepositoryOptions {

    @XmlElement(required = true)
    private String name;

    @XmlElement
    private String description;

    /**
     * private is a reserved word in Java, so the field carries a trailing underscore and the
     * annotation restores the JSON key private; XML still uses the field name.
     */
    @JsonProperty("private")
    private boolean private_ = true;

    /**
     * Starts as true and cannot be null; the JSON key is auto_init.
     */
    @JsonProperty("auto_init")
    private boolean autoinit = true;

    @XmlElement
    private String gitignores;

    @XmlElement
    private String license;

    @XmlElement
    private String readme;

    public String getName() {
        return name;
    }

    public CreateRepositoryOptions setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateRepositoryOptions setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean getPrivate_() {
        return private_;
    }

    public CreateRepositoryOptions setPrivate(boolean private_) {
        this.private_ = private_;
        return this;
    }

    public boolean getAutoinit() {
        return autoinit;
    }

    public CreateRepositoryOptions setAutoinit(boolean autoinit) {
        this.autoinit = autoinit;
        return this;
    }

    public String getGitignores() {
        return gitignores;
    }

    public CreateRepositoryOptions setGitignores(String gitignores) {
        this.gitignores = gitignores;
        return this;
    }

    public String getLicense() {
        return license;
    }

    public CreateRepositoryOptions setLicense(String license) {
        this.license = license;
        return this;
    }

    public String getReadme() {
        return readme;
    }

    public CreateRepositoryOptions setReadme(String readme) {
        this.readme = readme;
        return this;
    }
}
