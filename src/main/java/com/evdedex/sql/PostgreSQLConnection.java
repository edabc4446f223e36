/*
 * Runs updates against PostgreSQL through standard JDBC. On a statement's first use, each
 * parameter's SQL type comes from the prepared statement's parameter metadata; on later uses it
 * comes from gdc's query cache. Both methods switch auto-commit off for the call when it was on,
 * commit or roll back themselves, and restore it in finally. If the caller already had auto-commit
 * off, committing is left to the caller.
 */
package com.evdedex.sql;

import com.evdedex.EFile;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

public class PostgreSQLConnection extends GenericConnection {
	
	PostgreSQLConnection(Connection con,  Connection nativeConnection, GenericDataSource gdc) {
		super(con, nativeConnection, gdc);
	}

    /**
     * Binds each value against its parameter type. A Java null or the string "null" becomes
     * setNull with that type, an EFile a binary stream of the file's length, a StringBuffer a
     * string, and anything else its toString() converted by setObject to the target type. values
     * may not be longer than the parameter count, since index i reads types[i]. Returns the update
     * count.
     */
    protected int executeUpdateLarge(String ksql, Object[] values) throws SQLException,IOException {
    	PreparedStatement pstmt = null;
    	
    	boolean autoCommit = con.getAutoCommit();
    	if (autoCommit) con.setAutoCommit(false);

        String sql = ksql;
    	int re = 0;
    	ArrayList<InputStream> streams = new ArrayList<InputStream>();
    	try {
    		int[] types;
            QueryCache cache = gdc.getCache(ksql);
            // On a cache miss the statement is prepared first so its parameter metadata can supply
            // the JDBC type of each placeholder; these types are cached with the parsed SQL for
            // later calls.
            if (cache == null) {
        		sql = gdc.parseSQL(ksql);
        		pstmt = con.prepareStatement(sql);
        		ParameterMetaData pmd = pstmt.getParameterMetaData();
        		types = new int[pmd.getParameterCount()];
        		for (int i = 0; i < types.length; i++) {
        			types[i] = pmd.getParameterType(i + 1);
        		}
    		    gdc.newCache(ksql, sql, types);
            } else {
    			sql = cache.code;
    			pstmt =  con.prepareStatement(sql);
	        	types = cache.type;
            }
    		 
        	if (values.length != 0) {
        		for (int i = 0; i < values.length; i++) {
        			if (values[i] == null || values[i].equals("null")) {
        				pstmt.setNull(i + 1, types[i]);
	        		} else {
	        			if (values[i] instanceof EFile) {
	        				EFile file = (EFile)values[i];
	        				InputStream in = file.getInputStream();
		        			// The file length is cast to int. The stream is kept so it stays open
		        			// until the update has run and is closed afterwards.
		        			pstmt.setBinaryStream(i + 1, in, (int)(file.length()));
		       				streams.add(in);
		        		} else if (values[i] instanceof StringBuffer) {
		        			pstmt.setString(i + 1, values[i].toString());
	        			} else {
		        			pstmt.setObject(i + 1, values[i].toString(), types[i]);
		        		}
	        		}
		        }
        	}
        	
        	re = pstmt.executeUpdate();
        	if (autoCommit) con.commit();
        } catch (SQLException e) {
        	if (autoCommit) con.rollback();
        	log.log(Level.WARNING, new StringBuilder("插入数据错误 ").append(sql).
        			append(SQLUtils.getParamString(values)).toString(), e);
        	throw e;
        } finally {
        	// Streams are closed before the statement, each in its own try, and auto-commit is
        	// restored last.
        	int n = streams.size();
        	for (int i = 0; i < n; i++) {
        		try {
        			streams.get(i).close();
        		} catch (Exception e) {
        		}
        	}
        	if (pstmt != null) {
        		try {
        			pstmt.close();
        		} catch (Exception e) {
        		}
        	}
        	if (autoCommit) con.setAutoCommit(true);
        }
    	
        return re;
    }
    
    /**
     * Runs each row of values as one batch entry in a single transaction; no values (null), an empty values array,
     * or an empty first row, runs the statement once with no parameters.
     */
    protected int[] executeUpdate(String ksql, String[][] values) throws SQLException {
    	PreparedStatement pstmt =  null;
    	
    	boolean autoCommit = con.getAutoCommit();
    	if (autoCommit) con.setAutoCommit(false);
    	
        String sql = ksql;
    	int[] re;
    	try {
    		int[] types;
            QueryCache cache = gdc.getCache(ksql);
            if (cache == null) {
        		sql = gdc.parseSQL(ksql);
        		pstmt = con.prepareStatement(sql);
        		ParameterMetaData pmd = pstmt.getParameterMetaData();
        		types = new int[pmd.getParameterCount()];
        		for (int i = 0; i < types.length; i++) {
        			types[i] = pmd.getParameterType(i + 1);
        		}
    		    gdc.newCache(ksql, sql, types);
            } else {
    			sql = cache.code;
    			pstmt =  con.prepareStatement(sql);
	        	types = cache.type;
            }
    		 
        	// Every row binds by position, so value j uses types[j] and no row may hold more
        	// values than the statement has parameters. Example: rows {"1","a"} and {"2",null}
        	// give two batch entries, and the second binds setNull for parameter 2.
        	if (values != null && values.length != 0 && values[0] != null && values[0].length != 0) {
        		for (int i = 0; i < values.length; i++) {
        			for (int j = 0; j < values[i].length; j++) {
        				String v = values[i][j];
		        		if (v == null || v.equals("null")) {
	        				pstmt.setNull(j + 1, types[j]);
		        		} else {
		        			pstmt.setObject(j + 1, v, types[j]);
		        		}
        			}
	        		pstmt.addBatch();
		        }
	        	// executeBatch returns one update count per row. The single-execution path wraps
	        	// its count in a one-element array so callers get the same shape.
	        	re = pstmt.executeBatch();
        	} else {
        		re = new int[] {pstmt.executeUpdate()};
        	}
        	if (autoCommit) con.commit();
        } catch (SQLException e) {
        	// When this call switched auto-commit off, any failure rolls back the whole batch.
        	if (autoCommit) con.rollback();
        	log.log(Level.WARNING, new StringBuilder("插入数据错误 ").append(sql).
        			append(SQLUtils.getParamString(values)).toString(), e);
        	throw e;
        } finally {
        	if (pstmt != null) {
        		try {
        			pstmt.close();
        		} catch (Exception e) {
        		}
        	}
        	if (autoCommit) con.setAutoCommit(true);
        }
    	
        return re;
    }
}
