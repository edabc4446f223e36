/*
 * Runs queries and updates through the Oracle JDBC driver on the inherited connection. Each method
 * first resolves the caller's SQL through gdc's query cache; on a miss it parses the SQL and
 * caches it, together with column types from the result metadata for queries. It then binds string
 * parameters, executes, and closes the result set and statement in finally. Query results come
 * back either as text grids, where CLOB columns are read fully and nulls become empty strings, or
 * as object rows, where BLOBs are copied into EFile objects and STRUCT values pass through.
 * Updates with file or StringBuffer values stage them in temporary session LOBs that are freed
 * after the statement closes.
 */
package com.evdedex.sql;

import com.evdedex.EFile;
import com.evdedex.util.ArrayUtil;
import com.drariria.util.Files;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

public class OracleConnection extends GenericConnection {

	/**
	 * Hands both connections and the data source to the base class; the methods below use the
	 * inherited con, gdc, log and cm members.
	 */
	OracleConnection(Connection con, Connection nativeConnection, GenericDataSource gdc) {
		super(con, nativeConnection, gdc);
	}

	/**
	 * Reads the reader to its end in chunks of bufSize chars and returns all of it. length only
	 * presizes the buffer, so a wrong length costs growth but loses no data. The reader is closed
	 * even when a read fails.
	 */
	private final static String readData(Reader reader, int bufSize, int length)
			throws IOException {
		StringBuffer sb = new StringBuffer(length);
	    char[] charbuffer = new char[bufSize];
	    try {
	        for(int bytesread; (bytesread = reader.read(charbuffer)) != -1;) {
	            sb.append(charbuffer, 0, bytesread);
	        }
	    } finally {
	        reader.close();
	    }
	    return sb.toString();
	}
	
	/**
	 * Fills row with one string per entry of types, where index i reads 1-based column i + 1, so
	 * row must be at least types.length long. Every null becomes an empty string, so callers
	 * cannot tell SQL NULL from an empty value.
	 */
	private final static void getRows(OracleResultSet rs, int[] types, String[] row) throws SQLException {
		for (int i = 0; i < types.length; i++) {
			String value = null;
			// CLOB columns are read through their character stream; a null or zero-length CLOB
			// leaves value null, which becomes an empty string.
			if (types[i] == TEXT) {
    			CLOB clob = rs.getCLOB(i + 1);
    			if (clob != null) {
    				// The length is cast to int, and that int also sizes the buffer in readData.
    				int clen = (int)clob.length();
    				if (clen > 0) {
    					// Opened read-only for the read and closed in finally, so the LOB is
    					// closed even when reading fails; an IOException is rethrown as an
    					// SQLException carrying only its text.
    					clob.open(CLOB.MODE_READONLY);
    					try {
    						value = readData(clob.getCharacterStream(), clob.getBufferSize(), clen);
    					} catch (IOException e) {
    						throw new SQLException(e.toString());
    					} finally {
    						clob.close();
    					}
    				}
    			}
    		} else if (types[i] == IMAGE) {
    			// Binary columns have no text form here and always yield an empty string.
    			value = null;
    		} else {
    			value = rs.getString(i + 1);
    		}
			row[i] = value == null ? "" : value;
		}
	}
	
    /**
     * Returns up to count rows after skipping offset rows, converted to text by getRows. Example:
     * offset 40 and count 20 set max rows to 60, place the cursor on row 40, and return rows 41 to
     * 60. A count of zero or less sets no row limit. The result is trimmed to the rows actually
     * read, so it may be empty.
     */
    protected String[][] getResult(String ksql, String[] param, int offset, int count) throws SQLException {
    	OracleStatement statement = null;
    	OracleResultSet rs = null;
    	String[][] data = null;

    	String sql = ksql;
    	try {
        	// A cache hit supplies both the parsed SQL and the column types; on a miss the SQL is
        	// parsed here and is cached after execution, together with types read from the result
        	// metadata.
        	QueryCache cache = gdc.getCache(ksql);
            if (cache != null) {
            	sql = cache.code;
            } else {
            	sql = gdc.parseSQL(ksql);
            }
        	OraclePreparedStatement pstmt = null;
        	if (!ArrayUtil.isEmpty(param)) {
        		// A scroll-insensitive result set is requested only when offset is positive,
        		// because rs.absolute below cannot move a forward-only cursor.
        		if (offset > 0) {
        			statement = pstmt = (OraclePreparedStatement)(con.prepareStatement(sql,
    	        			ResultSet.TYPE_SCROLL_INSENSITIVE, 
    	        			ResultSet.CONCUR_READ_ONLY));
    	        } else {
    	        	statement = pstmt = (OraclePreparedStatement)(con.prepareStatement(sql));
    	        }
            	
    			for (int i = 0; i < param.length; i++) {
    				if (param[i] != null)
    					pstmt.defineParameterTypeChars(i + 1, Types.VARCHAR, param[i].length());
    				pstmt.setString(i + 1, param[i]);
    			}
        	} else {
				if (offset > 0) {
					statement = (OracleStatement)(con.createStatement(
							ResultSet.TYPE_SCROLL_INSENSITIVE, 
						    ResultSet.CONCUR_READ_ONLY));
				} else {
					statement = (OracleStatement)(con.createStatement());
				}
            }
            	
            int[] types = null;
            		
    		// With cached types, every column except CLOB columns is defined as VARCHAR before
    		// execution, so the driver returns text for those columns.
    		if (cache != null) {
    			types = cache.type;
    			for (int i = 0; i < types.length; i++) {
    				if (types[i] != TEXT)
    					statement.defineColumnType(i + 1, Types.VARCHAR);
    			}
            }
    		
            // Fetch size is count limited to 1..100: a count of 20 gives 20, while 500 or 0 gives
            // 100.
            int fetchSize = count;
            if (fetchSize > 100 || fetchSize < 1)
            	fetchSize = 100;
            
            // When count is not positive there is no max-rows limit, and count only becomes the
            // initial capacity of the result array, 10.
            if (count > 0) {
            	statement.setMaxRows(offset + count);
            	statement.setFetchSize(fetchSize);
            } else
            	count = 10;
            
            if (pstmt != null)
            	rs = (OracleResultSet)(pstmt.executeQuery());
            else
            	rs = (OracleResultSet)(statement.executeQuery(sql));
            
            // absolute(offset) places the cursor on row offset, so the first next() reads row
            // offset + 1.
            if (offset > 0) {
            	rs.absolute(offset);
            }
            
            // Types are computed only when nothing was cached, and the new cache entry is keyed by
            // the caller's unparsed ksql.
            if (types == null) {
            	types = getTypes(rs.getMetaData());
    		    gdc.newCache(ksql, sql, types);
            }
            
            data = new String[count][types.length];
            
            int size = 0;
            while (rs.next()) {
            	// The array grows by about half each time: 10 becomes 16, then 25, then 38. Only
            	// the rows already filled are copied across.
            	if (size == count) {
                	count = count * 3 / 2 + 1;
                	String[][] oldData = data;
                	data = new String[count][types.length];
                	System.arraycopy(oldData, 0, data, 0, size);
                }
                getRows(rs, types, data[size++]);
            }
            
            // Trims unused trailing slots so the result length equals the number of rows read.
            if (size != data.length) {
            	String[][] re = new String[size][types.length];
            	System.arraycopy(data, 0, re, 0, size);
            	data = re;
            }
            
            return data;
    	} catch (SQLException e) {
    		// The failing SQL and its parameters are logged at WARNING, and then the original
    		// exception is rethrown.
    		if (log.isLoggable(Level.WARNING)) {
        		log.log(Level.WARNING, new StringBuilder("SQL执行错误").append(sql).append("(").
        				append(SQLUtils.getParamString(param)).append(")").toString(), e);
        	}
    		throw e;
    	} finally {
        	// Close errors are swallowed so they never replace a returned result or the exception
        	// being thrown.
        	try {
        		if (rs != null) rs.close();
    			if (statement != null) statement.close();
        	} catch (SQLException e2) {
        	}
    	}
    }
	
	/**
	 * Returns Object rows under the same offset, count and caching rules as getResult, but defines
	 * no column types before execution. Cells keep SQL NULL as null. BLOB columns become an EFile
	 * holding a copy of the bytes, CLOB columns a string, STRUCT columns the driver's STRUCT
	 * object, and all other columns the result of getString.
	 */
	protected Object[][] getResultBinary(String ksql, String[] param, int offset, int count) throws SQLException, IOException {
    	OracleStatement statement = null;
    	OracleResultSet rs = null;

    	String sql = ksql;
    	ArrayList data = new ArrayList(); 
    	int colSize = 0;
    	try {
        	QueryCache cache = gdc.getCache(ksql);
            if (cache != null) {
            	sql = cache.code;
            } else {
            	sql = gdc.parseSQL(ksql);
            }
        	
        	OraclePreparedStatement pstmt = null;
        	if (!ArrayUtil.isEmpty(param)) {
        		if (offset > 0) {
    				statement = pstmt = (OraclePreparedStatement)(con.prepareStatement(sql,
	  	        			ResultSet.TYPE_SCROLL_INSENSITIVE, 
	  	        			ResultSet.CONCUR_READ_ONLY));
  	        } else {
  	        	statement = pstmt = (OraclePreparedStatement)(con.prepareStatement(sql));
  	        }
            	
    			for (int i = 0; i < param.length; i++) {
    				if (param[i] != null)
    					pstmt.defineParameterTypeChars(i + 1, Types.VARCHAR, param[i].length());
    				pstmt.setString(i + 1, param[i]);
    			}
        	} else {
				if (offset > 0) {
					statement = (OracleStatement)(con.createStatement(
							ResultSet.TYPE_SCROLL_INSENSITIVE, 
						    ResultSet.CONCUR_READ_ONLY));
				} else {
					statement = (OracleStatement)(con.createStatement());
				}
            }
        	
            int fetchSize = count;
            if (fetchSize > 100 || fetchSize < 1)
            	fetchSize = 100;
            
            if (count > 0) {
            	statement.setMaxRows(offset + count);
            	statement.setFetchSize(fetchSize);
            } else
            	count = 10;
            
            if (pstmt != null)
            	rs = (OracleResultSet)(pstmt.executeQuery());
            else
            	rs = (OracleResultSet)(statement.executeQuery(sql));
            
            if (offset > 0) {
            	rs.absolute(offset);
            }
            
            int[] types;
            if (cache != null) {
            	types = cache.type;
            } else {
            	types = getTypes(rs.getMetaData());
    		    gdc.newCache(ksql, sql, types);
            }
            colSize = types.length;
            
            while (rs.next()) {
            	Object[] row = new Object[colSize];
            	for (int i = 0; i < types.length; i++) {
                	Object value = null;
                	if (types[i] == IMAGE) {
            			BLOB blob = rs.getBLOB(i + 1);
            			// Null and empty BLOBs both yield null rather than an empty EFile.
            			if (blob != null && blob.length() > 0) {
            				EFile file = new EFile();
            				blob.open(BLOB.MODE_READONLY);
            				try {
            					// The copy runs while the BLOB is open read-only. The BLOB is
            					// closed in finally whether or not the copy succeeds, and an
            					// IOException reaches the caller.
            					Files.copyRange(blob.getBinaryStream(), 
            							file.getOutputStream(), blob.getBufferSize());
            					value = file;
            				} catch (IOException e) {
            					throw e;
            				} finally {
            					blob.close();
            				}
            			}
            		} else if (types[i] == TEXT) {
                		CLOB clob = rs.getCLOB(i + 1);
                		if (clob != null) {
                			int clen = (int)clob.length();
                			if (clen > 0) {
                				clob.open(CLOB.MODE_READONLY);
                				try {
                					value = readData(clob.getCharacterStream(), clob.getBufferSize(), clen);
                				} finally {
                					clob.close();
                				}
                			}
                		}
                	} else if (types[i] == STRUCT) {
                		value = (STRUCT)rs.getObject(i + 1);
                	} else {
                		value = rs.getString(i + 1);
                	}
                	row[i] = value;
                }
                // Rows are collected in a list because the row count is not known in advance.
                data.add(row);
            }
    	} catch (SQLException e) {
    		if (log.isLoggable(Level.WARNING)) {
        	}
    		throw e;
    	} finally {
        	try {
        		if (rs != null) rs.close();
    			if (statement != null) statement.close();
        	} catch (SQLException e2) {
        	}
    	}
    	// Presizing the outer array to the list size makes toArray fill it with the collected row
    	// arrays; with no rows the result is an empty array.
    	Object[][] re = new Object[data.size()][colSize];
    	data.toArray(re);
    	return re;
    }
    
    /**
     * Returns the first row of the query as a flat Object array, using the same per-column
     * conversions as getResultBinary, or an empty array when the query yields no row. It takes no
     * offset, so a plain forward-only statement is enough.
     */
    protected Object[] getResultBinaryRow(String ksql, String[] param) throws SQLException, IOException {
    	OracleStatement statement = null;
    	OracleResultSet rs = null;

    	String sql = ksql;
    	ArrayList<Object> data = new ArrayList<Object>();
    	
    	try {
        	QueryCache cache = gdc.getCache(ksql);
            if (cache != null) {
            	sql = cache.code;
            } else {
            	sql = gdc.parseSQL(ksql);
            }
        	
        	OraclePreparedStatement pstmt = null;
        	if (!ArrayUtil.isEmpty(param)) {
        		statement = pstmt = (OraclePreparedStatement)(con.prepareStatement(sql));
            	
    			for (int i = 0; i < param.length; i++) {
    				if (param[i] != null)
    					pstmt.defineParameterTypeChars(i + 1, Types.VARCHAR, param[i].length());
    				pstmt.setString(i + 1, param[i]);
    			}
        	} else {
				statement = (OracleStatement)(con.createStatement());
            }
            
            // At most one row is requested and fetched, since only the first row is read.
            statement.setMaxRows(1);
            statement.setFetchSize(1);
            
            if (pstmt != null)
            	rs = (OracleResultSet)(pstmt.executeQuery());
            else
            	rs = (OracleResultSet)(statement.executeQuery(sql));
            
            int[] types;
            if (cache != null) {
            	types = cache.type;
            } else {
            	types = getTypes(rs.getMetaData());
    		    gdc.newCache(ksql, sql, types);
            }
            
            if (rs.next()) {
            	for (int i = 0; i < types.length; i++) {
                	Object value = null;
                	if (types[i] == IMAGE) {
            			BLOB blob = rs.getBLOB(i + 1);
            			if (blob != null && blob.length() > 0) {
            				EFile file = new EFile();
            				blob.open(BLOB.MODE_READONLY);
            				try {
            					Files.copyRange(blob.getBinaryStream(), 
            							file.getOutputStream(), blob.getBufferSize());
            					value = file;
        					} catch (IOException e) {
        						// Unlike getResultBinary, an IO failure here is logged with the
        						// target file before it is rethrown.
        						log.log(Level.WARNING, "提取数据时出现IO错误 : " + file, e);
            					throw e;
            				} finally {
            					blob.close();
            				}
            			}
            		} else if (types[i] == TEXT) {
                		CLOB clob = rs.getCLOB(i + 1);
                		if (clob != null) {
                			int clen = (int)clob.length();
                			if (clen > 0) {
                				clob.open(CLOB.MODE_READONLY);
                				try {
                					value = readData(clob.getCharacterStream(), clob.getBufferSize(), clen);
                				} finally {
                					clob.close();
                				}
                			}
                		}
                	} else if (types[i] == STRUCT) {
                		value = (STRUCT)rs.getObject(i + 1);
                	} else {
                		value = rs.getString(i + 1);
                	}
                	data.add(value);
                }
            }
    	} catch (SQLException e) {
    		if (log.isLoggable(Level.WARNING)) {
    			log.log(Level.WARNING, new StringBuilder("SQL执行错误").append(sql).append("(").
        				append(SQLUtils.getParamString(param)).append(")").toString(), e);
        	}
    		throw e;
    	} finally {
        	try {
        		if (rs != null) rs.close();
    			if (statement != null) statement.close();
        	} catch (SQLException e2) {
        	}
    	}
    	return data.toArray();
    }
    
    /**
     * Executes one update whose values may carry large data, mapping each value by its runtime
     * class. A String binds as a string, an EFile as a temporary BLOB, a StringBuffer as a
     * temporary CLOB, a NullObject as a null of its declared type, and anything else through
     * setObject. A Java null and the string "null" both bind as a null string. Returns the update
     * count.
     */
    protected int executeUpdateLarge(String ksql, Object[] values) throws SQLException, IOException {
    	OraclePreparedStatement pstmt =  null;
    	
    	// If auto-commit was on, it is switched off so the LOB writes and the update form one
    	// transaction that is committed or rolled back here; if it was already off, the caller
    	// owns the transaction.
    	boolean autoCommit = con.getAutoCommit();
    	if (autoCommit) con.setAutoCommit(false);
    	
    	int re = 0;
    	ArrayList<Object> lobs = new ArrayList<Object>();

    	String sql = ksql;
		try {
			QueryCache cache = gdc.getCache(ksql);
			if (cache != null) {
				sql = cache.code;
			} else {
				sql = gdc.parseSQL(ksql);
				// Updates cache only the parsed SQL, with the type slot stored as null.
				gdc.newCache(ksql, sql, null);
			}
			
			pstmt = (OraclePreparedStatement)(con.prepareStatement(sql));
			if (values.length != 0) {
				for (int i = 0; i < values.length; i++) {
			        if (values[i] != null && !values[i].equals("null")) {
		        		if (values[i] instanceof String) {
							pstmt.setString(i + 1, values[i].toString());
		        		} else if (values[i] instanceof EFile) {
	        				EFile file = (EFile)values[i];
	        				// Session-duration temporary BLOB, truncated to zero length and then
	        				// filled from the file's input stream through a stream starting at
	        				// position 0.
	        				BLOB blob = BLOB.createTemporary(con, true, BLOB.DURATION_SESSION);
	        				try {
	        					blob.open(BLOB.MODE_READWRITE);
	        					blob.truncate(0);
								Files.copyRange(file.getInputStream(), 
										blob.setBinaryStream(0), blob.getBufferSize());
								pstmt.setBlob(i + 1, blob);
	        				} catch (IOException ie) {
	        					log.log(Level.WARNING, "读取文件错误 : " + file, ie);
	        					throw ie;
	        				} finally {
	        					if (blob != null && blob.isOpen())
	        						blob.close();
	        					// Every created LOB is recorded in finally, even when filling it
	        					// failed, so the outer finally frees it.
	        					lobs.add(blob);
	        				}
		        		} else if (values[i] instanceof StringBuffer) {
		        			CLOB clob = CLOB.createTemporary(con, true, BLOB.DURATION_SESSION);
	        				try {
	        					clob.open(CLOB.MODE_READWRITE);
	        					clob.truncate(0);
	        					Writer writer = clob.setCharacterStream(0);
	        					writer.write(values[i].toString());
	        					writer.flush();
	        					writer.close();
	        					
	        					// The CLOB is closed once its writer has been flushed and closed,
	        					// before binding; the finally block closes it only if a failure
	        					// left it open.
	        					clob.close();
								pstmt.setClob(i + 1, clob);
	        				} finally {
	        					if (clob != null && clob.isOpen())
	        						clob.close();
	        					lobs.add(clob);
	        				}
			        	} else if (values[i] instanceof NullObject) {
		        			pstmt.setObject(i + 1, null, ((NullObject)values[i]).getType());
		        		} else {
							pstmt.setObject(i + 1, values[i]);
		        		}
		        	} else {
		        		pstmt.setString(i + 1, null);
			        }
				}
			}
			
			re = pstmt.executeUpdate();
			
			if (autoCommit) con.commit();
		} catch (SQLException e) {
			if (autoCommit) con.rollback();
			if (log.isLoggable(Level.WARNING)) {
	        	log.log(Level.WARNING, new StringBuilder("SQL执行错误").append(sql).append("(").
	        			append(SQLUtils.getParamString(values)).append(")").toString(), e);
	        }
			throw e;
		} finally {
		    try {
    		    if (pstmt != null) {
    		        try {
                        pstmt.close();
                    } catch (Exception e) {} // 忽略关闭错误
    	        }
		    } finally {
		        // 释放临时LOB
	    		int n = lobs.size();
				// Temporary LOBs are freed only after the statement is closed. Each free is tried
				// separately, so one failure does not skip the rest.
				for (int i = 0; i < n; i++) {
					Object lob = lobs.get(i);
					if (lob instanceof BLOB) {
						 try {
						    ((BLOB)lob).freeTemporary();
						 } catch (Exception e) {
						    e.printStackTrace();
						 }
					} else if (lob instanceof CLOB) {
						try {
			                ((CLOB)lob).freeTemporary();
			            } catch (Exception e) {
			                e.printStackTrace();
			            }
					}
				}
		    }
			// Auto-commit is restored last, after the LOBs are freed.
			if (autoCommit) con.setAutoCommit(true);
		}
	    return re;
    }
    
    /**
     * Closes the underlying Oracle connection with attributes from the data source, which requires
     * gdc to be a DataSourceOracle. The release to cm runs in finally, so it happens even if the
     * close throws.
     */
    protected void close() throws SQLException {
    	try {
    	    ((oracle.jdbc.OracleConnection)con).close(((DataSourceOracle)gdc).getConnAttr());
    	} finally {
    		cm.releaseConnection(this);
    	}
    }
}
