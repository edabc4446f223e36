/*
 * Typed null markers: each constant carries a java.sql.Types code, so a null value can still say
 * which SQL type it belongs to. The constructor is private, so the constants declared here are the
 * only instances and can be compared by identity. For example, NullObject.VARCHAR.getType()
 * returns Types.VARCHAR, which is 12.
 */
package com.evdedex.sql;

import java.sql.Types;

public final class NullObject {

	public static final NullObject ARRAY = new NullObject(Types.ARRAY);
	public static final NullObject BIGINT = new NullObject(Types.BIGINT);
	public static final NullObject BINARY = new NullObject(Types.BINARY);
	public static final NullObject BIT = new NullObject(Types.BIT);
	public static final NullObject BLOB = new NullObject(Types.BLOB);
	public static final NullObject BOOLEAN = new NullObject(Types.BOOLEAN);
	public static final NullObject CHAR = new NullObject(Types.CHAR);
	public static final NullObject CLOB = new NullObject(Types.CLOB);
	public static final NullObject DATALINK = new NullObject(Types.DATALINK);
	public static final NullObject DATE = new NullObject(Types.DATE);
	public static final NullObject DECIMAL = new NullObject(Types.DECIMAL);
	public static final NullObject DISTINCT = new NullObject(Types.DISTINCT);
	public static final NullObject DOUBLE = new NullObject(Types.DOUBLE);
	public static final NullObject FLOAT = new NullObject(Types.FLOAT);
	public static final NullObject INTEGER = new NullObject(Types.INTEGER);
	public static final NullObject JAVA_OBJECT = new NullObject(Types.JAVA_OBJECT);
	public static final NullObject LONGVARBINARY = new NullObject(Types.LONGVARBINARY);
	public static final NullObject LONGVARCHAR = new NullObject(Types.LONGVARCHAR);
	public static final NullObject NULL = new NullObject(Types.NULL);
	public static final NullObject NUMERIC = new NullObject(Types.NUMERIC);
	public static final NullObject OTHER = new NullObject(Types.OTHER);
	public static final NullObject REAL = new NullObject(Types.REAL);
	public static final NullObject REF = new NullObject(Types.REF);
	public static final NullObject SMALLINT = new NullObject(Types.SMALLINT);
	public static final NullObject STRUCT = new NullObject(Types.STRUCT);
	public static final NullObject TIME = new NullObject(Types.TIME);
	public static final NullObject TIMESTAMP = new NullObject(Types.TIMESTAMP);
	public static final NullObject TINYINT = new NullObject(Types.TINYINT);
	public static final NullObject VARBINARY = new NullObject(Types.VARBINARY);
	public static final NullObject VARCHAR = new NullObject(Types.VARCHAR);
	/**
	 * The java.sql.Types code given at construction, fixed for the object's life.
	 */
	private final int type;

	/**
	 * Private, so no marker outside this list can be created.
	 */
	private NullObject(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}

}
