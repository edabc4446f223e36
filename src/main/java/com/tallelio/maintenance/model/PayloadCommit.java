/*
 * Describes one commit inside a payload by its id, message, url and author, where the author nests
 * a PayloadAuthor. All four fields keep their Java names as keys, and each setter returns this for
 * chaining.
 */
package com.tallelio.maintenance.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "payload_commit")
@XmlAccessorType(XmlAccessType.FIELD)
public class PayloadCommit {

    private String id;
    private String message;
    private String url;
    /**
     * A nested object that is null unless set, so anyone reading getAuthor must handle a missing
     * author.
     */
    private PayloadAuthor author;

    public String getId() {
        return id;
    }

    public PayloadCommit setId(String id) {
        this.id = id;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public PayloadCommit setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public PayloadCommit setUrl(String url) {
        this.url = url;
        return this;
    }

    public PayloadAuthor getAuthor() {
        return author;
    }

    public PayloadCommit setAuthor(PayloadAuthor author) {
        this.author = author;
        return this;
    }
}
