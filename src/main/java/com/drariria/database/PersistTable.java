package com.drariria.database;

import com.drariria.Connection;
import com.drariria.database.dialects.DialectFactory;
import com.drariria.database.dialects.DialectUtils;
import com.drariria.database.dialects.HibernateDialect;
import com.drariria.database.dialects.UserCancelledOperationException;
import com.drariria.database.sql.TableColumnInfo;
import com.drariria.database.sql.TableInfo;
import com.drariria.database.util.ColTypeMapper;
import com.drariria.database.util.DefaultKeywords;
import com.evdedex.EasyConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;

/**
 * 生成数据库表相关的SQL语句
 */
public class PersistTable {

	/**
	 * Throws UserCancelledOperationException when the column name is a reserved word for the
	 * dialect, which aborts the whole CREATE TABLE.
	 */
	private static String getColumnSql(DatabaseMetaData dm,String dialectName,TableColumnInfo colInfo,boolean addPmkClause) throws
			UserCancelledOperationException, MappingException {

		String columnName = colInfo.getColumnName();
		if (DefaultKeywords.isKeyWord(dm,dialectName,columnName)) {
			throw new UserCancelledOperationException();
		}
		StringBuilder result = new StringBuilder(columnName);
		// isNullable holds the text "NO" or "YES", as set in getTableColumnInfo; only "NO", in any
		// case, counts as not-nullable.
		boolean notNullable = colInfo.isNullable().equalsIgnoreCase("NO");
		String typeName = ColTypeMapper.mapColType(dialectName,colInfo);
		result.append(" ");

		result.append(typeName);

		// A primary-key column gets no NOT NULL or null clause, because the key already implies
		// it.
		if (addPmkClause) { //如果是主键
			result.append(" PRIMARY KEY ");
		}
		else { //如果不是主键
			if (notNullable) { //如果是NOT null
				result.append(" NOT NULL");
			}
			else {
				HibernateDialect d = DialectFactory.getDialect(dialectName);
				String nullString = d.getNullColumnString().
				toUpperCase();
				result.append(nullString);
			}
		}
		return result.toString();
	}


	/**
	 * 根据DBType 返回 DBMS类型的名字
	 * @param dbType DBType
	 * @return String
	 */
	public final static String getDBMSTypeName(int dbType) {
		String typeName = "";
		switch (dbType) {
			case EasyConnection.SQLSERVER: {
				typeName = "MS SQLServer";
				break;
			}
			case EasyConnection.ORACLE: {
				typeName = "Oracle";
				break;
			}
			case EasyConnection.MYSQL:
				typeName = "MySQL";
				break;
			case EasyConnection.POSTGRESQL:
				typeName = "PostgreSQL";
				break;
			case EasyConnection.PHOENIX:
				typeName = "Phoenix";
				break;
		}
		return typeName;
	}

	/**
	 * 根据java.sql.Types中的常量, 返回字段类型的名字
	 * @param typeNr int
	 * @return String
	 */
	public final static String getJdbcTypeName(int typeNr) {
		String typeName = "";
		switch (typeNr) {
			case Types.BIGINT:
				typeName = "BIGINT";
				break;
			case Types.BINARY:
				typeName = "BINARY";
				break;
			case Types.BIT:
				typeName = "BIT";
				break;
			case Types.BOOLEAN:
				typeName = "BOOLEAN";
				break;
			case Types.CHAR:
				typeName = "CHAR";
				break;
			case Types.DATALINK:
				typeName = "DATALINK";
				break;
			case Types.DATE:
				typeName = "DATE";
				break;
			case Types.DECIMAL:
				typeName = "DECIMAL";
				break;
			case Types.DISTINCT:
				typeName = "DISTINCT";
				break;
			case Types.DOUBLE:
				typeName = "DOUBLE";
				break;
			case Types.FLOAT:
				typeName = "FLOAT";
				break;
			case Types.INTEGER:
				typeName = "INTEGER";
				break;
			case Types.JAVA_OBJECT:
				typeName = "JAVA_OBJECT";
				break;
			// Types.OTHER is rendered as an Oracle spatial type name. getDDL also maps STRUCT to
			// this code.
			case Types.OTHER:
				typeName = "MDSYS.SDO_GEOMETRY";
				break;
			case Types.LONGVARBINARY:
				typeName = "LONGVARBINARY";
				break;
			case Types.LONGVARCHAR:
				typeName = "LONGVARCHAR";
				break;
			case Types.NULL:
				typeName = "NULL";
				break;
			case Types.NUMERIC:
				typeName = "NUMERIC";
				break;
			case Types.REAL:
				typeName = "REAL";
				break;
			case Types.REF:
				typeName = "REF";
				break;
			case Types.SMALLINT:
				typeName = "SMALLINT";
				break;
			case Types.STRUCT:
				typeName = "STRUCT";
				break;
			case Types.TIME:
				typeName = "TIME";
				break;
			case Types.TIMESTAMP:
				typeName = "TIMESTAMP";
				break;
			case Types.TINYINT:
				typeName = "TINYINT";
				break;
			case Types.VARBINARY:
				typeName = "VARBINARY";
				break;
			case Types.VARCHAR:
				typeName = "VARCHAR";
				break;
			case Types.ARRAY:
				typeName = "ARRAY";
				break;
			case Types.CLOB:
				typeName = "CLOB";
				break;
			case Types.BLOB:
				typeName = "BLOB";
				break;
		}
		return typeName;
	}

	/**
	 * Returns null rather than "()" for a null or empty list. For example, [ID, CODE] gives "(ID,
	 * CODE)".
	 */
	public static String getPKColumnString(List<String> pkColumns) {
		if (pkColumns == null || pkColumns.size() == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder("(");
		for (Iterator<String> i = pkColumns.iterator(); i.hasNext(); ) {
			String columnName = i.next();
			sb.append(columnName);
			if (i.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(")");
		return sb.toString();
	}
	private HibernateDialect dia = null;
	private int DBMSType =  0;

	/**
	 * 根据DBMS类型设置相关的语句
	 * @param DBMSType DBMS类型
	 */
	public PersistTable(int DBMSType) {
		this.DBMSType = DBMSType;
		// The dialect is fixed at construction; a DBMSType without a name passes "" to the
		// factory.
		dia = DialectFactory.getDialect(PersistTable.getDBMSTypeName(this.DBMSType));

	}

	/**
	 * 增加字段的语句

	 * @param catalog String
	 * @param schema String
	 * @param tableName String
	 * @param newCol Column

	 * @return String[]
	 */
	public String[] addColumn(String catalog,String schema,String tableName, Column newCol) {
		return dia.getColumnAddSQL(getTableColumnInfo(catalog, schema, tableName, newCol) );
	}

	/**
	 * 增加外键约束的语句
	 * @param foreignKeyName String
	 * @param mainTable String
	 * @param pmk String[]
	 * @param fkTable String
	 * @param fkColumn String[]
	 * @param deleteFlag int
	 * @return String[]
	 */
	public String[] addForeignKey(String foreignKeyName,String mainTable,String[] pmk,String fkTable,String[] fkColumn,
								  int deleteFlag) {
		ArrayList<String> al = new ArrayList<String> (2);
		// For Oracle both table names must be qualified as schema.table, or indexOf returns -1 and
		// substring throws. When the schemas differ, a cross-schema grant is emitted before the
		// ALTER.
		if(DBMSType==EasyConnection.ORACLE){
			String mainDb = mainTable.substring(0, mainTable.indexOf('.'));
			String fkDb   = fkTable.substring(0, fkTable.indexOf('.'));
			if(!mainDb.equals(fkDb)){
				al.add(new StringBuilder().append("grant references on ").append(fkTable).append(" to ").append(mainDb).toString());
			}
			// Oracle constraint names are double-quoted so that their case is kept.
			foreignKeyName  = new StringBuilder().append("\"").append(foreignKeyName).append("\"").toString();
		}

		Dialect pdia = (Dialect) dia;
		StringBuilder sql = new StringBuilder(30);
		sql.append("ALTER TABLE ").append(mainTable).append(" ");
		sql.append(pdia.getAddForeignKeyConstraintString(foreignKeyName, pmk, fkTable,
		fkColumn, false));
		// deleteFlag 0 gives cascade, 2 gives set null, and any other value adds no ON DELETE
		// clause.
		if (deleteFlag == 0) {
			sql.append(" ON DELETE CASCADE");
		}
		else if (deleteFlag == 2) {
			sql.append(" ON DELETE SET NULL");
		}
		al.add(sql.toString());
		return al.toArray(new String[al.size()]);
	}

	/**
	 * 增加索引的语句
	 * @param indexName String
	 * @param catalog String
	 * @param schema String
	 * @param tableName String
	 * @param newCol Column[]
	 * @return String
	 */
	public String addIndex(String indexName,String catalog,String schema,String tableName, Column[] newCol ) {
		if(DBMSType==EasyConnection.ORACLE){
			indexName  = new StringBuilder().append("\"").append(indexName).append("\"").toString();
		}
		TableColumnInfo[] tcs = new TableColumnInfo[newCol.length];
		for(int i=0;i<tcs.length;i++){
			tcs[i] = getTableColumnInfo(catalog,schema,tableName,newCol[i]);
		}
		// The index is always requested as unique.
		return DialectUtils.getAddIndexSQL(indexName, true, tcs);
	}

	/**
	 * 增加主键的语句
	 * @param pmkName String
	 * @param catalog String
	 * @param schema String
	 * @param tableName String
	 * @param newCol Column[]
	 * @return String[]
	 */
	public String[] addPrimaryKey(String pmkName,String catalog,String schema,String tableName, Column[] newCol ) {
		if(DBMSType==EasyConnection.ORACLE){
			pmkName  = new StringBuilder().append("\"").append(pmkName).append("\"").toString();
		}
		TableColumnInfo[] tcs = new TableColumnInfo[newCol.length];
		for(int i=0;i<tcs.length;i++){
			tcs[i] = getTableColumnInfo(catalog,schema,tableName,newCol[i]);
		}
		return dia.getAddPrimaryKeySQL(pmkName, tcs, getTableInfo(catalog, schema, tableName));
	}

	/**
	 * 修改字段的语句

	 * @param catalog String
	 * @param schema String
	 * @param tableName String
	 * @param oldCol Column
	 * @param newCol Column

	 * @return String[]
	 */
	public String[] alterColumn(String catalog,String schema,String tableName, Column oldCol, Column newCol) {
		ArrayList<String> sqlList = new ArrayList<String> ();
		TableColumnInfo tc = getTableColumnInfo(catalog, schema, tableName, oldCol);
		TableColumnInfo to = getTableColumnInfo(catalog, schema, tableName, newCol);

			// If any step fails, the whole statement list is cleared, so the caller receives an
			// empty array rather than a partial set of changes.
			try {
				if(!tc.getColumnName().equalsIgnoreCase(to.getColumnName())){
					sqlList.add(dia.getColumnNameAlterSQL(tc, to));
					// After a rename, the later statements must refer to the new name, so tc is
					// rebuilt with to's column name and otherwise keeps its old attributes.
					tc = new TableColumnInfo(tc.getCatalogName(),tc.getSchemaName(),tc.getSimpleName(),to.getColumnName(),tc.getDataType(),tc.getTypeName(),tc.getColumnSize(),
						tc.getDecimalDigits(),tc.getRadix(),tc.isNullAllowed(),tc.getRemarks(),
						tc.getDefaultValue(),tc.getOctetLength(),tc.getOrdinalPosition(),tc.isNullable());
				}

				if(!tc.isNullable().equals(to.isNullable())){  //如果空属性不同
					sqlList.add(dia.getColumnNullableAlterSQL(to));
				}
				// A null old default value counts as different only when the new one is set.
				if(tc.getDefaultValue()==null ? to.getDefaultValue()!=null : !tc.getDefaultValue().equals(to.getDefaultValue())){//如果默认值不同
					sqlList.add(dia.getColumnDefaultAlterSQL(to));
				}
				if(tc.getDataType()!=to.getDataType() || tc.getColumnSize() != to.getColumnSize() || tc.getDecimalDigits() != to.getDecimalDigits()
				   || tc.getRadix() != to.getRadix()){
					sqlList.addAll(dia.getColumnTypeAlterSQL(tc, to));
				}
			}catch (Exception e) {
				sqlList.clear();
				e.printStackTrace();
			}
		return sqlList.toArray(new String[sqlList.size()]);
	}

	/**
	 * 修改名字的语句
	 * @param schema String
	 * @param oldName String
	 * @param newName String
	 * @return String
	 */
	public String alterName(String schema,String oldName, String newName) {
		String sql = null;
		// SQL Server renames through sp_rename, which takes the old name unqualified; other
		// dialects qualify it with the schema.
		if (DBMSType == EasyConnection.SQLSERVER) {
			sql = new StringBuilder().append("sp_rename '").
			append(oldName).append("', '").
			append(newName).append("', 'OBJECT'").toString();
		}
		else {
			sql = new StringBuilder().append("ALTER TABLE ").
			append(MetaFactory.getFullName(schema, oldName)).
			append(" RENAME TO ").
			append(newName).toString();
		}
		return sql;
	}

	/**
	 *
	 * @param dm DatabaseMetaData
	 * @param pname String
	 * @param tab MetaTable
	 * @param col Column[]
	 * @return String
	 * @throws UserCancelledOperationException
	 */
	public String createTable(DatabaseMetaData dm,String pname, MetaTable tab, Column[] col) throws
			UserCancelledOperationException {

 				TableColumnInfo colInfo = null;
		String dialectName = PersistTable.getDBMSTypeName(tab.getDBType());
		StringBuilder result = new StringBuilder("CREATE TABLE ");
		result.append(pname);
		result.append(" ( ");
		result.append("\n");
		try {
			int len = col.length;
			  boolean addPmkClause = false;
			for (int i = 0; i < len; i++) {

				colInfo = getTableColumnInfo(tab.getCatalog(), tab.getDblink(),pname, col[i]);
				result.append("\t");
				addPmkClause = tab.getDBType() == EasyConnection.PHOENIX && col[i].
						isPrimaryKey();

				String columnSql = getColumnSql(dm,dialectName, colInfo, addPmkClause);
				result.append(columnSql);
				if (i < len - 1) {
					result.append(",\n");
				}
			}
			result.append(")");
		}
		catch (MappingException e) {
			// Rethrowing MappingException unchanged keeps it unchecked; the reserved-word
			// exception propagates through the throws clause.
			throw e;
		}

		return result.toString();
	}

	/**
	 * 删除字段的语句
	 * @param tableName String
	 * @param columnName String
	 * @return String
	 */
	public String dropColumn(String tableName, String columnName) {
		return dia.getColumnDropSQL( tableName, columnName);
	}

	/**
	 * 删除外键的语句
	 * @param fkname String
	 * @param tableName String
	 * @return String
	 */
	public String dropForeignKey(String fkname,String tableName) {
		if(DBMSType==EasyConnection.ORACLE){
			fkname    = new StringBuilder().append("\"").append(fkname).append("\"").toString();
		}
		return dia.getDropForeignKeySQL( fkname, tableName);
	}

	/**
	 * 删除索引的语句
	 * @param tableName String
	 * @param indexName String
	 * @return String
	 */
	public String dropIndex(String tableName, String indexName) {
		// The statement has the form table.index on SQL Server, index ON table on MySQL, and a
		// schema-qualified index name on Oracle and PostgreSQL; only Oracle quotes the index name.
		if(DBMSType==EasyConnection.ORACLE){
			indexName    =   new StringBuilder().append("\"").append(indexName).append("\"").toString();
		}
		StringBuilder sbf = new StringBuilder(50);
		sbf.append("DROP INDEX ");
		if (DBMSType == EasyConnection.ORACLE || DBMSType == EasyConnection.POSTGRESQL) {
			sbf.append(tableName.substring(0, tableName.lastIndexOf('.') + 1));
			sbf.append(indexName);
		}
		else if (DBMSType == EasyConnection.MYSQL) {
			sbf.append(indexName).append(" ON ").append(tableName);
		}
		else {
			sbf.append(tableName);
			sbf.append(".");
			sbf.append(indexName);
		}
		return sbf.toString();
	}

	/**
	 * 删除主键的语句
	 * @param tableName String
	 * @param primaryKeyName String
	 * @return String
	 */
	public String dropPrimaryKey(String tableName, String primaryKeyName) {
		if(DBMSType==EasyConnection.ORACLE){
			primaryKeyName    = new StringBuilder().append("\"").append(primaryKeyName).append("\"").toString();
		}
		return dia.getDropPrimaryKeySQL( primaryKeyName, tableName);
	}

	/**
	 * 删除表的语句
	 * @param catalog String
	 * @param schema String
	 * @param tableName String
	 * @return String[]
	 */
	public String[] dropTable(String catalog,String schema,String tableName) {
		TableInfo cti = getTableInfo(catalog, schema, tableName);
		List<String> rlist = dia.getTableDropSQL(cti,true,false);
		return rlist.toArray(new String[rlist.size()]);
	}

	/**
	 * 根据字段定义生成字段信息
	 * @param catalog String
	 * @param schema String
	 * @param tableName String
	 * @param newCol Column
	 * @return TableColumnInfo
	 */
	private TableColumnInfo getTableColumnInfo(String catalog,String schema,String tableName,Column newCol) {

		// The type name, radix, octet length and ordinal position are left at empty or 0; only the
		// fields the dialect uses for DDL are filled in.
		int type = newCol.getDataType().getValue();
		int isNullAllowed = newCol.isNotNull() ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable;
		String isNullable = newCol.isNotNull() ? "NO" : "YES";
		TableColumnInfo tc = new TableColumnInfo(catalog,
		                                         schema,
		                                         tableName,
		                                         newCol.getPname(),
		                                         type,
		                                         "",
		                                         newCol.getLength(),
		                                         newCol.getDecimalDigits(),
		                                         0,
		                                         isNullAllowed,
		                                         "",
		                                         newCol.getDefaultValue(),
		                                         0,
		                                         0,
		                                         isNullable);

		return tc;

	}

	/**
	 * 取得表的属性
	 * @param catalog String
	 * @param schema String
	 * @param tableName String
	 * @return TableInfo
	 */
	private TableInfo getTableInfo(String catalog,String schema,String tableName) {
		TableInfo cti = null;
		try {
			cti = new TableInfo(catalog, schema, tableName, "TABLE", null, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return cti;
	}

	/**
	 * 取得表的DDL信息，每个表的主键字段是哪些
	 * @param conLocal Connection
	 * @param schema String
	 * @param pname String
	 * @param dbLink String
	 * @return String
	 */
	public String getDDL(Connection conLocal,String schema,String pname,String dbLink) 	 throws SQLException {
		String sql     = null;
		ResultSet rs   = null;
		ResultSet pkRSet = null; //主键
		String sqlStr  = new StringBuilder().append("select * from ").append(schema).append(".").append(pname).append(" where 1=0").toString();
		rs = conLocal.createStatement().executeQuery(sqlStr);
		DatabaseMetaData dbMeta = conLocal.getMetaData();
		ResultSetMetaData md = rs.getMetaData();
		try {
			HashSet<String> pmk = new HashSet<String >();
      		// Primary keys are looked up by table name alone, without catalog or schema, so a
      		// table with the same name in another schema can contribute key columns. Key and
      		// column names are both uppercased before they are matched.
      		pkRSet = dbMeta.getPrimaryKeys(null,null,pname);
			while(pkRSet.next()){
				pmk.add(((String)pkRSet.getObject(4)).trim().toUpperCase());
			}
			MetaTable mt = new MetaTable("0",schema,"",pname,0,dbLink,false,DBMSType);
			int cols = md.getColumnCount() +1;
			MetaColumn[] cs  = new MetaColumn[cols-1];
			int type = 0;
			int len = 0;
			int dec = 0;
			for (int i = 1; i < cols; i++) {
   				len = md.getPrecision(i);
				dec = md.getScale(i);
				type = md.getColumnType(i);
				//处理类型不正确的问题
				if(type==Types.CHAR){
					// CHAR is turned into VARCHAR and STRUCT into OTHER so the types map back to
					// something the dialect can render.
					type = Types.VARCHAR;
				}
				else if(type==Types.STRUCT){
					type = Types.OTHER;
				}
				else if(type==Types.NUMERIC){
					if(len==0){
						// A NUMERIC with precision 0 becomes 38 digits, and a negative scale
						// becomes 0.
						len = 38;
					}
					if(dec<0){
						dec = 0;
					}
				}
				// Types OTHER and BLOB with no reported length get a length of 16.
				if(len<1 && (type == Types.OTHER || type == Types.BLOB)){
					len = 16;
					dec = 0;
				}
				// Any state other than columnNullable, including columnNullableUnknown, counts as
				// NOT NULL.
				boolean notNull = md.isNullable(i)==ResultSetMetaData.columnNullable?false:true;
				cs[i-1] = new MetaColumn(mt,"0",0,"",md.getColumnName(i),DataType.parseDataType(type),len,notNull,"",SpecialSet.NoSpecialSet,"", dec, i);
			}
			TableColumnInfo colInfo = null;
			String dialectName = getDBMSTypeName(DBMSType);
			StringBuilder result = new StringBuilder("CREATE TABLE ");
			result.append(pname);
			result.append(" ( ");
			result.append("\n");
			try {
				int len1 = cs.length;
				String columnName;
				for (int i = 0; i < len1; i++) {
					colInfo = getTableColumnInfo(mt.getCatalog(), mt.getDblink(),pname, cs[i]);
					result.append("\t");
					columnName = colInfo.getColumnName();
					if (DefaultKeywords.isKeyWord(dbMeta,dialectName,columnName)) {
						throw new UserCancelledOperationException();
					}
					StringBuilder sb = new StringBuilder(columnName);
					boolean notNullable = colInfo.isNullable().equalsIgnoreCase("NO");
					String typeName = ColTypeMapper.mapColType(dialectName,colInfo);
					sb.append(" ");

					sb.append(typeName);

					if (pmk.contains(columnName.toUpperCase())) { //如果是主键
						sb.append(" PRIMARY KEY");
					}
					else { //如果不是主键
						if (notNullable) { //如果是NOT null
							sb.append(" NOT NULL");
						}
						else {
							HibernateDialect d = DialectFactory.getDialect(dialectName);
							String nullString = d.getNullColumnString().
							toUpperCase();
							sb.append(nullString);
						}
					}
					result.append(sb.toString());
					if (i < len1 - 1) {
						result.append(",\n");
					}
				}
				result.append(")");
			}
			catch (MappingException e) {
				throw e;
			}
			sql = result.toString();
		}
		catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		}finally{
			rs.close();
			// If getPrimaryKeys threw, pkRSet is still null here and this close throws
			// NullPointerException.
			pkRSet.close();
		}
		return sql;
	}




}
