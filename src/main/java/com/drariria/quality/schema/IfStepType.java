package com.drariria.quality.schema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds an if-step to its XML. The FIELD access type makes JAXB read and write the fields
 * directly, so the getters and setters below are never involved in marshalling. Any logic added to
 * them would not run when the step is parsed or written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ifStepType", propOrder = { "condition" })
@XmlSeeAlso({
    // This lists the subclasses so they join any JAXBContext built from IfStepType. Without it,
    // those If subtypes would only be known to JAXB if their own classes were passed to the
    // context.
    CleansingRuleType.RuleList.Rule.If.class,
    ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.class
})
public class IfStepType {

    // required = true only marks the element as mandatory in a generated schema. Unmarshalling
    // without schema validation still leaves this field null when the element is missing, so
    // readers of getCondition must allow for null.
    @XmlElement(required = true)
    protected IfStepType.Condition condition;

    /**
     * 获取condition属性的值。
     * 
     * @return
     *     possible object is
     *     {@link IfStepType.Condition }
     *     
     */
    public IfStepType.Condition getCondition() {
        return condition;
    }

    /**
     * 设置condition属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link IfStepType.Condition }
     *     
     */
    public void setCondition(IfStepType.Condition value) {
        this.condition = value;
    }


    /**
     * <p>anonymous complex type的 Java 类。
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "isnull",
        "equals",
        "matches",
        "dataLength",
        "largerThan",
        "smallerThan",
        "foreignIn",
        "foreignOut",
        "dictIn",
        "executeJavaBoolean",
        "not",
        "and",
        "or"
    })
    public static class Condition {

        // Every field here maps to a child element named after the field. Output follows the
        // propOrder list above, not this declaration order. Nothing in this class stops several of
        // these fields from being set at once, and each one that is not null is written. Code that
        // evaluates a Condition has to decide which of them count.
        protected IfStepType.Condition.Isnull isnull;
        protected IfStepType.Condition.Equals equals;

        // Fields not named in propOrder would make JAXB reject the class when the context is
        // built. A new field here must therefore also be added to propOrder, and to the matching
        // lists in Not, And and Or if it should be allowed there too.
        protected IfStepType.Condition.LargerThan largerThan;
        protected IfStepType.Condition.SmallerThan smallerThan;
        protected IfStepType.Condition.ForeignIn foreignIn;
        protected IfStepType.Condition.ForeignOut foreignOut;
        protected IfStepType.Condition.DictIn dictIn;
        protected IfStepType.Condition.Matches matches;
        protected IfStepType.Condition.DataLength dataLength;

        // Comparison, lookup, script and logical nodes share this one flat holder. An absent child
        // reads back as null, never as an empty object.
        protected IfStepType.Condition.ExecuteJavaBoolean executeJavaBoolean;
        protected IfStepType.Condition.Not not;
        protected IfStepType.Condition.And and;
        protected IfStepType.Condition.Or or;

        public IfStepType.Condition.LargerThan getLargerThan() {
            return largerThan;
        }

        public void setLargerThan(IfStepType.Condition.LargerThan largerThan) {
            this.largerThan = largerThan;
        }

        public IfStepType.Condition.SmallerThan getSmallerThan() {
            return smallerThan;
        }

        public void setSmallerThan(IfStepType.Condition.SmallerThan smallerThan) {
            this.smallerThan = smallerThan;
        }

        public IfStepType.Condition.ForeignIn getForeignIn() {
            return foreignIn;
        }

        public void setForeignIn(IfStepType.Condition.ForeignIn foreignIn) {
            this.foreignIn = foreignIn;
        }

        public IfStepType.Condition.ForeignOut getForeignOut() {
            return foreignOut;
        }

        public void setForeignOut(IfStepType.Condition.ForeignOut foreignOut) {
            this.foreignOut = foreignOut;
        }

        public IfStepType.Condition.DictIn getDictIn() {
            return dictIn;
        }

        public void setDictIn(IfStepType.Condition.DictIn dictIn) {
            this.dictIn = dictIn;
        }

        /**
         * 获取isnull属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.Isnull }
         *     
         */
        public IfStepType.Condition.Isnull getIsnull() {
            return isnull;
        }

        /**
         * 设置isnull属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.Isnull }
         *     
         */
        public void setIsnull(IfStepType.Condition.Isnull value) {
            this.isnull = value;
        }

        /**
         * 获取equals属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.Equals }
         *     
         */
        public IfStepType.Condition.Equals getEquals() {
            return equals;
        }

        /**
         * 设置equals属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.Equals }
         *     
         */
        public void setEquals(IfStepType.Condition.Equals value) {
            this.equals = value;
        }

        /**
         * 获取matches属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.Matches }
         *     
         */
        public IfStepType.Condition.Matches getMatches() {
            return matches;
        }

        /**
         * 设置matches属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.Matches }
         *     
         */
        public void setMatches(IfStepType.Condition.Matches value) {
            this.matches = value;
        }

        /**
         * 获取dataLength属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.DataLength }
         *     
         */
        public IfStepType.Condition.DataLength getDataLength() {
            return dataLength;
        }

        /**
         * 设置dataLength属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.DataLength }
         *     
         */
        public void setDataLength(IfStepType.Condition.DataLength value) {
            this.dataLength = value;
        }

        /**
         * 获取executeJavaBoolean属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.ExecuteJavaBoolean }
         *     
         */
        public IfStepType.Condition.ExecuteJavaBoolean getExecuteJavaBoolean() {
            return executeJavaBoolean;
        }

        /**
         * 设置executeJavaBoolean属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.ExecuteJavaBoolean }
         *     
         */
        public void setExecuteJavaBoolean(IfStepType.Condition.ExecuteJavaBoolean value) {
            this.executeJavaBoolean = value;
        }

        /**
         * 获取not属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.Not }
         *     
         */
        public IfStepType.Condition.Not getNot() {
            return not;
        }

        /**
         * 设置not属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.Not }
         *     
         */
        public void setNot(IfStepType.Condition.Not value) {
            this.not = value;
        }

        /**
         * 获取and属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.And }
         *     
         */
        public IfStepType.Condition.And getAnd() {
            return and;
        }

        /**
         * 设置and属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.And }
         *     
         */
        public void setAnd(IfStepType.Condition.And value) {
            this.and = value;
        }

        /**
         * 获取or属性的值。
         * 
         * @return
         *     possible object is
         *     {@link IfStepType.Condition.Or }
         *     
         */
        public IfStepType.Condition.Or getOr() {
            return or;
        }

        /**
         * 设置or属性的值。
         * 
         * @param value
         *     allowed object is
         *     {@link IfStepType.Condition.Or }
         *     
         */
        public void setOr(IfStepType.Condition.Or value) {
            this.or = value;
        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "booleanOperatorGroup"
        })
        public static class And {

            // Each entry ties an element name to a class. During unmarshalling the name picks the
            // class of each list item, and during marshalling the item's runtime class picks the
            // element name. An object of any other class cannot be mapped to an element, so only
            // these thirteen types belong in the list.
            @XmlElements({
                // The same nested classes are used here as in Condition. A Matches inside an And
                // is the same type as a top-level Matches, so evaluation code can share one
                // handler per type.
                @XmlElement(name = "matches", type = Matches.class),
                @XmlElement(name = "isnull", type = Isnull.class),
                @XmlElement(name = "and", type = And.class),
                @XmlElement(name = "dataLength", type = DataLength.class),
                @XmlElement(name = "equals", type = Equals.class),
                @XmlElement(name = "largerThan", type = LargerThan.class),
                @XmlElement(name = "smallerThan", type = SmallerThan.class),
                @XmlElement(name = "foreignIn", type = ForeignIn.class),
                @XmlElement(name = "foreignOut", type = ForeignOut.class),
                @XmlElement(name = "dictIn", type = DictIn.class),
                @XmlElement(name = "not", type = Not.class),
                @XmlElement(name = "executeJavaBoolean", type = ExecuteJavaBoolean.class),
                @XmlElement(name = "or", type = Or.class)
            })
            protected List<Object> booleanOperatorGroup;

            /**
             * Gets the value of the booleanOperatorGroup property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the booleanOperatorGroup property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getBooleanOperatorGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link Matches }
             * {@link Isnull }
             * {@link And }
             * {@link DataLength }
             * {@link Equals }
             * {@link LargerThan }
             * {@link SmallerThan }
             * {@link ForeignIn }
             * {@link ForeignOut }
             * {@link DictIn }
             * {@link Not }
             * {@link ExecuteJavaBoolean }
             * {@link Or }
             * 
             * 
             */
            public List<Object> getBooleanOperatorGroup() {
                // The list is created lazily, so a parsed And with no children and a freshly built
                // And both return an empty list rather than null. Callers add to the returned live
                // list, since there is no setter.
                if (booleanOperatorGroup == null) {
                    booleanOperatorGroup = new ArrayList<Object>();
                }
                // Items stay in document order, so a left-to-right evaluation or short-circuit
                // sees the operands exactly as they were written. For example, "isnull, equals"
                // yields the list [Isnull, Equals].
                return this.booleanOperatorGroup;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="len" use="required" type="{http://www.w3.org/2001/XMLSchema}short" />
         *       &lt;attribute name="more" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class DataLength {

            /**
             * fieldName names the column or field being measured. It is required only at the
             * schema level and may still be null after unmarshalling.
             */
            @XmlAttribute(required = true)
            protected String fieldName;
            /**
             * len is a primitive short, so it holds -32768 to 32767. A value outside that range,
             * or a missing attribute, cannot be told apart from 0 once parsed, because a primitive
             * has no null state.
             */
            @XmlAttribute(required = true)
            protected short len;
            /**
             * more is a primitive boolean and reads as false when the attribute is absent. An
             * explicit more="false" and a missing attribute therefore look the same to callers.
             */
            @XmlAttribute(required = true)
            protected boolean more;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取len属性的值。
             * 
             */
            public short getLen() {
                return len;
            }

            /**
             * 设置len属性的值。
             * 
             */
            public void setLen(short value) {
                this.len = value;
            }

            /**
             * 获取more属性的值。
             * 
             */
            public boolean isMore() {
                return more;
            }

            /**
             * 设置more属性的值。
             * 
             */
            public void setMore(boolean value) {
                this.more = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="value2" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="exact" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Equals {

            /**
             * fieldName and value2 are both required in the schema. As plain Strings, either can
             * still be null when the input skips validation.
             */
            @XmlAttribute(required = true)
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String value2;
            /**
             * exact is optional and boxed, so it stays null when the attribute is absent. Callers
             * must pick a default instead of unboxing it directly.
             */
            @XmlAttribute
            protected Boolean exact;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取value2属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getValue2() {
                return value2;
            }

            /**
             * 设置value2属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setValue2(String value) {
                this.value2 = value;
            }

            /**
             * 获取exact属性的值。
             * 
             * @return
             *     possible object is
             *     {@link Boolean }
             *     
             */
            public Boolean isExact() {
                // This returns the boxed value, which may be null. An expression such as if
                // (e.isExact()) throws a NullPointerException when the attribute was omitted.
                return exact;
            }

            /**
             * 设置exact属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link Boolean }
             *     
             */
            public void setExact(Boolean value) {
                this.exact = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="value2" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class LargerThan {

            /**
             * value2 is kept as a String, not a number. Whether the comparison is numeric or
             * textual is left to the code that evaluates the node, and for text "10" sorts before
             * "9".
             */
            @XmlAttribute(required = true)
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String value2;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取value2属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getValue2() {
                return value2;
            }

            /**
             * 设置value2属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setValue2(String value) {
                this.value2 = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="value2" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class SmallerThan {

            /**
             * This has the same attribute shape as LargerThan. Both keep value2 as a String, so
             * any parsing and its failure cases belong to the evaluator.
             */
            @XmlAttribute(required = true)
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String value2;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取value2属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getValue2() {
                return value2;
            }

            /**
             * 设置value2属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setValue2(String value) {
                this.value2 = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="foreignTable" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class ForeignOut {

            /**
             * This carries the same two required attributes as ForeignIn but has no whereString,
             * so a ForeignOut lookup cannot be filtered from the XML.
             */
            @XmlAttribute(required = true)
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String foreignTable;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取foreignTable属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getForeignTable() {
                return foreignTable;
            }

            /**
             * 设置foreignTable属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setForeignTable(String value) {
                this.foreignTable = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="foreignTable" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="whereString" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class ForeignIn {

            /**
             * fieldName and foreignTable are required in the schema. whereString, the third
             * attribute, is optional.
             */
            @XmlAttribute(required = true)
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String foreignTable;
            @XmlAttribute(required = false)
            protected String whereString;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取foreignTable属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getForeignTable() {
                return foreignTable;
            }

            /**
             * 设置foreignTable属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setForeignTable(String value) {
                this.foreignTable = value;
            }
            /**
             * This may return null, meaning no where clause was given. An empty string is a
             * different value that JAXB keeps as is.
             */
            public String getWhereString() {
                return whereString;
            }

            public void setWhereString(String whereString) {
                this.whereString = whereString;
            }

        }
        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="optionId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class DictIn {

            /**
             * optionId is stored as a String and passed through without checks. An empty attribute
             * arrives as "", not null.
             */
            @XmlAttribute(required = true)
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String optionId;

            /**
             * 获取fieldName属性的值。
             *
             * @return
             *     possible object is
             *     {@link String }
             *
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             *
             * @param value
             *     allowed object is
             *     {@link String }
             *
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取optionId属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getOptionId() {
                return optionId;
            }

            /**
             * 设置optionId属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setOptionId(String value) {
                this.optionId = value;
            }
        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "parameters"
        })
        public static class ExecuteJavaBoolean {

            // parameters is the only child element of this node and is required in the schema. Its
            // Parameters type is resolved through the imports of this package. Without schema
            // validation it can still be null after parsing.
            @XmlElement(required = true)
            protected Parameters parameters;
            // fieldName, className, jarFilePath and methodName are all required attributes, read
            // verbatim as Strings. No path or name checks happen in this class.
            @XmlAttribute(required = true)
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String className;
            @XmlAttribute(required = true)
            protected String jarFilePath;
            @XmlAttribute(required = true)
            protected String methodName;
            // positiveInteger only affects a generated schema. At runtime any BigInteger,
            // including zero or a negative number, can be set, and the field stays null when the
            // attribute is absent.
            @XmlAttribute
            @XmlSchemaType(name = "positiveInteger")
            protected BigInteger timeout;

            /**
             * 获取parameters属性的值。
             * 
             * @return
             *     possible object is
             *     {@link Parameters }
             *     
             */
            public Parameters getParameters() {
                return parameters;
            }

            /**
             * 设置parameters属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link Parameters }
             *     
             */
            public void setParameters(Parameters value) {
                this.parameters = value;
            }

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取className属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getClassName() {
                return className;
            }

            /**
             * 设置className属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setClassName(String value) {
                this.className = value;
            }

            /**
             * 获取jarFilePath属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getJarFilePath() {
                return jarFilePath;
            }

            /**
             * 设置jarFilePath属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setJarFilePath(String value) {
                this.jarFilePath = value;
            }

            /**
             * 获取methodName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getMethodName() {
                return methodName;
            }

            /**
             * 设置methodName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setMethodName(String value) {
                this.methodName = value;
            }

            /**
             * 获取timeout属性的值。
             * 
             * @return
             *     possible object is
             *     {@link BigInteger }
             *     
             */
            public BigInteger getTimeout() {
                // This may return null when no timeout was given. Callers must choose a default,
                // and must range-check the value before narrowing it with longValue or intValue.
                return timeout;
            }

            /**
             * 设置timeout属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link BigInteger }
             *     
             */
            public void setTimeout(BigInteger value) {
                this.timeout = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Isnull {

            /**
             * Isnull has only fieldName. The null test itself is done wherever this node is
             * evaluated.
             */
            @XmlAttribute(required = true)
            protected String fieldName;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         * <p>以下模式片段指定包含在此类中的预期内容。
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="fieldName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="pattern" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Matches {

            @XmlAttribute(required = true)
            protected String fieldName;
            /**
             * pattern is kept as raw text. Compiling it, and handling a pattern that fails to
             * compile, is left to the evaluator.
             */
            @XmlAttribute(required = true)
            protected String pattern;

            /**
             * 获取fieldName属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFieldName() {
                return fieldName;
            }

            /**
             * 设置fieldName属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            /**
             * 获取pattern属性的值。
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPattern() {
                return pattern;
            }

            /**
             * 设置pattern属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPattern(String value) {
                this.pattern = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "isnull",
            "equals",
            "matches",
            "largerThan",
            "smallerThan",
            "foreignIn",
            "foreignOut",
            "dictIn",
            "dataLength",
            "executeJavaBoolean",
            "not",
            "and",
            "or"
        })
        public static class Not {

            // Not holds the same thirteen optional children as Condition, but with dataLength
            // placed after dictIn in its propOrder. The two types therefore write their children
            // in different orders. Nothing here limits a Not to a single operand.
            protected IfStepType.Condition.Isnull isnull;
            protected IfStepType.Condition.Equals equals;
            protected IfStepType.Condition.Matches matches;
            protected IfStepType.Condition.DataLength dataLength;
            protected IfStepType.Condition.ExecuteJavaBoolean executeJavaBoolean;
            protected IfStepType.Condition.LargerThan largerThan;
            protected IfStepType.Condition.SmallerThan smallerThan;
            protected IfStepType.Condition.ForeignIn foreignIn;
            protected IfStepType.Condition.ForeignOut foreignOut;
            protected IfStepType.Condition.DictIn dictIn;
            // This field is declared as Not, the same class as its owner, so Not nodes can nest to
            // any depth. not(not(x)) is built as a Not whose not field holds another Not.
            protected Not not;
            protected IfStepType.Condition.And and;
            protected IfStepType.Condition.Or or;

            /**
             * 获取isnull属性的值。
             * 
             * @return
             *     possible object is
             *     {@link IfStepType.Condition.Isnull }
             *     
             */
            public IfStepType.Condition.Isnull getIsnull() {
                return isnull;
            }

            // Apart from the getter order, these accessors only read and write the fields.
            // Marshalling uses the fields directly, through FIELD access.
            public IfStepType.Condition.LargerThan getLargerThan() {
                return largerThan;
            }

            public void setLargerThan(IfStepType.Condition.LargerThan largerThan) {
                this.largerThan = largerThan;
            }

            public IfStepType.Condition.SmallerThan getSmallerThan() {
                return smallerThan;
            }

            public void setSmallerThan(IfStepType.Condition.SmallerThan smallerThan) {
                this.smallerThan = smallerThan;
            }

            public IfStepType.Condition.ForeignIn getForeignIn() {
                return foreignIn;
            }

            public void setForeignIn(IfStepType.Condition.ForeignIn foreignIn) {
                this.foreignIn = foreignIn;
            }

            public IfStepType.Condition.ForeignOut getForeignOut() {
                return foreignOut;
            }

            public void setForeignOut(IfStepType.Condition.ForeignOut foreignOut) {
                this.foreignOut = foreignOut;
            }

            public IfStepType.Condition.DictIn getDictIn() {
                return dictIn;
            }

            public void setDictIn(IfStepType.Condition.DictIn dictIn) {
                this.dictIn = dictIn;
            }

            /**
             * 设置isnull属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link IfStepType.Condition.Isnull }
             *     
             */
            public void setIsnull(IfStepType.Condition.Isnull value) {
                this.isnull = value;
            }

            /**
             * 获取equals属性的值。
             * 
             * @return
             *     possible object is
             *     {@link IfStepType.Condition.Equals }
             *     
             */
            public IfStepType.Condition.Equals getEquals() {
                return equals;
            }

            /**
             * 设置equals属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link IfStepType.Condition.Equals }
             *     
             */
            public void setEquals(IfStepType.Condition.Equals value) {
                this.equals = value;
            }

            /**
             * 获取matches属性的值。
             * 
             * @return
             *     possible object is
             *     {@link IfStepType.Condition.Matches }
             *     
             */
            public IfStepType.Condition.Matches getMatches() {
                return matches;
            }

            /**
             * 设置matches属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link IfStepType.Condition.Matches }
             *     
             */
            public void setMatches(IfStepType.Condition.Matches value) {
                this.matches = value;
            }

            /**
             * 获取dataLength属性的值。
             * 
             * @return
             *     possible object is
             *     {@link IfStepType.Condition.DataLength }
             *     
             */
            public IfStepType.Condition.DataLength getDataLength() {
                return dataLength;
            }

            /**
             * 设置dataLength属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link IfStepType.Condition.DataLength }
             *     
             */
            public void setDataLength(IfStepType.Condition.DataLength value) {
                this.dataLength = value;
            }

            /**
             * 获取executeJavaBoolean属性的值。
             * 
             * @return
             *     possible object is
             *     {@link IfStepType.Condition.ExecuteJavaBoolean }
             *     
             */
            public IfStepType.Condition.ExecuteJavaBoolean getExecuteJavaBoolean() {
                return executeJavaBoolean;
            }

            /**
             * 设置executeJavaBoolean属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link IfStepType.Condition.ExecuteJavaBoolean }
             *     
             */
            public void setExecuteJavaBoolean(IfStepType.Condition.ExecuteJavaBoolean value) {
                this.executeJavaBoolean = value;
            }

            /**
             * 获取not属性的值。
             * 
             * @return
             *     possible object is
             *     {@link Not }
             *     
             */
            public Not getNot() {
                return not;
            }

            /**
             * 设置not属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link Not }
             *     
             */
            public void setNot(Not value) {
                this.not = value;
            }

            /**
             * 获取and属性的值。
             * 
             * @return
             *     possible object is
             *     {@link IfStepType.Condition.And }
             *     
             */
            public IfStepType.Condition.And getAnd() {
                return and;
            }

            /**
             * 设置and属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link IfStepType.Condition.And }
             *     
             */
            public void setAnd(IfStepType.Condition.And value) {
                this.and = value;
            }

            /**
             * 获取or属性的值。
             * 
             * @return
             *     possible object is
             *     {@link IfStepType.Condition.Or }
             *     
             */
            public IfStepType.Condition.Or getOr() {
                return or;
            }

            /**
             * 设置or属性的值。
             * 
             * @param value
             *     allowed object is
             *     {@link IfStepType.Condition.Or }
             *     
             */
            public void setOr(IfStepType.Condition.Or value) {
                this.or = value;
            }

        }


        /**
         * <p>anonymous complex type的 Java 类。
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "booleanOperatorGroup"
        })
        public static class Or {

            // This is the same set of thirteen element names as in And, listed in a different
            // order. For @XmlElements the order of entries does not affect which element a list
            // item maps to.
            @XmlElements({
                // Or may contain Or, so nested groups such as or(or(a, b), c) keep their shape and
                // are not flattened.
                @XmlElement(name = "or", type = Or.class),
                @XmlElement(name = "largerThan", type = LargerThan.class),
                @XmlElement(name = "smallerThan", type = SmallerThan.class),
                @XmlElement(name = "foreignIn", type = ForeignIn.class),
                @XmlElement(name = "foreignOut", type = ForeignOut.class),
                @XmlElement(name = "dictIn", type = DictIn.class),
                @XmlElement(name = "matches", type = Matches.class),
                @XmlElement(name = "and", type = And.class),
                @XmlElement(name = "executeJavaBoolean", type = ExecuteJavaBoolean.class),
                @XmlElement(name = "equals", type = Equals.class),
                @XmlElement(name = "dataLength", type = DataLength.class),
                @XmlElement(name = "isnull", type = Isnull.class),
                @XmlElement(name = "not", type = Not.class)
            })
            protected List<Object> booleanOperatorGroup;

            /**
             * Gets the value of the booleanOperatorGroup property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the booleanOperatorGroup property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getBooleanOperatorGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link Or }
             * {@link LargerThan }
             * {@link SmallerThan }
             * {@link ForeignIn }
             * {@link ForeignOut }
             * {@link DictIn }
             * {@link Matches }
             * {@link And }
             * {@link ExecuteJavaBoolean }
             * {@link Equals }
             * {@link DataLength }
             * {@link Isnull }
             * {@link Not }
             * 
             * 
             */
            public List<Object> getBooleanOperatorGroup() {
                // As in And, the list is created on first access, so an empty Or returns an empty
                // list. What an empty Or means is left to the evaluator.
                if (booleanOperatorGroup == null) {
                    booleanOperatorGroup = new ArrayList<Object>();
                }
                // This returns the live list. Items added or removed through it change this Or
                // directly, and go into the next marshalling in the order they hold.
                return this.booleanOperatorGroup;
            }

        }

    }

}
