package com.drariria.database.util;

import com.drariria.database.dialects.DialectFactory;
import com.drariria.database.dialects.DialectUtils;
import com.drariria.database.dialects.HibernateDialect;
import com.drariria.database.sql.TableColumnInfo;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;

/**
 * Maps a column's JDBC type and size to the column type of a database.
 */
public final class ColTypeMapper {

	private ColTypeMapper() {
	}

	/**
	 * @param dialectName a name PersistTable.getDBMSTypeName gives, e.g. "PostgreSQL"
	 * @return the type with its size, e.g. varchar(200)
	 * @throws MappingException when the database type is unknown or has no type for the column
	 */
	public static String mapColType(String dialectName, TableColumnInfo colInfo) throws MappingException {
		HibernateDialect dialect = DialectFactory.getDialect(dialectName);
		if (dialect == null) {
			throw new MappingException("不支持的数据库类型: " + dialectName);
		}
		try {
			return DialectUtils.getTypeName(dialect, colInfo);
		} catch (MappingException e) {
			throw e;
		} catch (HibernateException e) {
			throw new MappingException("列" + colInfo.getColumnName() + "的类型" + colInfo.getDataType() + "在"
					+ dialectName + "中没有对应类型", e);
		}
	}
}
