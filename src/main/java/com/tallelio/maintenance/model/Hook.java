/*
 * Represents a stored hook: a numeric id, a type, a url field, a string configuration, the
 * subscribed events, an active flag, and creation and update times kept as plain strings. Fields
 * bind to XML and JSON, a few under renamed keys, and each setter returns this for chaining.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hook")
@XmlAccessorType(XmlAccessType.FIELD)
public class Hook {
    /**
     * A Long object, so it is null until set.
     */
    private Long id;

    private String type;

    @XmlElement(name = "-")
    @JsonProperty("-")
    private String url;

    /**
     * Kept as a string-to-string map, so every configuration value, numeric or not, is carried as
     * text.
     */
    private Map<String, String> config;

    private List<String> events;

    private Boolean active;

    /**
     * The timestamps are Strings rather than date types, so this class holds them exactly as
     * received and never parses them; their keys are updated_at and created_at.
     */
    @XmlElement(name = "updated_at")
    @JsonProperty(value = "updated_at")
    private String updated;

    @XmlElement(name = "created_at")
    @JsonProperty(value = "created_at")
    private String created;

    public Long getId() {
        return id;
    }

    public Hook setId(Long id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return type;
    }

    public Hook setType(String type) {
        this.type = type;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Hook setUrl(String url) {
        this.url = url;
        return this;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public Hook setConfig(Map<String, String> config) {
        this.config = config;
        return this;
    }

    public List<String> getEvents() {
        return events;
    }

    public Hook setEvents(List<String> events) {
        this.events = events;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public Hook setActive(Boolean active) {
        this.active = active;
        return this;
    }

    public String getUpdated() {
        return updated;
    }

    public Hook setUpdated(String updated) {
        this.updated = updated;
        return this;
    }

    public String getCreated() {
        return created;
    }

    public Hook setCreated(String created) {
        this.created = created;
        return this;
    }
}
