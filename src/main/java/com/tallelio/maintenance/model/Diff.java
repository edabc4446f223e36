/*
 * Represents a diff as overall addition and deletion counts plus a list of per-file entries, each
 * a DiffFile that nests sections and then lines. It is bound to XML and JSON, with setters that
 * chain.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "diff")
@XmlAccessorType(XmlAccessType.FIELD)
public class Diff {

    /**
     * Both totals are Integer objects, so they read as null until set; their keys are
     * total_addition and total_deletion.
     */
    @XmlElement(name = "total_addition")
    @JsonProperty(value = "total_addition")
    private Integer totalAddition;

    @XmlElement(name = "total_deletion")
    @JsonProperty(value = "total_deletion")
    private Integer totalDeletion;

    private List<DiffFile> files;

    public Integer getTotalAddition() {
        return totalAddition;
    }

    public Diff setTotalAddition(Integer totalAddition) {
        this.totalAddition = totalAddition;
        return this;
    }

    public Integer getTotalDeletion() {
        return totalDeletion;
    }

    public Diff setTotalDeletion(Integer totalDeletion) {
        this.totalDeletion = totalDeletion;
        return this;
    }

    public List<DiffFile> getFiles() {
        return files;
    }

    public Diff setFiles(List<DiffFile> files) {
        this.files = files;
        return this;
    }

    /**
     * Leaves out the file list, so logging a large diff prints only the two totals.
     */
    @Override
    public String toString() {
        return "Diff{" +
                "totalAddition=" + totalAddition +
                ", totalDeletion=" + totalDeletion +
                '}';
    }
}
