/*
 * Holds a user as the repository service sends it. JAXB reads and writes XML, and Jackson reads
 * and writes JSON, both directly through the private fields, so binding needs no setters. Only id,
 * username and email have getters; login, fullName and avatarUrl are bound but have no accessor
 * here.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user of the repository service. fullName and avatarUrl are renamed on the wire.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class User {

    /**
     * Boxed, so an id absent from the payload stays null instead of becoming 0.
     */
    private Long id;

    private String username;

    private String login;

    @XmlElement(name = "full_name")
    @JsonProperty("full_name")
    private String fullName;

    private String email;

    @XmlElement(name = "avatar_url")
    @JsonProperty("avatar_url")
    private String avatarUrl;

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Leaves out login, full name and avatar url.
     */
    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
