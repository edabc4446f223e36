/*
 * Binds the cleansing-rules part of the rules XML to Java objects through JAXB field access, so
 * unmarshalling fills the protected fields directly and marshalling writes child elements in the
 * order given by each propOrder. The top level holds optional run settings, an optional reader or
 * bean reader, optional field and variable declarations, and a rule list that must be present.
 * Each rule keeps its steps in one mixed list, where the element name picks the step class. An if
 * step holds then and else lists that accept the same fifteen step names, including if, so
 * conditions can nest inside each other. Several step classes come from ProfilingRuleType, so
 * cleansing and profiling rules share them.
 */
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
import javax.xml.bind.annotation.XmlType;

/**
 * Named complex type whose children must appear in the propOrder sequence. Because access is by
 * field, the accessor methods play no part in binding and exist only for Java callers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cleansingRuleType", propOrder = { "cleansingVariable", "datareader", "dataObjectReader", "fieldList",
        "varList", "ruleList" })
public class CleansingRuleType {

    // Optional element holding run settings as attributes. It stays null when the element is
    // missing.
    protected CleansingRuleType.CleansingVariable cleansingVariable;
    // Both reader elements are optional and independent here. Nothing in this class stops a
    // document from carrying both or neither.
    protected Datareader datareader;
    protected DataObjectReader dataObjectReader;
    // This field list uses the nested FieldList class, not the FieldListType used elsewhere in the
    // package.
    protected CleansingRuleType.FieldList fieldList;
    protected VarListType varList;

    // The required flag goes into a generated schema as a mandatory element. A plain unmarshal
    // without an attached schema still leaves this null when the element is absent.
    @XmlElement(required = true)
    protected CleansingRuleType.RuleList ruleList;

    public CleansingRuleType.CleansingVariable getCleansingVariable() {
        return cleansingVariable;
    }

    public void setCleansingVariable(CleansingRuleType.CleansingVariable value) {
        this.cleansingVariable = value;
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

    public CleansingRuleType.FieldList getFieldList() {
        return fieldList;
    }

    public void setFieldList(CleansingRuleType.FieldList value) {
        this.fieldList = value;
    }

    public VarListType getVarList() {
        return varList;
    }

    public void setVarList(VarListType value) {
        this.varList = value;
    }

    public CleansingRuleType.RuleList getRuleList() {
        return ruleList;
    }

    public void setRuleList(CleansingRuleType.RuleList value) {
        this.ruleList = value;
    }

    // Anonymous type made only of attributes. Every value is read from attributes on the
    // cleansingVariable element; it has no child elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class CleansingVariable {

        @XmlAttribute(required = true)
        protected String objectdefFilePath;

        /**
         * The explicit name keeps the XML attribute spelled DBconnection. Without it, JAXB would
         * derive dBconnection from the field name.
         */
        @XmlAttribute(name = "DBconnection", required = true)
        protected String dBconnection;

        @XmlAttribute(required = true)
        protected String goodFilePath;

        @XmlAttribute(required = true)
        protected String badFilePath;

        /**
         * Primitive field, so a document that omits the attribute unmarshals to 0 rather than
         * null.
         */
        @XmlAttribute(required = true)
        protected long startcounter;

        /**
         * Wrapper type, so it is null when the attribute is absent. A caller that unboxes the
         * result of isStandardizer must handle that case first.
         */
        @XmlAttribute
        protected Boolean standardizer;

        public String getObjectdefFilePath() {
            return objectdefFilePath;
        }

        public void setObjectdefFilePath(String value) {
            this.objectdefFilePath = value;
        }

        public String getDBconnection() {
            return dBconnection;
        }

        public void setDBconnection(String value) {
            this.dBconnection = value;
        }

        public String getGoodFilePath() {
            return goodFilePath;
        }

        public void setGoodFilePath(String value) {
            this.goodFilePath = value;
        }

        public String getBadFilePath() {
            return badFilePath;
        }

        public void setBadFilePath(String value) {
            this.badFilePath = value;
        }

        public long getStartcounter() {
            return startcounter;
        }

        public void setStartcounter(long value) {
            this.startcounter = value;
        }

        public Boolean isStandardizer() {
            return standardizer;
        }

        public void setStandardizer(Boolean value) {
            this.standardizer = value;
        }

    }

    // Wrapper element whose repeated field children become one list, kept in document order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "field" })
    public static class FieldList {

        @XmlElement(required = true)
        protected List<CleansingRuleType.FieldList.Field> field;

        // Creates the list on first call so callers never get null. The live list is returned, and
        // with no setter present, adding to it is the way to build the field list in code.
        public List<CleansingRuleType.FieldList.Field> getField() {
            if (field == null) {
                field = new ArrayList<CleansingRuleType.FieldList.Field>();
            }
            return this.field;
        }

        // One declared field. Only name is marked required; the other attributes are null when
        // omitted.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Field {

            @XmlAttribute
            protected String varName;

            @XmlAttribute(required = true)
            protected String name;

            @XmlAttribute
            protected String type;

            /**
             * Wrapper Short, so it is null when absent. Values are limited to the short range of
             * -32768 to 32767.
             */
            @XmlAttribute
            protected Short size;

            public String getVarName() {
                return varName;
            }

            public void setVarName(String value) {
                this.varName = value;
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

    // Wrapper whose repeated rule children are collected into one ordered list.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "rule" })
    public static class RuleList {

        @XmlElement(required = true)
        protected List<CleansingRuleType.RuleList.Rule> rule;

        // Lazily creates and returns the live backing list. Rules are added through it, because
        // the class offers no setter.
        public List<CleansingRuleType.RuleList.Rule> getRule() {
            if (rule == null) {
                rule = new ArrayList<CleansingRuleType.RuleList.Rule>();
            }
            return this.rule;
        }

        // A single rule. It inherits whatever CallableType declares and adds an ordered sequence
        // of steps plus an optional returns flag.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "cleansingRuleStepGroup" })
        public static class Rule extends CallableType {

            // Each child element becomes one list entry whose class is chosen by the element name,
            // and the entries keep their document order. For example, a rule body of assign, if,
            // truncate yields [Assign, If, Truncate]. The order of the annotations here has no
            // effect on that order. Five of the step types are nested classes of
            // ProfilingRuleType.
            @XmlElements({ @XmlElement(name = "patternMatch", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch.class),
                @XmlElement(name = "executeJava", type = ExecuteJava.class),
                @XmlElement(name = "reject", type = Reject.class),
                @XmlElement(name = "validateDBField", type = ValidateDBField.class),
                @XmlElement(name = "dataLength", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength.class),
                @XmlElement(name = "if", type = If.class), @XmlElement(name = "patternReplace", type = PatternReplace.class),
                @XmlElement(name = "truncate", type = Truncate.class),
                @XmlElement(name = "return", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return.class),
                @XmlElement(name = "assign", type = Assign.class), @XmlElement(name = "replace", type = Replace.class),
                @XmlElement(name = "matchFromFile", type = MatchFromFile.class),
                @XmlElement(name = "raise", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise.class),
                @XmlElement(name = "dateRange", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange.class),
                @XmlElement(name = "range", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range.class) })
            protected List<Object> cleansingRuleStepGroup;

            // Null when the attribute is not written, so absence stays distinct from an explicit
            // false.
            @XmlAttribute
            protected Boolean returns;

            // Steps are read and appended only through this lazily created live list. It holds
            // plain Objects, so callers test each entry with instanceof against the listed step
            // classes.
            public List<Object> getCleansingRuleStepGroup() {
                if (cleansingRuleStepGroup == null) {
                    cleansingRuleStepGroup = new ArrayList<Object>();
                }
                return this.cleansingRuleStepGroup;
            }

            public Boolean isReturns() {
                return returns;
            }

            public void setReturns(Boolean value) {
                this.returns = value;
            }

            // Step carrying a target field name and a value string. Both are required attributes.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Assign {

                @XmlAttribute(required = true)
                protected String fieldName;

                @XmlAttribute(required = true)
                protected String value;

                public String getFieldName() {
                    return fieldName;
                }

                public void setFieldName(String value) {
                    this.fieldName = value;
                }

                public String getValue() {
                    return value;
                }

                public void setValue(String value) {
                    this.value = value;
                }

            }

            // Step naming a class, a method and a jar path, with a parameters child. It has the
            // same shape as Datareader plus a fieldName attribute.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "parameters" })
            public static class ExecuteJava {

                @XmlElement(required = true)
                protected Parameters parameters;
                @XmlAttribute(required = true)
                protected String fieldName;
                @XmlAttribute(required = true)
                protected String className;
                @XmlAttribute(required = true)
                protected String jarFilePath;
                @XmlAttribute(required = true)
                protected String methodName;
                // Declared as positiveInteger in the schema. An attribute such as timeout="30"
                // unmarshals to BigInteger 30, and the field is null when the attribute is
                // omitted.
                @XmlAttribute
                @XmlSchemaType(name = "positiveInteger")
                protected BigInteger timeout;

                public Parameters getParameters() {
                    return parameters;
                }

                public void setParameters(Parameters value) {
                    this.parameters = value;
                }

                public String getFieldName() {
                    return fieldName;
                }

                public void setFieldName(String value) {
                    this.fieldName = value;
                }

                public String getClassName() {
                    return className;
                }

                public void setClassName(String value) {
                    this.className = value;
                }

                public String getJarFilePath() {
                    return jarFilePath;
                }

                public void setJarFilePath(String value) {
                    this.jarFilePath = value;
                }

                public String getMethodName() {
                    return methodName;
                }

                public void setMethodName(String value) {
                    this.methodName = value;
                }

                public BigInteger getTimeout() {
                    return timeout;
                }

                public void setTimeout(BigInteger value) {
                    this.timeout = value;
                }

            }

            // Conditional step that extends IfStepType with a required then branch followed by an
            // optional else branch, in that order.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "then", "elseBranch" })
            public static class If extends IfStepType {

                @XmlElement(required = true)
                protected If.Then then;

                // The field is called elseBranch because else is a Java keyword. The name
                // attribute maps it back to the XML element else, and propOrder refers to it by
                // the field name.
                @XmlElement(name = "else")
                protected If.Else elseBranch;

                public If.Then getThen() {
                    return then;
                }

                public void setThen(If.Then value) {
                    this.then = value;
                }

                // Accessor names differ from the field name, which is harmless because binding
                // goes through the field, not these methods.
                public If.Else getElse() {
                    return elseBranch;
                }

                public void setElse(If.Else value) {
                    this.elseBranch = value;
                }

                // Else branch: holds the same fifteen step names as a rule body, so an if may
                // appear inside it.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = { "cleansingRuleStepGroup" })
                public static class Else {

                    // Same name-to-class mapping as the rule-level list. Keeping the three lists
                    // in step means a step allowed in a rule body is also allowed in either
                    // branch.
                    @XmlElements({ @XmlElement(name = "reject", type = Reject.class),
                        @XmlElement(name = "validateDBField", type = ValidateDBField.class),
                        @XmlElement(name = "dateRange", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange.class),
                        @XmlElement(name = "raise", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise.class),
                        @XmlElement(name = "range", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range.class),
                        @XmlElement(name = "truncate", type = Truncate.class),
                        @XmlElement(name = "executeJava", type = ExecuteJava.class),
                        @XmlElement(name = "patternReplace", type = PatternReplace.class),
                        @XmlElement(name = "replace", type = Replace.class),
                        @XmlElement(name = "patternMatch", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch.class),
                        @XmlElement(name = "assign", type = Assign.class),
                        @XmlElement(name = "return", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return.class),
                        @XmlElement(name = "dataLength", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength.class),
                        @XmlElement(name = "matchFromFile", type = MatchFromFile.class),
                        @XmlElement(name = "if", type = If.class) })
                    protected List<Object> cleansingRuleStepGroup;

                    // Lazily created live list of branch steps, in document order.
                    public List<Object> getCleansingRuleStepGroup() {
                        if (cleansingRuleStepGroup == null) {
                            cleansingRuleStepGroup = new ArrayList<Object>();
                        }
                        return this.cleansingRuleStepGroup;
                    }

                }

                // Then branch: structurally identical to Else, but kept as a separate anonymous
                // type so the then element has its own definition.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = { "cleansingRuleStepGroup" })
                public static class Then {

                    // Maps the same fifteen element names to the same classes as the rule and else
                    // lists, only listed in a different order.
                    @XmlElements({ @XmlElement(name = "matchFromFile", type = MatchFromFile.class),
                        @XmlElement(name = "truncate", type = Truncate.class),
                        @XmlElement(name = "range", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range.class),
                        @XmlElement(name = "dateRange", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange.class),
                        @XmlElement(name = "return", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return.class),
                        @XmlElement(name = "raise", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise.class),
                        @XmlElement(name = "validateDBField", type = ValidateDBField.class),
                        @XmlElement(name = "if", type = If.class), @XmlElement(name = "assign", type = Assign.class),
                        @XmlElement(name = "patternReplace", type = PatternReplace.class),
                        @XmlElement(name = "dataLength", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength.class),
                        @XmlElement(name = "executeJava", type = ExecuteJava.class),
                        @XmlElement(name = "reject", type = Reject.class),
                        @XmlElement(name = "replace", type = Replace.class),
                        @XmlElement(name = "patternMatch", type = ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch.class) })
                    protected List<Object> cleansingRuleStepGroup;

                    // Returns the live list, creating it on first access so an empty then element
                    // reads as an empty list rather than null.
                    public List<Object> getCleansingRuleStepGroup() {
                        if (cleansingRuleStepGroup == null) {
                            cleansingRuleStepGroup = new ArrayList<Object>();
                        }
                        return this.cleansingRuleStepGroup;
                    }

                }

            }

            // Step that names a field, a file path and a delimiter, all required, plus an optional
            // exact flag.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class MatchFromFile {

                @XmlAttribute(required = true)
                protected String fieldName;

                @XmlAttribute(required = true)
                protected String filePath;

                @XmlAttribute(required = true)
                protected String delimiter;

                /**
                 * Null when the attribute is omitted; callers must treat that case apart from an
                 * explicit false.
                 */
                @XmlAttribute
                protected Boolean exact;

                public String getFieldName() {
                    return fieldName;
                }

                public void setFieldName(String value) {
                    this.fieldName = value;
                }

                public String getFilePath() {
                    return filePath;
                }

                public void setFilePath(String value) {
                    this.filePath = value;
                }

                public String getDelimiter() {
                    return delimiter;
                }

                public void setDelimiter(String value) {
                    this.delimiter = value;
                }

                public Boolean isExact() {
                    return exact;
                }

                public void setExact(Boolean value) {
                    this.exact = value;
                }

            }

            // PatternReplace and Replace bind the same three required attributes and differ only
            // in the XML element name that selects them in a step list.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class PatternReplace {

                @XmlAttribute(required = true)
                protected String fieldName;

                @XmlAttribute(required = true)
                protected String matchPattern;

                @XmlAttribute(required = true)
                protected String replace;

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

                public String getReplace() {
                    return replace;
                }

                public void setReplace(String value) {
                    this.replace = value;
                }

            }

            // Step whose four attributes are all required: the field name, an error message, an
            // error type and an error level.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Reject {

                @XmlAttribute(required = true)
                protected String fieldName;

                @XmlAttribute(required = true)
                protected String errorMessage;

                @XmlAttribute(required = true)
                protected String errorType;

                /**
                 * Bound to the XML attribute errorLevel through the field name, whatever the
                 * accessors are called.
                 */
                @XmlAttribute(required = true)
                protected String errorLevel;

                public String getFieldName() {
                    return fieldName;
                }

                public void setFieldName(String value) {
                    this.fieldName = value;
                }

                public String getErrorMessage() {
                    return errorMessage;
                }

                public void setErrorMessage(String value) {
                    this.errorMessage = value;
                }

                public String getErrorType() {
                    return errorType;
                }

                public void setErrorType(String value) {
                    this.errorType = value;
                }

                /**
                 * The getErrLevel and setErrLevel names do not match the field. Field access keeps
                 * the XML attribute errorLevel regardless.
                 */
                public String getErrLevel() {
                    return errorLevel;
                }

                public void setErrLevel(String value) {
                    this.errorLevel = value;
                }

            }

            // Same attribute set as PatternReplace. Only the element name replace decides that an
            // entry becomes this class.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Replace {

                @XmlAttribute(required = true)
                protected String fieldName;

                @XmlAttribute(required = true)
                protected String matchPattern;

                @XmlAttribute(required = true)
                protected String replace;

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

                public String getReplace() {
                    return replace;
                }

                public void setReplace(String value) {
                    this.replace = value;
                }

            }

            // Step with a single required attribute naming the field it applies to.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Truncate {

                @XmlAttribute(required = true)
                protected String fieldName;

                public String getFieldName() {
                    return fieldName;
                }

                public void setFieldName(String value) {
                    this.fieldName = value;
                }

            }

            // Step holding one or more field children, kept in document order.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "field" })
            public static class ValidateDBField {

                @XmlElement(required = true)
                protected List<ValidateDBField.Field> field;

                // Creates the list on first call and returns the live backing list.
                public List<ValidateDBField.Field> getField() {
                    if (field == null) {
                        field = new ArrayList<ValidateDBField.Field>();
                    }
                    return this.field;
                }

                // Appends to the same list getField returns, creating it first if needed. Calling
                // it is equivalent to getField().add(fld), and a null argument is added as is.
                public void addField(Field fld) {
                    if (field == null) {
                        field = new ArrayList<ValidateDBField.Field>();
                    }
                    this.field.add(fld);
                }

                // One field entry pairing a field name with an action string. Both are required
                // attributes.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "")
                public static class Field {

                    @XmlAttribute(required = true)
                    protected String fieldName;

                    @XmlAttribute(required = true)
                    protected String action;

                    public String getFieldName() {
                        return fieldName;
                    }

                    public void setFieldName(String value) {
                        this.fieldName = value;
                    }

                    public String getAction() {
                        return action;
                    }

                    public void setAction(String value) {
                        this.action = value;
                    }

                }

            }

        }

    }

}
