/*
 * Carries the editable parts of a hook: its configuration map, event list and active flag, with no
 * type field. Each field is an object reference that stays null when the caller leaves it unset,
 * and setters return this for chaining.
 */
package com.tallelio.maintenance.model;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "edit_hook_options")
@XmlAccessorType(XmlAccessType.FIELD)
public class EditHookOption {

    /**
     * Stored by reference, so a caller who changes the map afterwards changes what gets
     * serialized.
     */
    private Map<String, String> config;

    private List<String> events;

    private Boolean active;

    public Map<String, String> getConfig() {
        return config;
    }

    public EditHookOption setConfig(Map<String, String> config) {
        this.config = config;
        return this;
    }

    public List<String> getEvents() {
        return events;
    }

    public EditHookOption setEvents(List<String> events) {
        this.events = events;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public EditHookOption setActive(Boolean active) {
        this.active = active;
        return this;
    }
}
