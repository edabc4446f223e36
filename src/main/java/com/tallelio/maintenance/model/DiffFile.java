/*
 * Describes one file inside a diff: its name and index, addition and deletion counts, a type
 * string, the created, deleted and bin flags, and the sections that hold its lines. Every field
 * binds to XML and JSON under its own name. Each setter returns this, so a file entry can be built
 * in one chained expression.
 */
package com.tallelio.maintenance.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "diff_file")
@XmlAccessorType(XmlAccessType.FIELD)
public class DiffFile {
    private String name;

    /**
     * Integer objects, so index, addition and deletion are null until set rather than zero.
     */
    private Integer index;

    private Integer addition;

    private Integer deletion;

    private String type;

    /**
     * The three flags are Boolean objects; a flag that was never set stays null rather than
     * reading as false.
     */
    private Boolean created;

    private Boolean deleted;

    private Boolean bin;

    /**
     * Holds DiffSection entries in the order given; the list reference is stored as passed, not
     * copied.
     */
    private List<DiffSection> sections;

    public String getName() {
        return name;
    }

    public DiffFile setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public DiffFile setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public Integer getAddition() {
        return addition;
    }

    public DiffFile setAddition(Integer addition) {
        this.addition = addition;
        return this;
    }

    public Integer getDeletion() {
        return deletion;
    }

    public DiffFile setDeletion(Integer deletion) {
        this.deletion = deletion;
        return this;
    }

    public String getType() {
        return type;
    }

    public DiffFile setType(String type) {
        this.type = type;
        return this;
    }

    public Boolean getCreated() {
        return created;
    }

    public DiffFile setCreated(Boolean created) {
        this.created = created;
        return this;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public DiffFile setDeleted(Boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public Boolean getBin() {
        return bin;
    }

    public DiffFile setBin(Boolean bin) {
        this.bin = bin;
        return this;
    }

    public List<DiffSection> getSections() {
        return sections;
    }

    public DiffFile setSections(List<DiffSection> sections) {
        this.sections = sections;
        return this;
    }

    /**
     * Prints every scalar field but not the sections, so the output stays short however many lines
     * the file holds.
     */
    @Override
    public String toString() {
        return "DiffFile{" +
                "bin=" + bin +
                ", deleted=" + deleted +
                ", created=" + created +
                ", type=" + type +
                ", deletion=" + deletion +
                ", addition=" + addition +
                ", index=" + index +
                ", name='" + name + '\'' +
                '}';
    }
}
