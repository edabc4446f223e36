/*
 * Wraps a JDBC connection as the invocation handler of a dynamic proxy. It answers QueryTool calls
 * itself and passes other calls to the data source, the pooled connection or the driver's native
 * connection. Queries and updates look up the data source's cache for translated SQL and fall back
 * to parseSQL, and all but getTypes(String) store a new translation with newCache, so later calls
 * skip parsing and, for queries, column type mapping. Query methods bind string parameters by the
 * parameter types the driver reports and return strings, or EFile objects for binary columns.
 * Closing the proxy closes the pooled connection and hands this handler to the ConnectionManager's
 * releaseConnection.
 */
package com.evdedex.sql;

import com.evdedex.EFile;
import com.evdedex.EasyConnection;
import com.evdedex.util.ArrayUtil;
import com.drariria.util.Files;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

class GenericConnection implements InvocationHandler,QueryTool,Serializable {
	private static final long serialVersionUID = 1L;

	protected static final Logger log = Logger.getLogger("com.evdedex.connection");
	
	/**
	 * Maps each column's JDBC type to a small code: binary and BLOB give 3, long text and CLOB 2,
	 * DATE and TIMESTAMP 1, STRUCT 4, and all other types 0. The binary readers below test for 3
	 * to read a column as a stream. Index i is zero-based while JDBC columns start at 1.
	 */
	protected static final int[] getTypes(ResultSetMetaData rsmd) throws SQLException {
		int colCount = rsmd.getColumnCount();
		int[] types = new int[colCount];
		for (int i = 0; i < types.length; i++) {
			switch (rsmd.getColumnType(i + 1)) {
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.BLOB:
					types[i] = 3;//二进制
					
					break;
				case Types.LONGVARCHAR :
				case Types.CLOB:
					types[i] = 2; // 文本
					
					break;
				case Types.DATE:
				case Types.TIMESTAMP:
					types[i] = 1;
					break;
				case Types.STRUCT:
					types[i] = 4;
					break;
				default:
					types[i] = 0;
				
					break;
			}
		}
		return types;
	}
	
	/**
	 * Returns raw java.sql.Types codes rather than the codes of the static getTypes. It runs the
	 * statement for at most one row and reads the result metadata, and it does not store the
	 * translation in the cache.
	 */
	@Override
	public int[] getTypes(String ksql) throws SQLException {
		ResultSet rs = null;
		String sql = ksql;
		try {
			
			final QueryCache cache = gdc.getCache(ksql);
			if (cache != null) {
				sql = cache.code;
			} else {
				sql = gdc.parseSQL(ksql);
				
			}
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setMaxRows(1);
			rs = pstmt.executeQuery();

			int colCount = rs.getMetaData().getColumnCount();
			int[] types = new int[colCount];
			for (int i = 0; i < types.length; i++) {
				types[i] = rs.getMetaData().getColumnType(i + 1);
			}
			if (pstmt != null) {
				pstmt.close();
			}
			return types;
		} catch (SQLException e) {

			e.printStackTrace();
			throw e;
		} finally {

			try {

				if (rs != null) {
					rs.close();
				}

			} catch (SQLException ex) {
			}
		}
	}
	
	/**
	 * Pooled connection that receives calls declared by java.* interfaces and the close call.
	 * nativeConnection receives calls from any other interface, and gdc supplies SQL translation,
	 * the query cache and the data source type.
	 */
	protected final Connection con;
	protected final Connection nativeConnection;
	protected final GenericDataSource gdc;
	protected GenericConnection(Connection con,Connection nativeConnection, GenericDataSource gdc) {
		this.con = con;
		this.nativeConnection=nativeConnection;
		this.gdc = gdc;
		
	}
	
	
	
	// Connection 的动态代理，代理其上的所有方法
	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// A no-argument close is handled here so the connection is released to the manager, and
		// isClosed goes straight to the pooled connection. Both are checked before any reflection.
		final String name = method.getName();
		if (args == null || args.length == 0) {
			if ("close".equals(name)) {
				close();
				return null;
			} else if ("isClosed".equals(name)) {
				return con.isClosed();
			}
		}
		// Other calls are routed by the method's declaring interface: QueryTool to this handler,
		// ConnectionTool to the data source, java.* interfaces such as Connection to the pooled
		// connection, and anything else to the native connection. Unwrapping
		// InvocationTargetException lets callers see the exception the target itself threw.
		final String model = method.getDeclaringClass().getName();
		try {
			if ("com.evdedex.sql.QueryTool".equals(model))
				return method.invoke(this, args);
			else if ("com.evdedex.sql.ConnectionTool".equals(model)) {
				
				return method.invoke(this.gdc, args);
			} else if (model.startsWith("java")) {

				return method.invoke(con, args);
			} else {

				return method.invoke(nativeConnection, args);
			}
		} catch (InvocationTargetException e) { throw e.getTargetException(); }
	}
	
	/**
	 * Must be set through setManager before close, which dereferences it.
	 */
	ConnectionManager cm=null;
	void setManager(ConnectionManager cm){
		this.cm=cm;
	};
	
	/**
	 * The finally block calls releaseConnection even when closing the pooled connection throws.
	 */
	protected void close() throws SQLException {
		try {
			con.close();
		} finally {
			cm.releaseConnection(this);
		}
	}
	// 返回一条记录
	@Override public final String[] queryRow(String sql) throws SQLException { final String[][] re = getResult(sql, null, 0, 1); return re == null || re.length == 0 ? null : re[0]; }
	/**
	 * Both queryRow forms ask getResult for at most one row and give null, not an empty array,
	 * when nothing matches.
	 */
	@Override public final String[] queryRow(String sql, String[] param) throws SQLException { final String[][] re = getResult(sql, param, 0, 1); return re == null || re.length == 0 ? null : re[0]; }
	// 返回一个二维数组

	@Override public final String[][] query(String sql) throws SQLException { return getResult(sql, null, 0, 0); }
	@Override public final String[][] query(String sql, String[] param) throws SQLException { return getResult(sql, param, 0, 0); }
	/**
	 * A count of 0 is passed through to getResult, where it sets no row limit.
	 */
	@Override public final String[][] query(String sql, String[] param, int count) throws SQLException { return getResult(sql, param, 0, count); }
	@Override public final String[][] query(String sql, String[] param, int offset, int count) throws SQLException { return getResult(sql, param, offset, count); }
	@Override public final Object[] queryBinaryRow(String sql, String[] param) throws SQLException, IOException { return getResultBinaryRow(sql, param); }
	@Override public final Object[][] queryBinary(String sql, String[] param) throws SQLException, IOException { return getResultBinary(sql, param, 0, 0); }
	@Override public final Object[][] queryBinary(String sql, String[] param, int count) throws SQLException, IOException { return getResultBinary(sql, param, 0, count); }
	@Override public final Object[][] queryBinary(String sql, String[] param, int offset, int count) throws SQLException, IOException { return getResultBinary(sql, param, offset, count); }

	// 执行一个sql语句
	@Override public final int exec(String sql) throws SQLException { return executeUpdate(sql, null)[0]; }
	/**
	 * The one-row form wraps values as a single-row batch and returns that row's count. exec(sql)
	 * passes null values and so takes the plain Statement path.
	 */
	@Override public final int exec(String sql, String[] values) throws SQLException { return executeUpdate(sql, new String[][] { values })[0]; }
	@Override public final int[] exec(String sql, String[][] values) throws SQLException { return executeUpdate(sql, values); }
	@Override public final int execLarge(String sql, Object[] values) throws SQLException, IOException { return executeUpdateLarge(sql, values); }
	// 获得sql的数据，返回字符串的二维数组
	protected String[][] getResult(String ksql, String[] param, int offset, int count) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		String[][] data = null; 
		String sql=ksql;
		try {
			
			// A cache hit supplies both the translated SQL and the column type codes. On a miss
			// the SQL is parsed now and the types are stored only after execution.
			final QueryCache cache = gdc.getCache(ksql);
			if (cache != null) {
				sql = cache.code;
			} else {
				sql = gdc.parseSQL(ksql);
				
			}
			
			PreparedStatement pstmt=null;
			// Offset paging needs a scroll-sensitive cursor so that absolute can jump past the
			// skipped rows.
			if (!ArrayUtil.isEmpty(param)) {
				
				if (offset > 0) {
					stmt = pstmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else {
					stmt = pstmt = con.prepareStatement(sql);
				}
				// Each string parameter is converted by the type the driver reports for its
				// position. Integer kinds go through parseInt, character and date-time kinds are
				// set as strings, and decimal and floating kinds go through parseDouble. A type
				// not listed leaves that parameter unbound, and a value that does not parse throws
				// NumberFormatException.
				ParameterMetaData pmd = pstmt.getParameterMetaData();
				for (int i = 0; i < param.length; i++) {
					switch (pmd.getParameterType(i + 1)) {
						case Types.TINYINT:
						case Types.SMALLINT:
						case Types.INTEGER:
						case Types.BIGINT:
							pstmt.setInt(i + 1, Integer.parseInt(param[i]));
							break;
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
						case Types.DATE:
						case Types.TIME:
						case Types.TIMESTAMP:
							pstmt.setString(i + 1, param[i]);
							break;
						case Types.NUMERIC:
						case Types.DECIMAL:
						case Types.FLOAT:
						case Types.REAL:
						case Types.DOUBLE:
							pstmt.setDouble(i + 1, Double.parseDouble(param[i]));
							break;
						default:
							break;
					}
				}
			} else {
				if (offset > 0) {
					stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

				} else {
					stmt = con.createStatement();
				}
			}
			// The fetch size follows count but stays within 1 to 100: count 30 fetches 30 rows per
			// round trip and count 500 fetches 100. With count 0, neither maxRows nor the fetch
			// size is set, and count becomes 10 before SQLUtils.getStringData receives it.
			int fetchSize=count;
			if(fetchSize>100||fetchSize<1) fetchSize=100;
			if (count > 0) {
				// The row limit includes the skipped rows. For example, offset 20 and count 10
				// allow 30 rows, and absolute(20) then leaves the cursor on row 20.
				stmt.setMaxRows(offset + count);
				// Phoenix data sources skip setFetchSize.
				if(gdc.getType()!=EasyConnection.PHOENIX)
					stmt.setFetchSize(fetchSize);
			} else {
				count = 10;		
			}
			
			// A prepared statement runs the SQL it was built with, while a plain Statement needs
			// the SQL passed in here.
			if(pstmt!=null){
				rs = pstmt.executeQuery();
			}else{
				rs = stmt.executeQuery(sql);
			}
			

			int[] types;
			if (cache != null) {
				types = cache.type;
			} else {	    		
	    		// Type codes come from this first execution and are cached with the translated SQL
	    		// under the original text, so later calls skip both parsing and metadata mapping.
	    		types = getTypes(rs.getMetaData());
	    		gdc.newCache(ksql, sql, types);
			}
			if (offset > 0) {
				rs.absolute(offset);
			}
			data = SQLUtils.getStringData(rs, count, types.length);
		} catch (SQLException e) {
			
			if (log.isLoggable(Level.WARNING))
				log.log(Level.WARNING, e.toString() + "\n" + sql, param);
			throw e;
		} finally {

			// Closing errors are swallowed so they cannot replace the returned data or the
			// exception already being thrown.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
			}
		}
		return data;
	}
	// 获得sql的数据，二进制列以 EFile 返回
	protected Object[][] getResultBinary(String ksql, String[] param, int offset, int count) throws SQLException, IOException {
		Statement stmt = null;
		ResultSet rs = null;
		// Rows are collected in a list because their number is known only once the result set is
		// exhausted.
		final ArrayList data = new ArrayList();
		
		String sql=ksql;
		int[] types;	    		
		int colSize=0;
		try {
			
			final QueryCache cache = gdc.getCache(ksql);
			if (cache != null) {
				sql = cache.code;
			} else {
				sql = gdc.parseSQL(ksql);
				
			}
			
			PreparedStatement pstmt=null;
			// Statement choice and parameter binding work as in getResult.
			if (!ArrayUtil.isEmpty(param)) {
				if (offset > 0) {
					stmt = pstmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else {
					stmt = pstmt = con.prepareStatement(sql);
				}
				ParameterMetaData pmd = pstmt.getParameterMetaData();
				for (int i = 0; i < param.length; i++) {
					switch (pmd.getParameterType(i + 1)) {
						case Types.TINYINT:
						case Types.SMALLINT:
						case Types.INTEGER:
						case Types.BIGINT:
							pstmt.setInt(i + 1, Integer.parseInt(param[i]));
							break;
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
						case Types.DATE:
						case Types.TIME:
						case Types.TIMESTAMP:
							pstmt.setString(i + 1, param[i]);
							break;
						case Types.NUMERIC:
						case Types.DECIMAL:
						case Types.FLOAT:
						case Types.REAL:
						case Types.DOUBLE:
							pstmt.setDouble(i + 1, Double.parseDouble(param[i]));
							break;
						default:
							break;
					}
				}
			} else {
				if (offset > 0) {
					stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

				} else {
					stmt = con.createStatement();
				}
			}
			int fetchSize=count;
			if(fetchSize>100||fetchSize<1) fetchSize=100;
			if (count > 0) {
				stmt.setMaxRows(offset + count);
				stmt.setFetchSize(fetchSize);
			} else {
				count = 10;		
			}
			
			if(pstmt!=null){
				rs = pstmt.executeQuery();
			}else{
				rs = stmt.executeQuery(sql);
			}
			if (offset > 0) {
				rs.absolute(offset);
			}
			
			if (cache != null) {
				types = cache.type;
			} else {	    		
	    		types = getTypes(rs.getMetaData());
	    		gdc.newCache(ksql, sql, types);
			}
			colSize=types.length;
			
			
			
			// Rows are read until the result set ends; when count is positive, that end is the
			// maxRows limit of offset plus count.
			while(rs.next()) {
	    		final Object[] row=new Object[colSize];
	    		for(int j=0;j<colSize;j++) {
	    			// Columns with code 3 are copied into a new EFile with Files.copyRange. The
	    			// cell stays null when the stream is null or copyRange returns 0 or less, and
	    			// every other column is read as a string.
	    			if (types[j] == 3) {
	    				final EFile file=new EFile();
	    				try {
	    					final InputStream in=rs.getBinaryStream(j + 1);
							if(in!=null && Files.copyRange(in, file.getOutputStream(), 4096)>0)
		    					row[j]=file;
						} catch (IOException e) {
							// An IO failure is logged with the file and rethrown, and the finally
							// block still closes the result set and statement.
							if (log.isLoggable(Level.WARNING))
								log.log(Level.WARNING, "提取数据时出现IO错误 : " + file, e);
							throw e;
						}	    				
	    			} else {
	    				row[j]=rs.getString(j + 1);
	    			}
	    		}
	    		
	    		data.add(row);
	    	}
		} catch (SQLException e) {
			if (log.isLoggable(Level.WARNING)) {}
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
			}
		}
		// With no rows the result is an empty array. toArray fills re in place because its length
		// equals the list size.
		Object[][] re=new Object[data.size()][colSize];
		data.toArray(re);
		return re;
	}
	// 获得sql的第一条记录，二进制列以 EFile 返回
	protected Object[] getResultBinaryRow(String ksql, String[] param) throws SQLException, IOException {
		Statement stmt = null;
		ResultSet rs = null;
		final ArrayList<Object> data = new ArrayList<Object>();
		String sql=ksql;
		try {			
			final QueryCache cache = gdc.getCache(ksql);
			if (cache != null) {
				sql = cache.code;
			} else {
				sql = gdc.parseSQL(ksql);
				
			}
			
			PreparedStatement pstmt=null;
			// Parameters are bound as in getResult. Without paging, a default forward-only
			// statement is enough.
			if (!ArrayUtil.isEmpty(param)) {				
					stmt = pstmt = con.prepareStatement(sql);				
				ParameterMetaData pmd = pstmt.getParameterMetaData();
				for (int i = 0; i < param.length; i++) {
					switch (pmd.getParameterType(i + 1)) {
						case Types.TINYINT:
						case Types.SMALLINT:
						case Types.INTEGER:
						case Types.BIGINT:
							pstmt.setInt(i + 1, Integer.parseInt(param[i]));
							break;
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
						case Types.DATE:
						case Types.TIME:
						case Types.TIMESTAMP:
							pstmt.setString(i + 1, param[i]);
							break;
						case Types.NUMERIC:
						case Types.DECIMAL:
						case Types.FLOAT:
						case Types.REAL:
						case Types.DOUBLE:
							pstmt.setDouble(i + 1, Double.parseDouble(param[i]));
							break;
						default:
							break;
					}
				}
			}else {
				stmt = con.createStatement();
			}
			
			// Limiting both the row count and the fetch size to 1 keeps the driver from sending
			// more than the first row.
			stmt.setMaxRows(1);
			stmt.setFetchSize(1);
			
			if(pstmt!=null){
				rs = pstmt.executeQuery();
			}else{
				rs = stmt.executeQuery(sql);
			}
			
			int[] types;
			if (cache != null) {
				types = cache.type;
			} else {
	    		types = getTypes(rs.getMetaData());
	    		gdc.newCache(ksql, sql, types);
			}
			
			// With no matching row the result is an empty array. Otherwise it holds one element
			// per column, and a binary column gives an EFile, or null when no bytes were copied,
			// so positions line up with columns.
			if(rs.next()) {
	    		for (int i=0;i<types.length;i++) {
	    			if (types[i] == 3) {
	    				final EFile file=new EFile();
						try {
							final InputStream in=rs.getBinaryStream(i + 1);
							if(in!=null && Files.copyRange(in, file.getOutputStream(), 4096)>0)
								data.add(file);
							else
								data.add(null);
						} catch (IOException e) {
							if (log.isLoggable(Level.WARNING))
								log.log(Level.WARNING, "提取数据时出现IO错误 : " + file, e);
							throw e;
						}	    				
	    			} else {
	    				data.add(rs.getString(i + 1));
	    			}
	    		}
	    	}
		} catch (SQLException e) {
			
			if (log.isLoggable(Level.WARNING))
				log.log(Level.WARNING, "SQL执行错误"+sql+"("+SQLUtils.getParamString(param)+")", e);
			throw e;
		} finally {
			
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
			}
		}
		return data.toArray();
	}
	// 执行一个sql语句
	protected int[] executeUpdate(String ksql, String[][] values) throws SQLException {
		Statement stmt=null;
		PreparedStatement pstmt=null;
		// When auto-commit is on, it is switched off for this call so a batch commits or rolls
		// back as one unit, and the finally block switches it back. When it is already off, the
		// caller owns the transaction and nothing is committed or rolled back here.
		final boolean autoCommit=con.getAutoCommit();
		if(autoCommit)
			con.setAutoCommit(false);
		int re[];
		String sql=ksql;
		try {
			final QueryCache cache = gdc.getCache(ksql);
			if (cache != null) {
				sql = cache.code;
			} else {
				sql = gdc.parseSQL(ksql);
				// Updates are cached with null types because no result set is read.
				gdc.newCache(ksql, sql, null);
			}
			// Each inner array is one row, bound by position as strings. For example, two rows of
			// three values bind parameters 1 to 3 twice and yield two counts.
			if(!ArrayUtil.isEmpty(values)){
				pstmt=con.prepareStatement(sql);
				re=new int[values.length];
				for (int i = 0; i < values.length; i++) {
					for (int j = 0; j < values[i].length; j++) {
						pstmt.setString(j + 1, values[i][j]);
					}
					// Phoenix data sources execute each row on its own instead of batching. The
					// per-row counts fill re in that case.
					if(gdc.getType()!=EasyConnection.PHOENIX){
						pstmt.addBatch();
					}else{
						re[i]=pstmt.executeUpdate();
					}				
				}
				// The per-row array is replaced by the batch counts, except on Phoenix, where the
				// loop has already filled it.
				if(gdc.getType()!=EasyConnection.PHOENIX)
					re=pstmt.executeBatch();
			}else {
				// Without values the SQL runs once on a plain Statement, and the single count is
				// wrapped in an array.
				stmt=con.createStatement();
				re=new int[] { stmt.executeUpdate(sql) };
			}
			if(autoCommit)
				con.commit();
		} catch (SQLException e) {
			// Rollback happens only for a transaction this call opened, so a caller's own
			// transaction is left for the caller to finish.
			if(autoCommit)
				con.rollback();
			
			if (log.isLoggable(Level.WARNING))
				log.log(Level.WARNING, "SQL执行错误"+sql+"   参数:["+SQLUtils.getParamString(values)+"]",e);
			throw e;
		} finally {
			// Each close has its own try, so a failure closing one statement does not skip the
			// other close or the auto-commit restore.
			if(stmt!=null)
			try {				
					stmt.close();				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			if(pstmt!=null){
				try {
					pstmt.close();
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			if(autoCommit)
				con.setAutoCommit(true);
		}
		return re;
	}
	// 执行一个sql语句，参数可包含 EFile 二进制数据
	protected int executeUpdateLarge(String ksql, Object[] values) throws SQLException, IOException {
		PreparedStatement pstmt=null;
		final boolean autoCommit=con.getAutoCommit();
		if(autoCommit)
			con.setAutoCommit(false);
		int re=0;
		String sql=ksql;
		// Streams opened for EFile values are kept so they can be closed after executeUpdate,
		// during which the driver reads them.
		ArrayList<InputStream> streams=new ArrayList<InputStream>();
		try {
			final QueryCache cache = gdc.getCache(ksql);
			if (cache != null) {
				sql = cache.code;
			} else {
				sql = gdc.parseSQL(ksql);
				gdc.newCache(ksql, sql, null);
			}
			pstmt=con.prepareStatement(sql);
			// values must not be null. Parameters are bound by the kind of value: null and text as
			// strings, an EFile as a binary stream whose length is the file length cast to int,
			// and anything else through setObject.
			if(values.length!=0) 
				for (int i = 0; i < values.length; i++) {
					if(values[i]==null)
						pstmt.setString(i + 1, null);
					else if (values[i] instanceof String || values[i] instanceof StringBuffer) {
						
						pstmt.setString(i + 1, values[i].toString());
					} else if (values[i] instanceof EFile) {
						final EFile file=(EFile)values[i];
						final InputStream in=file.getInputStream();
						streams.add(in);
						pstmt.setBinaryStream(i+1, in, (int)file.length());
					}
					else
						pstmt.setObject(i + 1, values[i]);
				}
			re=pstmt.executeUpdate();
			
			// Commit and rollback follow the same auto-commit rule as executeUpdate.
			if(autoCommit)
				con.commit();
		} catch (SQLException e) {
			if(autoCommit)
				con.rollback();
			
			if (log.isLoggable(Level.WARNING))
				log.log(Level.WARNING, "SQL执行错误"+sql+"("+SQLUtils.getParamString(values)+")",e);
			throw e;
		} finally {

			// Streams and the statement are closed quietly, and auto-commit is restored afterwards
			// if this call changed it.
			int n=streams.size();
			for(int i=0;i<n;i++) {
				try {
					streams.get(i).close();
				} catch (Exception e) {
					
				}
			}
			
			if(pstmt!=null){
				try {
					pstmt.close();
					
				} catch (Exception e) {
					
				}
			}
			if(autoCommit)
				con.setAutoCommit(true);
		}
		return re;
	}
	@Override
	public String parseSql(String sql) {
		// Translates the SQL without reading or filling the query cache.
		return this.gdc.parseSQL(sql);
	}
	

}
