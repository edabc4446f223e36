/*
 * Models one unit of measure in a group and converts values to other units of that group through
 * the group's native unit. Each unit maps linearly to the native unit as native = value × factor +
 * offset. getFactor and getOffset merge the source and target mappings into one factor and offset,
 * which every convertTo overload applies. When the group has no native unit, when the target is
 * this unit, or when the groups differ, the pair is factor 1 and offset 0, so the value comes back
 * unchanged.
 */
package com.drariria.unit;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Unit implements Serializable {
    private static final long serialVersionUID = 1L;
    private String Id;
    private UnitGroup Group;
    private String Name;
    private String Description;
    private double Factor;
    private double Offset;

    public Unit(String id, UnitGroup group, String name, String description, double factor, double offset) {
        this.Id = id;
        this.Group = group;
        this.Name = name;
        this.Description = description;
        this.Factor = factor;
        this.Offset = offset;
    }

    public String getDescription() {
        return this.Description;
    }

    public double getFactor() {
        return this.Factor;
    }

    public double getOffset() {
        return this.Offset;
    }

    public UnitGroup getGroup() {
        return this.Group;
    }

    public String getId() {
        return this.Id;
    }

    public String getName() {
        return this.Name;
    }

    /**
     * Example: a source with factor 2 and offset 3 and a target with factor 4 and offset 1 give
     * factor 0.5 and offset 0.5, so 5 becomes 3. Through the native unit, 5 × 2 + 3 = 13, then (13
     * − 1) / 4 = 3.
     */
    public double convertTo(Unit target, double value) {
        return value * this.getFactor(target) + this.getOffset(target);
    }

    public double convertTo(Unit target, int value) {
        return this.convertTo(target, (double) value);
    }

    public double convertTo(Unit target, float value) {
        return this.convertTo(target, (double) value);
    }

    /**
     * Text that is not a number makes Double.parseDouble throw NumberFormatException.
     */
    public double convertTo(Unit target, String value) {
        return this.convertTo(target, Double.parseDouble(value));
    }

    /**
     * Converts the elements of the passed array in place and returns that same array, so the
     * caller's data is overwritten.
     */
    public double[] convertTo(Unit target, double[] value) {
        double factor = this.getFactor(target);
        double offset = this.getOffset(target);
        if (factor == 1.0D && offset == 0.0D) {
            return value;
        } else {
            for (int i = 0; i < value.length; ++i) {
                value[i] = value[i] * factor + offset;
            }

            return value;
        }
    }

    /**
     * The three branches are one formula with the native unit's own mapping taken as factor 1 and
     * offset 0. Converting from native divides by the target factor, and converting to native uses
     * this unit's factor alone.
     */
    public double getFactor(Unit target) {
        double f = 1.0D;
        Unit nat = this.Group.getNativeUnit();
        if (nat != null && target != this && this.Group == target.getGroup()) {
            if (this == nat) {
                f = 1.0D / target.getFactor();
            } else if (target == nat) {
                f = this.getFactor();
            } else {
                f = this.getFactor() / target.getFactor();
            }
        }

        return f;
    }

    public double getOffset(Unit target) {
        double o = 0.0D;
        Unit nat = this.Group.getNativeUnit();
        if (nat != null && target != this && this.Group == target.getGroup()) {
            if (this == nat) {
                o = -target.getOffset() / target.getFactor();
            } else if (target == nat) {
                o = this.getOffset();
            } else {
                o = (this.getOffset() - target.getOffset()) / target.getFactor();
            }
        }

        return o;
    }

    /**
     * decimalDigits 2 builds the pattern "#.##", so 3.456 formats as "3.46" and 3.1 as "3.1". Zero
     * or a negative count builds "#", which shows no fraction.
     */
    public DecimalFormat getFormater(int decimalDigits) {
        StringBuilder sb = new StringBuilder(decimalDigits + 2);
        sb.append("#");
        if (decimalDigits > 0) {
            sb.append(".");

            for (int i = 0; i < decimalDigits; ++i) {
                sb.append('#');
            }
        }
        return new DecimalFormat(sb.toString());
    }

    public String converTo(Unit target, String value, int decimalDigits) {
        return this.getFormater(decimalDigits).format(this.convertTo(target, value));
    }

    public String converTo(Unit target, double value, int decimalDigits) {
        return this.getFormater(decimalDigits).format(this.convertTo(target, value));
    }
}
