/*
 * Collects the settings for creating a hook: a type, a string-to-string configuration, the event
 * names to subscribe to, and an active flag. Fields bind to XML and JSON under their own names,
 * and each setter returns this for chaining.
 */
package com.tallelio.maintenance.model;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "create_hook_options")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateHookOption {

    private String type;

    /**
     * The map reference is stored as given, not copied, so later changes by the caller show up in
     * this object.
     */
    private Map<String,String> config;

    private List<String> events;

    /**
     * A Boolean object, so it stays null when the caller never sets it.
     */
    private Boolean active;

    public String getType() {
        return type;
    }

    public CreateHookOption setType(String type) {
        this.type = type;
        return this;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public CreateHookOption setConfig(Map<String, String> config) {
        this.config = config;
        return this;
    }

    public List<String> getEvents() {
        return events;
    }

    public CreateHookOption setEvents(List<String> events) {
        this.events = events;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public CreateHookOption setActive(Boolean active) {
        this.active = active;
        return this;
    }
}
