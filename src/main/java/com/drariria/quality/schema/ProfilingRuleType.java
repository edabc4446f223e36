/*
 * Maps the XML description of a profiling rule onto Java objects through JAXB field binding, so
 * unmarshalling fills the protected fields directly and the getters and setters serve only program
 * code. The root holds one profiler variable block, optional reader, field list and variable list
 * settings, and then three repeatable lists of frequency analyses, in that element order. Each
 * constrained analysis owns a rule list. Each rule holds an ordered, mixed sequence of steps, and
 * its If step nests Then and Else blocks that accept the same step kinds, so conditions can nest
 * to any depth. List properties have no setters: callers read or fill them through their getter,
 * which creates an empty list on first use.
 */
package com.drariria.quality.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB binds each protected field under its own name unless an annotation gives
 * another, so renaming a field changes the XML element it maps to. propOrder fixes the order of
 * child elements when marshalling and in the derived schema, and each name listed must match a
 * bound field, or JAXB rejects the class when building its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profilingRuleType", propOrder = {
                "profilerVariable",
                "datareader",
                "dataObjectReader",
                "fieldList",
                "varList",
                "simpleFrequencyAnalysis",
                "constrainedFrequencyAnalysis",
                "patternFrequencyAnalysis"
})
public class ProfilingRuleType {

    // required=true marks the element as mandatory in the schema JAXB derives, but plain
    // unmarshalling without schema validation still leaves this field null when the element is
    // missing, so readers should expect null.
    @XmlElement(required = true)
    protected ProfilingRuleType.ProfilerVariable profilerVariable;
    // These fields have no annotation, so they bind to optional elements named exactly like the
    // fields, for example datareader, and they stay null when their element is absent.
    protected Datareader datareader;
    protected DataObjectReader dataObjectReader;
    protected ProfilingRuleType.FieldList fieldList;
    protected VarListType varList;
    // The XML element name is capitalized and differs from the field name, so the explicit name is
    // what makes the match. Each SimpleFrequencyAnalysis element becomes one list entry, in
    // document order.
    @XmlElement(name = "SimpleFrequencyAnalysis")
    protected List<ProfilingRuleType.SimpleFrequencyAnalysis> simpleFrequencyAnalysis;
    // Uses the same explicit capitalized naming as the simple analyses; repeated elements append
    // in the order they appear.
    @XmlElement(name = "ConstrainedFrequencyAnalysis")
    protected List<ProfilingRuleType.ConstrainedFrequencyAnalysis> constrainedFrequencyAnalysis;
    @XmlElement(name = "PatternFrequencyAnalysis")
    protected List<ProfilingRuleType.PatternFrequencyAnalysis> patternFrequencyAnalysis;

    public ProfilingRuleType.ProfilerVariable getProfilerVariable() {
        return profilerVariable;
    }

    public void setProfilerVariable(ProfilingRuleType.ProfilerVariable value) {
        this.profilerVariable = value;
    }

    public Datareader getDatareader() {
        return datareader;
    }

    public void setDatareader(Datareader value) {
        this.datareader = value;
    }

    public DataObjectReader getDataObjectReader() {
        return dataObjectReader;
    }

    public void setDataObjectReader(DataObjectReader value) {
        this.dataObjectReader = value;
    }

    public ProfilingRuleType.FieldList getFieldList() {
        return fieldList;
    }

    public void setFieldList(ProfilingRuleType.FieldList value) {
        this.fieldList = value;
    }

    public VarListType getVarList() {
        return varList;
    }

    public void setVarList(VarListType value) {
        this.varList = value;
    }


    // Returns the live list rather than a copy and creates it empty on the first call. Adding to
    // the returned list is how callers set this property, since there is no setter. A document
    // with no such elements leaves the field null until this getter runs, so direct field reads
    // can see null where the getter yields an empty list.
    public List<ProfilingRuleType.SimpleFrequencyAnalysis> getSimpleFrequencyAnalysis() {
        if (simpleFrequencyAnalysis == null) {
            simpleFrequencyAnalysis = new ArrayList<ProfilingRuleType.SimpleFrequencyAnalysis>();
        }
        return this.simpleFrequencyAnalysis;
    }

    public List<ProfilingRuleType.ConstrainedFrequencyAnalysis> getConstrainedFrequencyAnalysis() {
        if (constrainedFrequencyAnalysis == null) {
            constrainedFrequencyAnalysis = new ArrayList<ProfilingRuleType.ConstrainedFrequencyAnalysis>();
        }
        return this.constrainedFrequencyAnalysis;
    }


    public List<ProfilingRuleType.PatternFrequencyAnalysis> getPatternFrequencyAnalysis() {
        if (patternFrequencyAnalysis == null) {
            patternFrequencyAnalysis = new ArrayList<ProfilingRuleType.PatternFrequencyAnalysis>();
        }
        return this.patternFrequencyAnalysis;
    }

    // Describes one constrained frequency analysis: optional fields, sort order and threshold
    // settings, followed by a mandatory rule list. The empty type name makes this an anonymous
    // type local to its element, so the schema cannot refer to it by name elsewhere.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
                    "fields",
                    "sortorder",
                    "threshold",
                    "ruleList"
    })
    public static class ConstrainedFrequencyAnalysis {

        // The fields, sortorder and threshold children bind to elements with those names. They use
        // the same three types as the simple and pattern analyses, so changing one of those types
        // affects all three analyses.
        protected FieldListVarType fields;
        protected Sortorder sortorder;
        protected Threshold threshold;
        @XmlElement(required = true)
        protected ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList ruleList;

        public FieldListVarType getFields() {
            return fields;
        }

        public void setFields(FieldListVarType value) {
            this.fields = value;
        }

        public Sortorder getSortorder() {
            return sortorder;
        }

        public void setSortorder(Sortorder value) {
            this.sortorder = value;
        }

        public Threshold getThreshold() {
            return threshold;
        }

        public void setThreshold(Threshold value) {
            this.threshold = value;
        }

        public ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList getRuleList() {
            return ruleList;
        }

        public void setRuleList(ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList value) {
            this.ruleList = value;
        }

        // Wraps the repeatable rule elements of a constrained analysis in one container element.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "rule"
        })
        public static class RuleList {

            // Being required marks the rule element as mandatory in the derived schema, but the
            // Java list itself may still come back empty from getRule.
            @XmlElement(required = true)
            protected List<ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule> rule;

            public List<ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule> getRule() {
                if (rule == null) {
                    rule = new ArrayList<ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule>();
                }
                return this.rule;
            }

            // Describes a single rule. Its steps are kept in one mixed list rather than in one
            // field per step kind, so the relative order of the steps as written in the XML is
            // preserved.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "profilerRuleStepGroup"
            })
            public static class Rule
                extends CallableType
            {

                // The name of each step element selects the class created for it: a range element
                // yields a Range, an if element an If, and a return element a Return. The list
                // holds them as Object, so consumers must test each entry's type before using it.
                // Elements with names not listed here are not added to this list.
                @XmlElements({
                    @XmlElement(name = "dataLength", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength.class),
                    @XmlElement(name = "range", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range.class),
                    @XmlElement(name = "if", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.class),
                    @XmlElement(name = "dateRange", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange.class),
                    @XmlElement(name = "patternMatch", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch.class),
                    @XmlElement(name = "raise", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise.class),
                    @XmlElement(name = "return", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return.class)
                })
                protected List<Object> profilerRuleStepGroup;
                // Boxed Boolean, so an absent returns attribute reads as null rather than false,
                // and callers must handle three states.
                @XmlAttribute
                protected Boolean returns;

                // Follows the same lazy pattern as the other list getters: the returned list is
                // live, and callers append steps to it directly.
                public List<Object> getProfilerRuleStepGroup() {
                    if (profilerRuleStepGroup == null) {
                        profilerRuleStepGroup = new ArrayList<Object>();
                    }
                    return this.profilerRuleStepGroup;
                }

                public Boolean isReturns() {
                    return returns;
                }

                public void setReturns(Boolean value) {
                    this.returns = value;
                }

                // A length step on one named field. All three attributes are required in the
                // schema, but without validation a missing len or more keeps its primitive default
                // of zero or false.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class DataLength {

                    @XmlAttribute(required = true)
                    protected String fieldName;
                    /**
                     * Held as a short, so the value must lie between -32768 and 32767 to fit this
                     * field.
                     */
                    @XmlAttribute(required = true)
                    protected short len;
                    /**
                     * A primitive boolean cannot tell an absent attribute from an explicit false.
                     */
                    @XmlAttribute(required = true)
                    protected boolean more;

                    public String getFieldName() {
                        return fieldName;
                    }

                    public void setFieldName(String value) {
                        this.fieldName = value;
                    }

                    public short getLen() {
                        return len;
                    }

                    public void setLen(short value) {
                        this.len = value;
                    }

                    public boolean isMore() {
                        return more;
                    }

                    public void setMore(boolean value) {
                        this.more = value;
                    }

                }


                // A date range step. min and max are kept as unparsed strings, so any date format
                // or comparison is left to whatever reads them, unlike Range, whose bounds are
                // bound as int.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class DateRange {

                    @XmlAttribute(required = true)
                    protected String fieldName;
                    @XmlAttribute(required = true)
                    protected String min;
                    @XmlAttribute(required = true)
                    protected String max;

                    public String getFieldName() {
                        return fieldName;
                    }

                    public void setFieldName(String value) {
                        this.fieldName = value;
                    }

                    public String getMin() {
                        return min;
                    }

                    public void setMin(String value) {
                        this.min = value;
                    }

                    public String getMax() {
                        return max;
                    }

                    public void setMax(String value) {
                        this.max = value;
                    }

                }


                // A conditional step whose then block is written before its else block, as
                // propOrder requires. Both blocks are optional and stay null when absent.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "then",
                    "_else"
                })
                public static class If
                    extends IfStepType
                {

                    protected ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Then then;
                    // else is a Java keyword, so the field is named _else and the element name is
                    // given explicitly; code reaches it through getElse and setElse.
                    @XmlElement(name = "else")
                    protected ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Else _else;

                    public ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Then getThen() {
                        return then;
                    }

                    public void setThen(ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Then value) {
                        this.then = value;
                    }

                    public ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Else getElse() {
                        return _else;
                    }

                    public void setElse(ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Else value) {
                        this._else = value;
                    }

                    // The else block accepts the same seven step kinds as a rule, listed in a
                    // different order. The order of the annotations does not affect how elements
                    // are matched, and the list keeps document order. Because If is among these
                    // kinds, an else block can hold further If steps, which gives nested
                    // conditions.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "profilerRuleStepGroup"
                    })
                    public static class Else {

                        @XmlElements({
                            @XmlElement(name = "raise", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise.class),
                            @XmlElement(name = "patternMatch", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch.class),
                            @XmlElement(name = "dataLength", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength.class),
                            @XmlElement(name = "range", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range.class),
                            @XmlElement(name = "dateRange", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange.class),
                            @XmlElement(name = "if", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.class),
                            @XmlElement(name = "return", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return.class)
                        })
                        protected List<Object> profilerRuleStepGroup;

                        public List<Object> getProfilerRuleStepGroup() {
                            if (profilerRuleStepGroup == null) {
                                profilerRuleStepGroup = new ArrayList<Object>();
                            }
                            return this.profilerRuleStepGroup;
                        }

                    }


                    // The then block mirrors Else with the same seven step kinds and the same
                    // lazily created, live step list.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "profilerRuleStepGroup"
                    })
                    public static class Then {

                        @XmlElements({
                            @XmlElement(name = "dataLength", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength.class),
                            @XmlElement(name = "range", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range.class),
                            @XmlElement(name = "return", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return.class),
                            @XmlElement(name = "raise", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise.class),
                            @XmlElement(name = "patternMatch", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch.class),
                            @XmlElement(name = "dateRange", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange.class),
                            @XmlElement(name = "if", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.class)
                        })
                        protected List<Object> profilerRuleStepGroup;

                        public List<Object> getProfilerRuleStepGroup() {
                            if (profilerRuleStepGroup == null) {
                                profilerRuleStepGroup = new ArrayList<Object>();
                            }
                            return this.profilerRuleStepGroup;
                        }

                    }

                }


                // A pattern step on one named field. matchPattern is stored as plain text, with no
                // compilation or syntax check at this point. found is a primitive boolean that
                // reads false when the attribute is missing.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class PatternMatch {

                    @XmlAttribute(required = true)
                    protected String fieldName;
                    @XmlAttribute(required = true)
                    protected String matchPattern;
                    @XmlAttribute(required = true)
                    protected boolean found;

                    public String getFieldName() {
                        return fieldName;
                    }

                    public void setFieldName(String value) {
                        this.fieldName = value;
                    }

                    public String getMatchPattern() {
                        return matchPattern;
                    }

                    public void setMatchPattern(String value) {
                        this.matchPattern = value;
                    }

                    public boolean isFound() {
                        return found;
                    }

                    public void setFound(boolean value) {
                        this.found = value;
                    }

                }


                // A step whose only data is the required message text.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class Raise {

                    @XmlAttribute(required = true)
                    protected String message;

                    public String getMessage() {
                        return message;
                    }

                    public void setMessage(String value) {
                        this.message = value;
                    }

                }


                // A numeric range step. For example, a range element with fieldName age, min 18
                // and max 65 unmarshals to getMin() returning 18 and getMax() returning 65. Both
                // bounds must fit in an int.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class Range {

                    @XmlAttribute(required = true)
                    protected String fieldName;
                    @XmlAttribute(required = true)
                    protected int min;
                    @XmlAttribute(required = true)
                    protected int max;

                    public String getFieldName() {
                        return fieldName;
                    }

                    public void setFieldName(String value) {
                        this.fieldName = value;
                    }

                    public int getMin() {
                        return min;
                    }

                    public void setMin(int value) {
                        this.min = value;
                    }

                    public int getMax() {
                        return max;
                    }

                    public void setMax(int value) {
                        this.max = value;
                    }

                }


                // A return step. Its fieldName attribute is optional, so a bare return element
                // leaves getFieldName returning null.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class Return {

                    @XmlAttribute
                    protected String fieldName;

                    public String getFieldName() {
                        return fieldName;
                    }

                    public void setFieldName(String value) {
                        this.fieldName = value;
                    }

                }

            }

        }

    }


    // Wraps the repeatable field declarations of the rule, kept in the order they are written.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "field"
    })
    public static class FieldList {

        @XmlElement(required = true)
        protected List<ProfilingRuleType.FieldList.Field> field;

        public List<ProfilingRuleType.FieldList.Field> getField() {
            if (field == null) {
                field = new ArrayList<ProfilingRuleType.FieldList.Field>();
            }
            return this.field;
        }

        // One field declaration. Only name is required. fieldName, type and size are optional, and
        // size is a boxed Short, so it reads null rather than 0 when absent.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Field {

            @XmlAttribute
            protected String fieldName;
            @XmlAttribute(required = true)
            protected String name;
            @XmlAttribute
            protected String type;
            @XmlAttribute
            protected Short size;

            public String getFieldName() {
                return fieldName;
            }
            public void setFieldName(String value) {
                this.fieldName = value;
            }

            public String getName() {
                return name;
            }
            public void setName(String value) {
                this.name = value;
            }

            public String getType() {
                return type;
            }
            public void setType(String value) {
                this.type = value;
            }

            public Short getSize() {
                return size;
            }
            public void setSize(Short value) {
                this.size = value;
            }

        }

    }

    // A pattern frequency analysis. Its config and topNpattern settings are written before the
    // fields, sortorder and threshold children it shares with the other analyses, and every child
    // is optional.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "config",
        "topNpattern",
        "fields",
        "sortorder",
        "threshold"
    })
    public static class PatternFrequencyAnalysis {

        protected ProfilingRuleType.PatternFrequencyAnalysis.Config config;
        protected ProfilingRuleType.PatternFrequencyAnalysis.TopNpattern topNpattern;
        protected FieldListVarType fields;
        protected Sortorder sortorder;
        protected Threshold threshold;

        public ProfilingRuleType.PatternFrequencyAnalysis.Config getConfig() {
            return config;
        }

        public void setConfig(ProfilingRuleType.PatternFrequencyAnalysis.Config value) {
            this.config = value;
        }

        public ProfilingRuleType.PatternFrequencyAnalysis.TopNpattern getTopNpattern() {
            return topNpattern;
        }

        public void setTopNpattern(ProfilingRuleType.PatternFrequencyAnalysis.TopNpattern value) {
            this.topNpattern = value;
        }


        public FieldListVarType getFields() {
            return fields;
        }

        public void setFields(FieldListVarType value) {
            this.fields = value;
        }

        public Sortorder getSortorder() {
            return sortorder;
        }

        public void setSortorder(Sortorder value) {
            this.sortorder = value;
        }

        public Threshold getThreshold() {
            return threshold;
        }

        public void setThreshold(Threshold value) {
            this.threshold = value;
        }


        // noofpatterns is a required primitive int, so without validation a missing attribute
        // reads as 0. increasing is boxed and reads null when absent.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Config {

            @XmlAttribute(required = true)
            protected int noofpatterns;
            @XmlAttribute
            protected Boolean increasing;

            public int getNoofpatterns() {
                return noofpatterns;
            }

            public void setNoofpatterns(int value) {
                this.noofpatterns = value;
            }

            public Boolean isIncreasing() {
                return increasing;
            }

            public void setIncreasing(Boolean value) {
                this.increasing = value;
            }

        }


        // value is a required primitive int and reads 0 when missing. showall is a boxed Boolean
        // and is null unless the attribute is given.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class TopNpattern {

            @XmlAttribute(required = true)
            protected int value;
            @XmlAttribute
            protected Boolean showall;

            public int getValue() {
                return value;
            }

            public void setValue(int value) {
                this.value = value;
            }

            public Boolean isShowall() {
                return showall;
            }

            public void setShowall(Boolean value) {
                this.showall = value;
            }

        }

    }


    // The single mandatory settings block of a rule. startFrom is boxed and null when absent,
    // while profileSize and reportFilePath are required.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ProfilerVariable {

        @XmlAttribute
        protected Integer startFrom;
        @XmlAttribute(required = true)
        protected int profileSize;
        /**
         * The explicit name is needed because the attribute is spelled DBconnection, while the
         * default would bind the attribute dBconnection after the field.
         */
        @XmlAttribute(name = "DBconnection")
        protected String dBconnection;
        @XmlAttribute(required = true)
        protected String reportFilePath;
        @XmlAttribute
        protected String objectdefFilePath;

        public Integer getStartFrom() {
            return startFrom;
        }

        public void setStartFrom(Integer value) {
            this.startFrom = value;
        }

        public int getProfileSize() {
            return profileSize;
        }

        public void setProfileSize(int value) {
            this.profileSize = value;
        }

        public String getDBconnection() {
            return dBconnection;
        }

        public void setDBconnection(String value) {
            this.dBconnection = value;
        }

        public String getReportFilePath() {
            return reportFilePath;
        }

        public void setReportFilePath(String value) {
            this.reportFilePath = value;
        }

        public String getObjectdefFilePath() {
            return objectdefFilePath;
        }

        public void setObjectdefFilePath(String value) {
            this.objectdefFilePath = value;
        }
    }

    // A simple frequency analysis: only the shared fields, sort order and threshold settings, with
    // no rules or pattern configuration.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "fields",
        "sortorder",
        "threshold"
    })
    public static class SimpleFrequencyAnalysis {

        protected FieldListVarType fields;
        protected Sortorder sortorder;
        protected Threshold threshold;


        public FieldListVarType getFields() {
            return fields;
        }

        public void setFields(FieldListVarType value) {
            this.fields = value;
        }

        public Sortorder getSortorder() {
            return sortorder;
        }

        public void setSortorder(Sortorder value) {
            this.sortorder = value;
        }

        public Threshold getThreshold() {
            return threshold;
        }

        public void setThreshold(Threshold value) {
            this.threshold = value;
        }

    }

}
