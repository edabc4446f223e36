package com.drariria.quality.rules.variablelist;

import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.schema.VarListType;
import com.drariria.quality.schema.VarType;

import java.util.HashMap;

/**
 * The variables declared by the varList of a rule set (name and default value). Field names in
 * the rules may name a variable, which then stands for its value.
 */
public class VarListProcess {

    /**
     * Shared by every rule set in the JVM. A later varList declaring the same name overwrites the
     * earlier value.
     */
    private static final HashMap<String, String> vars = new HashMap<String, String>();

    /**
     * Declares the variables of a varList; a null list declares none.
     */
    public static synchronized void addVarList(VarListType varList) {
        if (varList != null) {
            for (VarType var : varList.getVar()) {
                // A variable with a null default is treated as undeclared by getVarValue, which
                // then returns its name.
                vars.put(var.getName(), var.getDefault());
            }
        }
    }

    /**
     * The value of the variable of that name, or the name itself when no such variable exists.
     */
    public static synchronized String getVarValue(String name) throws ProcessXMLDataException {
        if (name == null) {
            throw new ProcessXMLDataException("Missing field name");
        }
        String value = vars.get(name);
        // Names that are not variables pass through, so plain field paths still work.
        return value != null ? value : name;
    }
}
