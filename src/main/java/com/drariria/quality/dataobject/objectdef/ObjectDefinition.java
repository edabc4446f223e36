package com.drariria.quality.dataobject.objectdef;

import java.util.ArrayList;

/**
 * The definition of a checked object: its name (the first part of every field path
 * "name.field"), its fields in record order, the format of its date values and the kind of
 * database the records come from.
 */
public class ObjectDefinition {

    private final String name;
    private ArrayList<Field> fields = new ArrayList<Field>();
    /**
     * A SimpleDateFormat pattern; dateRange steps parse both values and bounds with it,
     * non-leniently.
     */
    private String dateFormat = "yyyy/MM/dd";
    private String database;

    public ObjectDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so changes to it show in this definition.
     */
    public ArrayList<Field> getFields() {
        return fields;
    }

    public void setFields(ArrayList<Field> fields) {
        // Keeps the caller's list rather than a copy.
        this.fields = fields;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}
