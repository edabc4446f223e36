/*
 * Identifies the user in a payload by login, numeric id and avatar URL, bound to XML and JSON with
 * setters that chain.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "payload_user")
@XmlAccessorType(XmlAccessType.FIELD)
public class PayloadUser {

    private String login;
    /**
     * A Long object, so an absent id reads as null instead of zero.
     */
    private Long id;

    /**
     * The only renamed key in this class: avatar_url in both formats.
     */
    @XmlElement(name = "avatar_url")
    @JsonProperty("avatar_url")
    private String avatarUrl;

    public String getLogin() {
        return login;
    }

    public PayloadUser setLogin(String login) {
        this.login = login;
        return this;
    }

    public Long getId() {
        return id;
    }

    public PayloadUser setId(Long id) {
        this.id = id;
        return this;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public PayloadUser setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }
}
