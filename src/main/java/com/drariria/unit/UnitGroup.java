/*
 * Builds a unit group from one database group row and its unit rows. Each Unit is created with a
 * back reference to this group, and the constructor records which units are native and which are
 * the metric and imperial defaults. toJson turns the group into a JSONPart once and keeps it for
 * later calls.
 */
package com.drariria.unit;

import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.util.json.JSONPart;

import java.io.Serializable;

public class UnitGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    String id;
    String name;
    String systemId;
    String description;
    Unit nativeUnit = null;
    Unit metricDefault = null;
    Unit imperialDefault = null;
    /**
     * Filled on the first toJson call and returned unchanged afterwards.
     */
    JSONPart json = null;
    Unit[] units;

    /**
     * group holds id, name, system id and description at indexes 0–3. Each unit row holds id,
     * name, description, factor, offset and three flags at indexes 0–7, matching the query in
     * UnitFactory.loadGroup.
     */
    public UnitGroup(String[] group, String[][] units) {
        this.id = group[0];
        this.name = group[1];
        this.description = group[3];
        this.systemId = group[2];
        Unit[] childs = new Unit[units.length];

        for (int i = 0; i < units.length; ++i) {
            childs[i] = new Unit(units[i][0], this, units[i][1], units[i][2], Double.parseDouble(units[i][3]), Double.parseDouble(units[i][4]));
            // Only the exact text "true" sets a flag. If several rows carry it, the last one wins;
            // if none does, the field stays null.
            if (units[i][5].equals("true")) {
                this.nativeUnit = childs[i];
            }

            if (units[i][6].equals("true")) {
                this.metricDefault = childs[i];
            }

            if (units[i][7].equals("true")) {
                this.imperialDefault = childs[i];
            }
        }

        this.units = childs;
    }

    protected void setUnits(Unit[] units) {
        this.units = units;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Unit[] getUnits() {
        return this.units;
    }

    /**
     * System id "0" marks a system group, and a null system id throws NullPointerException here.
     */
    public boolean isSystem() {
        return this.systemId.equals("0");
    }

    public String getSystemId() {
        return this.systemId;
    }

    public String getDescription() {
        return this.description;
    }

    public Unit getNativeUnit() {
        return this.nativeUnit;
    }

    public Unit getMetricDefault() {
        return this.metricDefault;
    }

    public Unit getImperialDefault() {
        return this.imperialDefault;
    }

    public JSONPart toJson() {
        if (this.json == null) {
            this.json = new JSONPart();
            this.json.join("name", this.name);
            if (this.nativeUnit == null) {
                this.json.join("nativeUnit", "null");
            } else {
                this.json.join("nativeUnit", this.nativeUnit.getId());
            }

            if (this.metricDefault != null) {
                this.json.join("metricDefault", this.metricDefault.getId());
            }

            if (this.imperialDefault != null) {
                this.json.join("imperialDefault", this.imperialDefault.getId());
            }

            StringBuilder us = new StringBuilder(200);
            us.append("[");

            for (int i = 0; i < this.units.length; ++i) {
                // After the opening bracket the length is 1, so a comma goes only before the
                // second and later entries.
                if (us.length() > 1) {
                    us.append(",");
                }

                // Each unit becomes a four-element array of id, name, factor and offset, for
                // example ["5","Metre",1.0,0.0].
                us.append("[\"").append(this.units[i].getId()).append("\",\"");
                CoreUtils.appendTrans(us, '\"', this.units[i].getName());
                us.append("\",").append(this.units[i].getFactor());
                us.append(",").append(this.units[i].getOffset()).append("]");
            }

            us.append("]");
            this.json.append("units", us.toString());
        }

        return this.json;
    }
}
