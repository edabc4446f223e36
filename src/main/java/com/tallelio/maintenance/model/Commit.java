/*
 * Holds a commit's id, its author and committer signatures and its message, each bound by field to
 * XML and JSON. Every setter returns the same instance, so a commit can be filled in one chained
 * expression.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commit")
@XmlAccessorType(XmlAccessType.FIELD)
public class Commit {

    private String id;

    private Signature author;

    private Signature committer;

    /**
     * Renamed to commit_message in both formats; the other fields keep their Java names as keys.
     */
    @XmlElement(name = "commit_message")
    @JsonProperty("commit_message")
    private String commitMessage;

    public String getId() {
        return id;
    }

    public Commit setId(String id) {
        this.id = id;
        return this;
    }

    public Signature getAuthor() {
        return author;
    }

    public Commit setAuthor(Signature author) {
        this.author = author;
        return this;
    }

    public Signature getCommitter() {
        return committer;
    }

    public Commit setCommitter(Signature committer) {
        this.committer = committer;
        return this;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public Commit setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
        return this;
    }

    /**
     * Prints only the id and the message, leaving out author and committer, so two commits that
     * differ only in their signatures log identically.
     */
    @Override
    public String toString() {
        return "Commit{" +
                "id='" + id + '\'' +
                ", commitMessage='" + commitMessage + '\'' +
                '}';
    }
}
