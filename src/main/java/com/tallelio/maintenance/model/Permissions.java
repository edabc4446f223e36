/*
 * Records three access flags, admin, push and pull, as Boolean objects bound to XML and JSON, with
 * setters that return this.
 */
package com.tallelio.maintenance.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "permissions")
@XmlAccessorType(XmlAccessType.FIELD)
public class Permissions {

    /**
     * Each flag can be null as well as true or false, so code that unboxes one into a boolean must
     * check for null first.
     */
    private Boolean admin;
    private Boolean push;
    private Boolean pull;

    public Boolean getAdmin() {
        return admin;
    }

    public Permissions setAdmin(Boolean admin) {
        this.admin = admin;
        return this;
    }

    public Boolean getPush() {
        return push;
    }

    public Permissions setPush(Boolean push) {
        this.push = push;
        return this;
    }

    public Boolean getPull() {
        return pull;
    }

    public Permissions setPull(Boolean pull) {
        this.pull = pull;
        return this;
    }

    @Override
    public String toString() {
        return "Permissions{" +
                "admin=" + admin +
                ", push=" + push +
                ", pull=" + pull +
                '}';
    }
}
