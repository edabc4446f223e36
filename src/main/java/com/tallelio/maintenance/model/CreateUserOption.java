/*
 * Holds the user name, email and password for creating a user, with all three fields marked
 * required for JAXB and setters that return this.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user_options")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateUserOption {

    @XmlElement(required = true)
    private String username;

    @XmlElement(required = true)
    private String email;

    @XmlElement(required = true)
    private String password;

    /**
     * The accessor is named getName, but the annotation makes its JSON key username to match the
     * field; setName writes the same field.
     */
    @JsonProperty("username")
    public String getName() {
        return username;
    }

    public CreateUserOption setName(String name) {
        this.username = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public CreateUserOption setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateUserOption setPassword(String password) {
        this.password = password;
        return this;
    }
}
