/*
 * Identifies a person inside a payload by name, email and username, bound to XML and JSON under
 * those same keys. It is the shape used for a payload's pusher and for a payload commit's author,
 * and its setters return this.
 */
package com.tallelio.maintenance.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "payload_author")
@XmlAccessorType(XmlAccessType.FIELD)
public class PayloadAuthor {

    private String name;
    private String email;
    private String username;

    public String getName() {
        return name;
    }

    public PayloadAuthor setName(String name) {
        this.name = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public PayloadAuthor setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public PayloadAuthor setUsername(String username) {
        this.username = username;
        return this;
    }
}
