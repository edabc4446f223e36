/*
 * Supplies JAXB with no-argument factory methods for the schema-bound classes of this package,
 * including the nested rule, condition, field and analysis types, so a context built on the
 * package can create the objects it unmarshals. Each create method returns a new instance from the
 * class's no-argument constructor. Two more methods wrap a plain string as a parameter-value or
 * parameter-type element and reuse the two static QName constants, the only state the class keeps.
 * Method names spell the nesting path from outer to inner class, which keeps them distinct where
 * simple class names repeat, such as Field, Rule, RuleList or If.
 */
package com.drariria.quality.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;
import com.drariria.quality.schema.CleansingRuleType.CleansingVariable;
import com.drariria.quality.schema.CleansingRuleType.RuleList;
import com.drariria.quality.schema.CleansingRuleType.RuleList.Rule;
import com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.Truncate;
import com.drariria.quality.schema.DataObjectReader.Beans;
import com.drariria.quality.schema.IfStepType.Condition;
import com.drariria.quality.schema.IfStepType.Condition.And;
import com.drariria.quality.schema.IfStepType.Condition.DataLength;
import com.drariria.quality.schema.IfStepType.Condition.Equals;
import com.drariria.quality.schema.IfStepType.Condition.Isnull;
import com.drariria.quality.schema.IfStepType.Condition.Matches;
import com.drariria.quality.schema.IfStepType.Condition.Not;
import com.drariria.quality.schema.IfStepType.Condition.Or;
import com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis;
import com.drariria.quality.schema.ProfilingRuleType.FieldList;
import com.drariria.quality.schema.ProfilingRuleType.PatternFrequencyAnalysis;
import com.drariria.quality.schema.ProfilingRuleType.SimpleFrequencyAnalysis;

/**
 * XmlRegistry tells JAXB to scan this class for its factory methods and XmlElementDecl methods;
 * without it the two parameter element declarations below would not be registered.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Pairs the package's schema namespace with the local name parameter-value; it has to agree
     * with the XmlElementDecl on createParameterValue, or elements built there would not match the
     * declared element.
     */
    private final static QName _ParameterValue_QNAME = new QName("http://www.sun.com/schema/DI", "parameter-value");
    /**
     * Same pairing for parameter-type, used by createParameterType.
     */
    private final static QName _ParameterType_QNAME = new QName("http://www.sun.com/schema/DI", "parameter-type");

    /**
     * JAXB instantiates the registry reflectively, so it needs this accessible no-argument
     * constructor.
     */
    public ObjectFactory() {
    }

    /**
     * The Truncate rule nested in the cleansing rule list; the path in the method name mirrors
     * CleansingRuleType.RuleList.Rule.Truncate.
     */
    public Truncate createCleansingRuleTypeRuleListRuleTruncate() {
        return new Truncate();
    }

    public Parameter createParameter() {
        return new Parameter();
    }

    /**
     * Rule here is the cleansing rule bound by the import; the profiling class with the same
     * simple name comes from createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRule.
     */
    public Rule createCleansingRuleTypeRuleListRule() {
        return new Rule();
    }

    /**
     * Written fully qualified because the imports give the simple names Rule and RuleList to the
     * cleansing types, so the profiling path cannot be shortened without changing which class is
     * meant.
     */
    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleReturn() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleIf() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleRaise() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise();
    }

    public ArgListType createArgListType() {
        return new ArgListType();
    }

    /**
     * This profiling DataLength is a different class from IfStepType.Condition.DataLength, which
     * the import binds to the simple name and createIfStepTypeConditionDataLength returns.
     */
    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleDataLength() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength();
    }

    public com.drariria.quality.schema.IfStepType.Condition.ExecuteJavaBoolean createIfStepTypeConditionExecuteJavaBoolean() {
        return new com.drariria.quality.schema.IfStepType.Condition.ExecuteJavaBoolean();
    }

    public com.drariria.quality.schema.ProfilingRuleType.PatternFrequencyAnalysis.Config createProfilingRuleTypePatternFrequencyAnalysisConfig() {
        return new com.drariria.quality.schema.ProfilingRuleType.PatternFrequencyAnalysis.Config();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.Reject createCleansingRuleTypeRuleListRuleReject() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.Reject();
    }

    /**
     * Matches, Isnull, Equals, Not, And, Or and DataLength are all nested in IfStepType.Condition
     * and are reached through the imports, so their factory methods return the short names.
     */
    public Matches createIfStepTypeConditionMatches() {
        return new Matches();
    }

    public SimpleFrequencyAnalysis createProfilingRuleTypeSimpleFrequencyAnalysis() {
        return new SimpleFrequencyAnalysis();
    }

    /**
     * The imported RuleList belongs to CleansingRuleType, so the profiling rule list has to be
     * named in full.
     */
    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList createProfilingRuleTypeConstrainedFrequencyAnalysisRuleList() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList();
    }

    public Condition createIfStepTypeCondition() {
        return new Condition();
    }

    public Isnull createIfStepTypeConditionIsnull() {
        return new Isnull();
    }

    public Equals createIfStepTypeConditionEquals() {
        return new Equals();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.MatchFromFile createCleansingRuleTypeRuleListRuleMatchFromFile() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.MatchFromFile();
    }

    public DataAnalysisRules createDataAnalysisRules() {
        return new DataAnalysisRules();
    }

    /**
     * Returns the cleansing RuleList, the one the import binds to the short name.
     */
    public RuleList createCleansingRuleTypeRuleList() {
        return new RuleList();
    }

    public FieldListType createFieldListType() {
        return new FieldListType();
    }

    /**
     * Returns the profiling rule, the outer class of the Return, If, Raise, DataLength, DateRange,
     * Range and PatternMatch types created by the other ConstrainedFrequencyAnalysis methods.
     */
    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRule() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule();
    }

    public ConstrainedFrequencyAnalysis createProfilingRuleTypeConstrainedFrequencyAnalysis() {
        return new ConstrainedFrequencyAnalysis();
    }

    public CallableType createCallableType() {
        return new CallableType();
    }

    public DbFieldBlockCallerType createDbFieldBlockCallerType() {
        return new DbFieldBlockCallerType();
    }

    /**
     * Then and Else exist under both the cleansing If and the profiling If; the two pairs of
     * factory methods differ only in the prefix of their names, so pick the one whose path matches
     * the enclosing rule.
     */
    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.If.Then createCleansingRuleTypeRuleListRuleIfThen() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.If.Then();
    }

    public ArgBlockCallerType createArgBlockCallerType() {
        return new ArgBlockCallerType();
    }

    public Fieldtype createFieldtype() {
        return new Fieldtype();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.If.Else createCleansingRuleTypeRuleListRuleIfElse() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.If.Else();
    }

    public CleansingVariable createCleansingRuleTypeCleansingVariable() {
        return new CleansingVariable();
    }

    public Bean createBean() {
        return new Bean();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.ValidateDBField.Field createCleansingRuleTypeRuleListRuleValidateDBFieldField() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.ValidateDBField.Field();
    }

    /**
     * Beans is the class nested in DataObjectReader, imported under its short name.
     */
    public Beans createDataObjectReaderBeans() {
        return new Beans();
    }

    public Datareader createDatareader() {
        return new Datareader();
    }

    public Threshold createThreshold() {
        return new Threshold();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleDateRange() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange();
    }

    public FieldList createProfilingRuleTypeFieldList() {
        return new FieldList();
    }

    public FieldListVarType createFieldListVarType() {
        return new FieldListVarType();
    }

    public VarType createVarType() {
        return new VarType();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.Assign createCleansingRuleTypeRuleListRuleAssign() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.Assign();
    }

    /**
     * Three unrelated classes are called Field here, under FieldListVarType,
     * ProfilingRuleType.FieldList and CleansingRuleType.FieldList; the outer class in the return
     * type picks which one is built.
     */
    public FieldListVarType.Field createFieldListVarTypeField() {
        return new FieldListVarType.Field();
    }

    public com.drariria.quality.schema.ProfilingRuleType.FieldList.Field createProfilingRuleTypeFieldListField() {
        return new com.drariria.quality.schema.ProfilingRuleType.FieldList.Field();
    }

    public ConstructorArgType createConstructorArgType() {
        return new ConstructorArgType();
    }

    public VarListType createVarListType() {
        return new VarListType();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.ValidateDBField createCleansingRuleTypeRuleListRuleValidateDBField() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.ValidateDBField();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.If createCleansingRuleTypeRuleListRuleIf() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.If();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.Replace createCleansingRuleTypeRuleListRuleReplace() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.Replace();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Else createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleIfElse() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Else();
    }

    public IfStepType createIfStepType() {
        return new IfStepType();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.PatternReplace createCleansingRuleTypeRuleListRulePatternReplace() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.PatternReplace();
    }

    public Not createIfStepTypeConditionNot() {
        return new Not();
    }

    public Parameters createParameters() {
        return new Parameters();
    }

    public CleansingRuleType createCleansingRuleType() {
        return new CleansingRuleType();
    }

    public And createIfStepTypeConditionAnd() {
        return new And();
    }

    public Sortorder createSortorder() {
        return new Sortorder();
    }

    public DataObjectReader createDataObjectReader() {
        return new DataObjectReader();
    }

    public com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.ExecuteJava createCleansingRuleTypeRuleListRuleExecuteJava() {
        return new com.drariria.quality.schema.CleansingRuleType.RuleList.Rule.ExecuteJava();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleRange() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range();
    }

    public com.drariria.quality.schema.CleansingRuleType.FieldList.Field createCleansingRuleTypeFieldListField() {
        return new com.drariria.quality.schema.CleansingRuleType.FieldList.Field();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRulePatternMatch() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch();
    }

    /**
     * The imported FieldList is the profiling one returned by createProfilingRuleTypeFieldList, so
     * the cleansing field list needs its full name.
     */
    public com.drariria.quality.schema.CleansingRuleType.FieldList createCleansingRuleTypeFieldList() {
        return new com.drariria.quality.schema.CleansingRuleType.FieldList();
    }

    public PatternFrequencyAnalysis createProfilingRuleTypePatternFrequencyAnalysis() {
        return new PatternFrequencyAnalysis();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ProfilerVariable createProfilingRuleTypeProfilerVariable() {
        return new com.drariria.quality.schema.ProfilingRuleType.ProfilerVariable();
    }

    public Or createIfStepTypeConditionOr() {
        return new Or();
    }

    public ProfilingRuleType createProfilingRuleType() {
        return new ProfilingRuleType();
    }

    public DataLength createIfStepTypeConditionDataLength() {
        return new DataLength();
    }

    public com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Then createProfilingRuleTypeConstrainedFrequencyAnalysisRuleListRuleIfThen() {
        return new com.drariria.quality.schema.ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.If.Then();
    }

    /**
     * Declares parameter-value as a string element of the package namespace, so a bare value can
     * be marshalled on its own; for example, createParameterValue("10") gives an element named
     * parameter-value whose text is 10.
     */
    @XmlElementDecl(namespace = "http://www.sun.com/schema/DI", name = "parameter-value")
    public JAXBElement<String> createParameterValue(String value) {
        // The scope argument is null and the declared type is String, matching the declaration
        // above, which names no scope.
        return new JAXBElement<String>(_ParameterValue_QNAME, String.class, null, value);
    }

    /**
     * Counterpart of createParameterValue for parameter-type, built on the other QName constant.
     */
    @XmlElementDecl(namespace = "http://www.sun.com/schema/DI", name = "parameter-type")
    public JAXBElement<String> createParameterType(String value) {
        return new JAXBElement<String>(_ParameterType_QNAME, String.class, null, value);
    }

}
