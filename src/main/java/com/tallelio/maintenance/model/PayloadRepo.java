/*
 * Holds the repository fields of a webhook payload for both JAXB and Jackson, which read and fill
 * the private fields directly since the class has only getters.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The repository part of a webhook payload. fullName and htmlUrl are renamed on the wire.
 */
@XmlRootElement(name = "payload_repo")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PayloadRepo {

    private Long id;
    private String name;

    /**
     * Each binding needs its own annotation, so full_name and html_url map correctly in both XML
     * and JSON.
     */
    @XmlElement(name = "full_name")
    @JsonProperty("full_name")
    private String fullName;

    @XmlElement(name = "html_url")
    @JsonProperty("html_url")
    private String htmlUrl;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }
}
