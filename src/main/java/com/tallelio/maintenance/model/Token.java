package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An access token of the repository service: sent with only a name to create one, returned with
 * the sha1 that later requests carry in their "Authorization: token" header.
 */
@XmlRootElement(name = "token")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Token {

    private String name;

    /**
     * Stays null until the service returns it; toString leaves it out so the token value stays out
     * of logs.
     */
    private String sha1;

    public String getName() {
        return name;
    }

    /**
     * The setters return this, so a token can be built in one expression, e.g. new
     * Token().setName("ci").
     */
    public Token setName(String name) {
        this.name = name;
        return this;
    }

    public String getSha1() {
        return sha1;
    }

    public Token setSha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    /**
     * Prints only the name, never the sha1.
     */
    @Override
    public String toString() {
        return "Token{" +
                "name='" + name + '\'' +
                '}';
    }
}
