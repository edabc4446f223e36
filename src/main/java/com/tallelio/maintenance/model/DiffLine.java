/*
 * Represents one line of a diff section: its left and right positions, a type string and its text
 * content. Both positions are Integer objects bound under snake-case keys, and each setter returns
 * this for chaining.
 */
package com.tallelio.maintenance.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "diff_line")
@XmlAccessorType(XmlAccessType.FIELD)
public class DiffLine {

    /**
     * The keys are left_idx and right_idx; as Integer objects, either can be null.
     */
    @XmlElement(name = "left_idx")
    @JsonProperty(value = "left_idx")
    private Integer leftIdx;

    @XmlElement(name = "right_idx")
    @JsonProperty(value = "right_idx")
    private Integer rightIdx;


    private String type;
    private String content;

    public Integer getLeftIdx() {
        return leftIdx;
    }

    public DiffLine setLeftIdx(Integer leftIdx) {
        this.leftIdx = leftIdx;
        return this;
    }

    public Integer getRightIdx() {
        return rightIdx;
    }

    public DiffLine setRightIdx(Integer rightIdx) {
        this.rightIdx = rightIdx;
        return this;
    }

    public String getType() {
        return type;
    }

    public DiffLine setType(String type) {
        this.type = type;
        return this;
    }

    public String getContent() {
        return content;
    }

    public DiffLine setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * Omits content, so line text never reaches output from this method.
     */
    @Override
    public String toString() {
        return "DiffLine{" +
                "leftIdx=" + leftIdx +
                ", rightIdx=" + rightIdx +
                ", type=" + type +
                '}';
    }
}
