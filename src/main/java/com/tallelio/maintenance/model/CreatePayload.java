/*
 * Models a payload naming a ref and its type, together with who pushed it, the sending user and
 * the repository. The nested PayloadAuthor, PayloadUser and PayloadRepo objects are serialized
 * inside it, and each setter returns this for chaining.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "create_payload")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreatePayload {

    /**
     * Serialized under the plain key secret like any other field, so it appears wherever this
     * object is written out.
     */
    private String secret;

    private String ref;

    /**
     * The key is ref_type in both formats, while ref keeps its own name.
     */
    @XmlElement(name = "ref_type")
    @JsonProperty("ref_type")
    private String refType;
    /**
     * The pusher reuses the author shape with name, email and username, while the sender uses the
     * user shape with login, id and avatar URL.
     */
    private PayloadAuthor pusher;
    private PayloadUser sender;
    private PayloadRepo repository;

    public String getSecret() {
        return secret;
    }

    public CreatePayload setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getRef() {
        return ref;
    }

    public CreatePayload setRef(String ref) {
        this.ref = ref;
        return this;
    }

    public String getRefType() {
        return refType;
    }

    public CreatePayload setRefType(String refType) {
        this.refType = refType;
        return this;
    }

    public PayloadAuthor getPusher() {
        return pusher;
    }

    public CreatePayload setPusher(PayloadAuthor pusher) {
        this.pusher = pusher;
        return this;
    }

    public PayloadUser getSender() {
        return sender;
    }

    public CreatePayload setSender(PayloadUser sender) {
        this.sender = sender;
        return this;
    }

    public PayloadRepo getRepository() {
        return repository;
    }

    public CreatePayload setRepository(PayloadRepo repository) {
        this.repository = repository;
        return this;
    }
}
