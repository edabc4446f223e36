/*
 * Groups a list of diff lines under a section name, keeping the DiffLine list as passed. It is
 * bound to XML and JSON with setters that chain.
 */
package com.tallelio.maintenance.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "diff_section")
@XmlAccessorType(XmlAccessType.FIELD)
public class DiffSection {

    private String name;
    private List<DiffLine> lines;

    public String getName() {
        return name;
    }

    public DiffSection setName(String name) {
        this.name = name;
        return this;
    }

    public List<DiffLine> getLines() {
        return lines;
    }

    public DiffSection setLines(List<DiffLine> lines) {
        this.lines = lines;
        return this;
    }

    /**
     * Prints only the name; the lines are left out to keep the output short.
     */
    @Override
    public String toString() {
        return "DiffSection{" +
                "name='" + name + '\'' +
                '}';
    }
}
