/*
 * Binds a repository record from the service for JAXB and Jackson, both of which fill the private
 * fields directly, as the class has only getters. Nested records bind to their own types: owner to
 * User and parent to another Repository, so a fork's parent is read the same way. toString prints
 * only the id, full name, privacy flag and clone URL.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A repository as the repository service returns it. The fields follow the service's wire names,
 * so every field it sends has a place here.
 */
@XmlRootElement(name = "repository")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Repository {

    private Long id;
    private User owner;
    private String name;

    @XmlElement(name = "full_name")
    @JsonProperty("full_name")
    private String fullName;

    private String description;

    /**
     * private is a Java keyword, so the field takes a trailing underscore, and only Jackson is
     * told to map it to the name private.
     */
    @JsonProperty("private")
    private Boolean private_;

    private Boolean fork;
    private Repository parent;
    private Boolean empty;
    private Boolean mirror;
    private Long size;

    @XmlElement(name = "html_url")
    @JsonProperty("html_url")
    private String htmlUrl;

    @XmlElement(name = "ssh_url")
    @JsonProperty("ssh_url")
    private String sshUrl;

    @XmlElement(name = "clone_url")
    @JsonProperty("clone_url")
    private String cloneUrl;

    private String website;

    @XmlElement(name = "stars_count")
    @JsonProperty("stars_count")
    private Integer starsCount;

    @XmlElement(name = "forks_count")
    @JsonProperty("forks_count")
    private Integer forksCount;

    @XmlElement(name = "watchers_count")
    @JsonProperty("watchers_count")
    private Integer watchersCount;

    @XmlElement(name = "open_issues_count")
    @JsonProperty("open_issues_count")
    private Integer openIssuesCount;

    @XmlElement(name = "default_branch")
    @JsonProperty("default_branch")
    private String defaultBranch;

    /**
     * Creation and update times stay as the raw strings the service sends; no date parsing happens
     * here.
     */
    @XmlElement(name = "created_at")
    @JsonProperty("created_at")
    private String created;

    @XmlElement(name = "updated_at")
    @JsonProperty("updated_at")
    private String updated;

    private Permissions permissions;

    public Long getId() {
        return id;
    }

    public User getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public Boolean getPrivate() {
        return private_;
    }

    public String getCloneUrl() {
        return cloneUrl;
    }

    @Override
    public String toString() {
        return "Repository{" +
                "id=" + id +
                ", fullName='" + fullName + '\'' +
                ", private=" + private_ +
                ", cloneUrl='" + cloneUrl + '\'' +
                '}';
    }
}
