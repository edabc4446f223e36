/*
 * Compiles a cleansing rule set once, at construction, into one list of closures per rule. Field
 * names, patterns, truncate sizes and error levels are resolved and checked at that point, so a
 * bad rule set fails to load rather than failing per record. At run time each data object is made
 * the parent of the shared DataObjectHandler, and every step and condition reads and writes values
 * through that handler. Conditions become ConditionClass trees with three outcomes: true, false,
 * or error. setDataObjectHandler must come before any run, and validateDataObject before
 * executeValidRules.
 */
package com.drariria.quality.process;

import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.dataobject.objectdef.ObjectDefinition;
import com.drariria.quality.rules.condition.ConditionClass;
import com.drariria.quality.rules.condition.ConditionValue;
import com.drariria.quality.rules.condition.DataLengthCondition;
import com.drariria.quality.rules.condition.DictInCondition;
import com.drariria.quality.rules.condition.ErrorCondition;
import com.drariria.quality.rules.condition.FalseCondition;
import com.drariria.quality.rules.condition.ForeignInCondition;
import com.drariria.quality.rules.condition.ForeignOutCondition;
import com.drariria.quality.rules.condition.LargerThanCondition;
import com.drariria.quality.rules.condition.SmallerThanCondition;
import com.drariria.quality.rules.condition.TrueCondition;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.output.RuleErrorObject;
import com.drariria.quality.rules.output.RulesOutput;
import com.drariria.quality.rules.process.rulestep.Rule;
import com.drariria.quality.rules.process.rulestep.ValidateForNull;
import com.drariria.quality.rules.process.rulestep.ValidateForPattern;
import com.drariria.quality.rules.process.rulestep.ValidateForRange;
import com.drariria.quality.rules.variablelist.VarListProcess;
import com.drariria.quality.schema.CleansingRuleType;
import com.drariria.quality.schema.IfStepType;
import com.drariria.quality.schema.ProfilingRuleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Cleanses and checks data objects, one at a time, through the current DataObjectHandler.
 * <p>
 * The base validation (validateDataObject, executeValidRules) checks every field by its
 * definition: required, range and regex. The rules of a cleansing rule set (executeRules) run
 * their steps in document order: assign, replace, patternReplace and truncate change field
 * values; dataLength, range, dateRange and patternMatch report a failing value; reject and raise
 * report an error and end the rule, return ends it; if runs its then or else steps by its
 * condition; validateDBField runs the base validation of the listed fields. Steps that call out
 * to files or Java code (matchFromFile, executeJava, executeJavaBoolean) are not supported and
 * make the rule set fail to load.
 */
public class CleansingProcess {

    /** One step of a rule; false ends the rule. */
    private interface Step {
        /**
         * Errors go into the list passed in, which is the current rule's list. A
         * DataObjectHandlerException thrown here is caught by run(List, ArrayList) and recorded as
         * a level 3 error.
         */
        boolean run(ArrayList<RuleErrorObject> errors) throws DataObjectHandlerException;
    }

    /**
     * Every compiled step and condition reads this field when it runs, not when it is compiled.
     * Replacing the handler therefore redirects rules that are already compiled.
     */
    private DataObjectHandler dataObjHandler;
    /**
     * One step list per rule, in rule-list order. Only the rule-set constructor fills it, so with
     * the no-argument constructor executeRules reports nothing.
     */
    private final ArrayList<List<Step>> rules = new ArrayList<List<Step>>();
    /**
     * Truncate sizes keyed by resolved field path. A later fieldList entry with the same path
     * replaces an earlier one. Only truncate reads this map, and it does so at compile time, so
     * the map must be filled before the rules are compiled.
     */
    private final HashMap<String, Short> sizes = new HashMap<String, Short>();
    /**
     * Stays empty until validateDataObject runs. Until then executeValidRules returns an output
     * with no error lists.
     */
    private ArrayList<Rule> validRules = new ArrayList<Rule>();

    /**
     * Leaves the rule list empty, so only the base validation can be used.
     */
    public CleansingProcess() {
    }

    /**
     * The rule set's own var list is added first, so that names in the fieldList and in every rule
     * resolve. The failure of any single step or condition aborts the whole constructor.
     */
    public CleansingProcess(CleansingRuleType ruleType) throws ProcessXMLDataException {
        VarListProcess.addVarList(ruleType.getVarList());
        if (ruleType.getFieldList() != null) {
            for (CleansingRuleType.FieldList.Field fld : ruleType.getFieldList().getField()) {
                if (fld.getSize() != null) {
                    // The key is the resolved path, which is what truncate looks up after
                    // resolving its own field name.
                    sizes.put(VarListProcess.getVarValue(fld.getName()), fld.getSize());
                }
            }
        }
        if (ruleType.getRuleList() != null) {
            for (CleansingRuleType.RuleList.Rule rule : ruleType.getRuleList().getRule()) {
                // Each rule's var list is added before that rule's steps are compiled, so its
                // names resolve while the steps are being built.
                VarListProcess.addVarList(rule.getVarList());
                rules.add(compile(rule.getCleansingRuleStepGroup()));
            }
        }
    }

    public void setDataObjectHandler(DataObjectHandler dataObjHandler) {
        this.dataObjHandler = dataObjHandler;
    }

    /**
     * Builds the base validation from the field definitions of the handler's object: every
     * required field is checked for a value, fields with a min or max for their range, fields
     * with a regex for their pattern.
     */
    public void validateDataObject() throws ProcessXMLDataException {
        // Keys are "objectName.fieldName". Two fields with the same name therefore collapse to the
        // last one in each map.
        ObjectDefinition objDef = dataObjHandler.getObjectDefinition();
        HashMap<String, Field> all = new HashMap<String, Field>();
        HashMap<String, Field> ranged = new HashMap<String, Field>();
        HashMap<String, Field> patterned = new HashMap<String, Field>();
        for (Field fld : objDef.getFields()) {
            String ePath = objDef.getName() + "." + fld.getName();
            all.put(ePath, fld);
            // isSet treats null and whitespace-only strings as unset. A field with min " " and no
            // max is left out of the range check.
            if (isSet(fld.getMinVal()) || isSet(fld.getMaxVal())) {
                ranged.put(ePath, fld);
            }
            if (isSet(fld.getRegexPattern())) {
                patterned.put(ePath, fld);
            }
        }
        // A fresh list, so calling this again replaces the earlier checks instead of adding to
        // them. The order null, range, pattern is the order in which error lists come out.
        validRules = new ArrayList<Rule>();
        validRules.add(new ValidateForNull(all));
        validRules.add(new ValidateForRange(ranged));
        validRules.add(new ValidateForPattern(patterned));
    }

    /**
     * Runs the base validation over the data object; the output holds one list per check that
     * found errors.
     */
    public RulesOutput executeValidRules(DataObject dobj) {
        // The checks read values through the handler, so the object has to be made its parent
        // first.
        dataObjHandler.setParent(dobj);
        ArrayList<ArrayList<RuleErrorObject>> errors = new ArrayList<ArrayList<RuleErrorObject>>();
        for (Rule rule : validRules) {
            ArrayList<RuleErrorObject> ruleErrors = rule.execute(dataObjHandler);
            // Checks that find nothing add no list. A clean object yields an output whose error
            // list is empty.
            if (!ruleErrors.isEmpty()) {
                errors.add(ruleErrors);
            }
        }
        return new RulesOutput(errors, dobj);
    }

    /**
     * Runs the rules over the data object, which keeps the values they change; the output holds
     * one list per rule that found errors.
     */
    public RulesOutput executeRules(DataObject dobj) {
        // Every step writes through the handler into this object. A value changed by an earlier
        // rule is what later rules see.
        dataObjHandler.setParent(dobj);
        ArrayList<ArrayList<RuleErrorObject>> errors = new ArrayList<ArrayList<RuleErrorObject>>();
        for (List<Step> rule : rules) {
            // Each rule gets its own list. A rule that ends early does not stop the rules after
            // it.
            ArrayList<RuleErrorObject> ruleErrors = new ArrayList<RuleErrorObject>();
            run(rule, ruleErrors);
            if (!ruleErrors.isEmpty()) {
                errors.add(ruleErrors);
            }
        }
        return new RulesOutput(errors, dobj);
    }

    /**
     * Runs the steps in order and returns false at the first step that returns false. The if step
     * returns this result, so a reject, raise or return inside a branch also ends the enclosing
     * rule.
     */
    private boolean run(List<Step> steps, ArrayList<RuleErrorObject> errors) {
        for (Step step : steps) {
            try {
                if (!step.run(errors)) {
                    return false;
                }
            } catch (DataObjectHandlerException ex) {
                // The error carries only the exception message, with no path, type, range or
                // value. It uses the same flag and level as an if condition that cannot be
                // evaluated.
                errors.add(new RuleErrorObject("", "", "", "", ex.getLocalizedMessage(), true, 3));
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps document order. The first step that fails to compile aborts the group with its
     * exception.
     */
    private List<Step> compile(List<Object> group) throws ProcessXMLDataException {
        ArrayList<Step> steps = new ArrayList<Step>();
        for (Object obj : group) {
            steps.add(compile(obj));
        }
        return steps;
    }

    /**
     * Dispatches on the class of the schema element. Field names are resolved here, so each
     * closure captures a fixed path.
     */
    private Step compile(Object obj) throws ProcessXMLDataException {
        if (obj instanceof CleansingRuleType.RuleList.Rule.Assign) {
            CleansingRuleType.RuleList.Rule.Assign step = (CleansingRuleType.RuleList.Rule.Assign) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            final String value = step.getValue();
            return errors -> {
                dataObjHandler.setFieldValue(ePath, value);
                return true;
            };
        }
        if (obj instanceof CleansingRuleType.RuleList.Rule.Replace) {
            CleansingRuleType.RuleList.Rule.Replace step = (CleansingRuleType.RuleList.Rule.Replace) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            // String.replace is literal, not a regex, and replaces every occurrence. For example,
            // match "-" with replace "" turns "a-b-c" into "abc". A null value is left unchanged.
            final String match = step.getMatchPattern();
            final String replace = step.getReplace();
            return errors -> {
                String value = dataObjHandler.getFieldValue(ePath);
                if (value != null) {
                    dataObjHandler.setFieldValue(ePath, value.replace(match, replace));
                }
                return true;
            };
        }
        if (obj instanceof CleansingRuleType.RuleList.Rule.PatternReplace) {
            CleansingRuleType.RuleList.Rule.PatternReplace step = (CleansingRuleType.RuleList.Rule.PatternReplace) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            // The pattern is compiled once, at load. Matcher.replaceAll lets the replacement refer
            // to groups as $1 and so on, so a literal "$" in replace has to be escaped.
            final Pattern pattern = compilePattern(step.getMatchPattern());
            final String replace = step.getReplace();
            return errors -> {
                String value = dataObjHandler.getFieldValue(ePath);
                if (value != null) {
                    dataObjHandler.setFieldValue(ePath, pattern.matcher(value).replaceAll(replace));
                }
                return true;
            };
        }
        if (obj instanceof CleansingRuleType.RuleList.Rule.Truncate) {
            final String ePath = VarListProcess.getVarValue(((CleansingRuleType.RuleList.Rule.Truncate) obj).getFieldName());
            // With size 5, "abcdefg" becomes "abcde", and a value of 5 characters or fewer is
            // unchanged. A field with no size in the fieldList fails the load here, not at run
            // time.
            final Short size = sizes.get(ePath);
            if (size == null) {
                throw new ProcessXMLDataException("truncate: the fieldList gives no size for " + ePath);
            }
            return errors -> {
                String value = dataObjHandler.getFieldValue(ePath);
                if (value != null && value.length() > size) {
                    dataObjHandler.setFieldValue(ePath, value.substring(0, size));
                }
                return true;
            };
        }
        if (obj instanceof CleansingRuleType.RuleList.Rule.Reject) {
            CleansingRuleType.RuleList.Rule.Reject step = (CleansingRuleType.RuleList.Rule.Reject) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            final String type = step.getErrorType();
            final String message = step.getErrorMessage();
            // The level is parsed at load, so a non-numeric level rejects the whole rule set.
            final int level = level(step.getErrLevel());
            return errors -> {
                // Records the field's current value and then ends the rule.
                errors.add(new RuleErrorObject(ePath, type, "", dataObjHandler.getFieldValue(ePath), message, false, level));
                return false;
            };
        }
        if (obj instanceof CleansingRuleType.RuleList.Rule.If) {
            CleansingRuleType.RuleList.Rule.If step = (CleansingRuleType.RuleList.Rule.If) obj;
            // A missing then or else becomes an empty step list. Running it does nothing and
            // returns true, so the rule goes on.
            final ConditionClass condition = compile(step.getCondition());
            final List<Step> then = step.getThen() == null ? new ArrayList<Step>()
                    : compile(step.getThen().getCleansingRuleStepGroup());
            final List<Step> otherwise = step.getElse() == null ? new ArrayList<Step>()
                    : compile(step.getElse().getCleansingRuleStepGroup());
            return errors -> {
                // A null result means the condition evaluated to an error. That is recorded as a
                // level 3 error and ends the rule. Otherwise the chosen branch's result becomes
                // this step's result.
                Boolean holds = truth(condition.getConditionValue(dataObjHandler));
                if (holds == null) {
                    errors.add(new RuleErrorObject("", "if", "", "", "条件无法求值", true, 3));
                    return false;
                }
                return run(holds ? then : otherwise, errors);
            };
        }
        if (obj instanceof CleansingRuleType.RuleList.Rule.ValidateDBField) {
            CleansingRuleType.RuleList.Rule.ValidateDBField step = (CleansingRuleType.RuleList.Rule.ValidateDBField) obj;
            // Parallel lists that share an index. Only the action "reject", in any case, makes a
            // failing field end the rule. Any other action, including none, just records the
            // errors.
            final ArrayList<String> ePaths = new ArrayList<String>();
            final ArrayList<Boolean> rejects = new ArrayList<Boolean>();
            for (CleansingRuleType.RuleList.Rule.ValidateDBField.Field fld : step.getField()) {
                ePaths.add(VarListProcess.getVarValue(fld.getFieldName()));
                rejects.add("reject".equalsIgnoreCase(fld.getAction()));
            }
            return errors -> {
                for (int i = 0; i < ePaths.size(); i++) {
                    // A one-entry map, so each check runs for this field alone. Range and pattern
                    // run only when the definition has them, the same choice validateDataObject
                    // makes.
                    HashMap<String, Field> fld = new HashMap<String, Field>();
                    fld.put(ePaths.get(i), dataObjHandler.getFieldObject(ePaths.get(i)));
                    int before = errors.size();
                    try {
                        errors.addAll(new ValidateForNull(fld).execute(dataObjHandler));
                        Field def = fld.get(ePaths.get(i));
                        if (isSet(def.getMinVal()) || isSet(def.getMaxVal())) {
                            errors.addAll(new ValidateForRange(fld).execute(dataObjHandler));
                        }
                        if (isSet(def.getRegexPattern())) {
                            errors.addAll(new ValidateForPattern(fld).execute(dataObjHandler));
                        }
                    } catch (ProcessXMLDataException ex) {
                        // Wrapped so that run(List, ArrayList) records it as a level 3 error and
                        // ends the rule.
                        throw new DataObjectHandlerException(ex);
                    }
                    // Compares against the count taken before this field only. Errors from earlier
                    // steps or earlier fields cannot trigger a reject here.
                    if (rejects.get(i) && errors.size() > before) {
                        return false;
                    }
                }
                return true;
            };
        }
        if (obj instanceof ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength) {
            ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength step =
                    (ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DataLength) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            // Reports when (length >= len) differs from more. With len 4 and more true, "abc" (3
            // >= 4 is false) is reported. With more false, "abcd" is reported. Null is skipped,
            // but the empty string is checked with length 0.
            final int len = step.getLen();
            final boolean more = step.isMore();
            return errors -> {
                String value = dataObjHandler.getFieldValue(ePath);
                if (value != null && (value.length() >= len) != more) {
                    errors.add(new RuleErrorObject(ePath, "长度错误", "" + len, value,
                            value + (more ? "长度小于" : "长度不小于") + len, false, 1));
                }
                return true;
            };
        }
        if (obj instanceof ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range) {
            ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range step =
                    (ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Range) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            // Null and empty values are skipped. The value is trimmed and parsed as a double, and
            // both integer bounds are inclusive. With min 1 and max 10, " 3 " and "10" pass,
            // "10.5" is out of range and "abc" is not a number. A whitespace-only value trims to
            // "" and fails parsing, so it is reported as not a number.
            final int min = step.getMin();
            final int max = step.getMax();
            return errors -> {
                String value = dataObjHandler.getFieldValue(ePath);
                if (value != null && !value.equals("")) {
                    try {
                        double val = Double.parseDouble(value.trim());
                        if (val < min || val > max) {
                            errors.add(new RuleErrorObject(ePath, "值域错误", min + "-" + max, value,
                                    value + "不在值域区间" + min + "-" + max, false, 1));
                        }
                    } catch (NumberFormatException ex) {
                        errors.add(new RuleErrorObject(ePath, "值域错误", min + "-" + max, value, value + "不是数值", false, 1));
                    }
                }
                return true;
            };
        }
        if (obj instanceof ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange) {
            ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange step =
                    (ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.DateRange) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            final String min = step.getMin();
            final String max = step.getMax();
            return errors -> {
                String value = dataObjHandler.getFieldValue(ePath);
                if (value != null && !value.equals("")) {
                    // The format comes from the object definition, with "yyyy/MM/dd" as the
                    // default. A new formatter is built on each evaluation because
                    // SimpleDateFormat holds parse state. Non-lenient parsing rejects a day past
                    // the end of its month instead of rolling it over.
                    SimpleDateFormat df = new SimpleDateFormat(dataObjHandler.getObjectDefinition().getDateFormat());
                    df.setLenient(false);
                    try {
                        long val = df.parse(value).getTime();
                        // An unset bound is skipped, and both bounds are inclusive. The bounds are
                        // parsed with the same format on every evaluation.
                        if ((isSet(min) && val < df.parse(min).getTime()) || (isSet(max) && val > df.parse(max).getTime())) {
                            errors.add(new RuleErrorObject(ePath, "值域错误", min + "-" + max, value,
                                    value + "不在日期区间" + min + "-" + max, false, 1));
                        }
                    } catch (ParseException ex) {
                        errors.add(new RuleErrorObject(ePath, "值域错误", min + "-" + max, value, value + "不是日期", false, 1));
                    }
                }
                return true;
            };
        }
        if (obj instanceof ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch) {
            ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch step =
                    (ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.PatternMatch) obj;
            final String ePath = VarListProcess.getVarValue(step.getFieldName());
            final String regex = step.getMatchPattern();
            final Pattern pattern = compilePattern(regex);
            // matches() tests the whole value. With found true, values that do not match are
            // reported. With found false, values that do match are reported. Null is skipped, but
            // the empty string is tested.
            final boolean found = step.isFound();
            return errors -> {
                String value = dataObjHandler.getFieldValue(ePath);
                if (value != null && pattern.matcher(value).matches() != found) {
                    errors.add(new RuleErrorObject(ePath, "格式错误", regex, value,
                            value + (found ? "不符合格式" : "不应符合格式") + regex, false, 1));
                }
                return true;
            };
        }
        if (obj instanceof ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise) {
            // Unlike reject, raise records level 1 with no field, and it also ends the rule.
            final String message = ((ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Raise) obj).getMessage();
            return errors -> {
                errors.add(new RuleErrorObject("", "raise", "", "", message, false, 1));
                return false;
            };
        }
        if (obj instanceof ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.Return) {
            // Ends the rule without recording anything. Inside an if branch it ends the enclosing
            // rule too.
            return errors -> false;
        }
        throw new ProcessXMLDataException("Unsupported cleansing step " + obj.getClass().getSimpleName());
    }

    /**
     * A condition element holds one or more conditions; all of them must hold.
     */
    private ConditionClass compile(IfStepType.Condition c) throws ProcessXMLDataException {
        // The if step passes step.getCondition() here, so an if with no condition fails the load.
        if (c == null) {
            throw new ProcessXMLDataException("if without condition");
        }
        // A null child is skipped. A single child is returned as is, and several children must all
        // hold. executeJavaBoolean has no branch in compileCondition, so using it fails the load.
        return all(compileAll(c.getIsnull(), c.getEquals(), c.getMatches(), c.getDataLength(), c.getLargerThan(),
                c.getSmallerThan(), c.getForeignIn(), c.getForeignOut(), c.getDictIn(), c.getExecuteJavaBoolean(),
                c.getNot(), c.getAnd(), c.getOr()));
    }

    /**
     * Skips null children. If every child is null, the condition, not, and, or or element fails
     * the load.
     */
    private ArrayList<ConditionClass> compileAll(Object... conditions) throws ProcessXMLDataException {
        ArrayList<ConditionClass> result = new ArrayList<ConditionClass>();
        for (Object c : conditions) {
            if (c != null) {
                result.add(compileCondition(c));
            }
        }
        if (result.isEmpty()) {
            throw new ProcessXMLDataException("empty condition");
        }
        return result;
    }

    private ConditionClass compileCondition(Object c) throws ProcessXMLDataException {
        if (c instanceof IfStepType.Condition.Isnull) {
            final String ePath = VarListProcess.getVarValue(((IfStepType.Condition.Isnull) c).getFieldName());
            // Only null or exactly "" counts as null here. Unlike isSet, " " is not treated as
            // null.
            return condition(() -> {
                String value = dataObjHandler.getFieldValue(ePath);
                return value == null || value.equals("");
            });
        }
        if (c instanceof IfStepType.Condition.Equals) {
            IfStepType.Condition.Equals eq = (IfStepType.Condition.Equals) c;
            final String ePath = VarListProcess.getVarValue(eq.getFieldName());
            final String value2 = eq.getValue2();
            // exact defaults to true when the attribute is absent. The non-exact form trims both
            // sides and ignores case, so " Abc" equals "abc". A null field value never equals
            // anything.
            final boolean exact = eq.isExact() == null || eq.isExact();
            return condition(() -> {
                String value = dataObjHandler.getFieldValue(ePath);
                return value != null && (exact ? value.equals(value2) : value.trim().equalsIgnoreCase(value2.trim()));
            });
        }
        if (c instanceof IfStepType.Condition.Matches) {
            IfStepType.Condition.Matches m = (IfStepType.Condition.Matches) c;
            final String ePath = VarListProcess.getVarValue(m.getFieldName());
            // Compiled at load. matches() requires the whole value to match, and a null value
            // never matches.
            final Pattern pattern = compilePattern(m.getPattern());
            return condition(() -> {
                String value = dataObjHandler.getFieldValue(ePath);
                return value != null && pattern.matcher(value).matches();
            });
        }
        if (c instanceof IfStepType.Condition.DataLength) {
            return new DataLengthCondition((IfStepType.Condition.DataLength) c);
        }
        if (c instanceof IfStepType.Condition.LargerThan) {
            return new LargerThanCondition((IfStepType.Condition.LargerThan) c);
        }
        if (c instanceof IfStepType.Condition.SmallerThan) {
            return new SmallerThanCondition((IfStepType.Condition.SmallerThan) c);
        }
        if (c instanceof IfStepType.Condition.ForeignIn) {
            return new ForeignInCondition((IfStepType.Condition.ForeignIn) c);
        }
        if (c instanceof IfStepType.Condition.ForeignOut) {
            return new ForeignOutCondition((IfStepType.Condition.ForeignOut) c);
        }
        if (c instanceof IfStepType.Condition.DictIn) {
            return new DictInCondition((IfStepType.Condition.DictIn) c);
        }
        if (c instanceof IfStepType.Condition.Not) {
            IfStepType.Condition.Not n = (IfStepType.Condition.Not) c;
            // The children are combined as in a condition element and then negated. An error stays
            // an error and is not flipped to true or false.
            final ConditionClass inner = all(compileAll(n.getIsnull(), n.getEquals(), n.getMatches(), n.getDataLength(),
                    n.getLargerThan(), n.getSmallerThan(), n.getForeignIn(), n.getForeignOut(), n.getDictIn(),
                    n.getExecuteJavaBoolean(), n.getNot(), n.getAnd(), n.getOr()));
            return new ConditionClass() {
                public ConditionValue getConditionValue(DataObjectHandler h) {
                    Boolean holds = truth(inner.getConditionValue(h));
                    return holds == null ? new ErrorCondition() : value(!holds);
                }
            };
        }
        if (c instanceof IfStepType.Condition.And) {
            return all(compileAll(((IfStepType.Condition.And) c).getBooleanOperatorGroup().toArray()));
        }
        if (c instanceof IfStepType.Condition.Or) {
            // Returns true at the first child that holds, without evaluating the rest. [error,
            // true] gives true. [error, false] gives error. It gives false only when no child
            // holds and none errs.
            final ArrayList<ConditionClass> any = compileAll(((IfStepType.Condition.Or) c).getBooleanOperatorGroup().toArray());
            return new ConditionClass() {
                public ConditionValue getConditionValue(DataObjectHandler h) {
                    boolean error = false;
                    for (ConditionClass cond : any) {
                        Boolean holds = truth(cond.getConditionValue(h));
                        if (holds == null) {
                            error = true;
                        } else if (holds) {
                            return new TrueCondition();
                        }
                    }
                    return error ? new ErrorCondition() : new FalseCondition();
                }
            };
        }
        throw new ProcessXMLDataException("Unsupported condition " + c.getClass().getSimpleName());
    }

    private interface Test {
        boolean holds() throws DataObjectHandlerException;
    }

    /**
     * Turns a handler exception into ErrorCondition instead of letting it escape. The h argument
     * is unused: the Test reads through the process's own dataObjHandler.
     */
    private static ConditionClass condition(final Test test) {
        return new ConditionClass() {
            public ConditionValue getConditionValue(DataObjectHandler h) {
                try {
                    return value(test.holds());
                } catch (DataObjectHandlerException ex) {
                    return new ErrorCondition();
                }
            }
        };
    }

    /**
     * A single condition is returned unwrapped. Otherwise evaluation stops at the first false, and
     * an error wins only if nothing is false. [error, false] gives false, and [true, error] gives
     * error.
     */
    private static ConditionClass all(final ArrayList<ConditionClass> conditions) {
        if (conditions.size() == 1) {
            return conditions.get(0);
        }
        return new ConditionClass() {
            public ConditionValue getConditionValue(DataObjectHandler h) {
                boolean error = false;
                for (ConditionClass cond : conditions) {
                    Boolean holds = truth(cond.getConditionValue(h));
                    if (holds == null) {
                        error = true;
                    } else if (!holds) {
                        return new FalseCondition();
                    }
                }
                return error ? new ErrorCondition() : new TrueCondition();
            }
        };
    }

    /**
     * True, false, or null for an error.
     */
    private static Boolean truth(ConditionValue value) {
        // ErrorCondition, or any other value including null, maps to null. Callers treat null as
        // an error.
        if (value instanceof TrueCondition) {
            return Boolean.TRUE;
        }
        if (value instanceof FalseCondition) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static ConditionValue value(boolean holds) {
        return holds ? new TrueCondition() : new FalseCondition();
    }

    /**
     * Any exception from compiling, including a syntax error, is turned into a load failure.
     */
    private static Pattern compilePattern(String regex) throws ProcessXMLDataException {
        try {
            return Pattern.compile(regex);
        } catch (Exception ex) {
            throw new ProcessXMLDataException("Invalid pattern " + regex, ex);
        }
    }

    /**
     * Trims before parsing, so " 2 " gives 2. Null or a non-numeric level fails the load.
     */
    private static int level(String level) throws ProcessXMLDataException {
        try {
            return Integer.parseInt(level.trim());
        } catch (Exception ex) {
            throw new ProcessXMLDataException("Invalid error level " + level, ex);
        }
    }

    /**
     * Null, "" and whitespace-only strings all count as unset.
     */
    private static boolean isSet(String s) {
        return s != null && !s.trim().equals("");
    }
}
