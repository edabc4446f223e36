/*
 * Gathers the inputs for creating a release: tag name, target, title, note, and the draft and
 * prerelease flags. Fields bind to XML and JSON under their own names, apart from the tag, and
 * each setter returns this so calls chain.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "create_release_options")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateReleaseOption {
    /**
     * Written and read as tag_name in both formats.
     */
    @XmlElement(name = "tag_name")
    @JsonProperty("tag_name")
    private String tagName;

    private String target;

    private String title;

    private String note;

    /**
     * The flags are Boolean objects rather than primitives, so null marks a flag the caller never
     * set, which stays distinct from false.
     */
    private Boolean draft;

    private Boolean prerelease;

    public String getTagName() {
        return tagName;
    }

    public CreateReleaseOption setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public CreateReleaseOption setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CreateReleaseOption setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getNote() {
        return note;
    }

    public CreateReleaseOption setNote(String note) {
        this.note = note;
        return this;
    }

    public Boolean getDraft() {
        return draft;
    }

    public CreateReleaseOption setDraft(Boolean draft) {
        this.draft = draft;
        return this;
    }

    public Boolean getPrerelease() {
        return prerelease;
    }

    public CreateReleaseOption setPrerelease(Boolean prerelease) {
        this.prerelease = prerelease;
        return this;
    }
}
