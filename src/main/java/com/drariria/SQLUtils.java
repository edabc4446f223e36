/*
 * Helpers for a counter table, a_app_globnum, keyed by id, plus a primary-key existence check and
 * a row delete by composite key. getNextVal adds step to the stored value with autocommit off and
 * reads the new value back. It then commits and restores autocommit. A failure with error code
 * 8177 repeats the update and the read. When no value comes back, the row is created with value
 * 100 and "100" is returned. Every table name is qualified with $[connection name].
 */
package com.drariria;

import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.evdedex.EasyConnection;

import java.sql.SQLException;

public final class SQLUtils {
    public static final String getCurrentVal(EasyConnection econ, String id) throws SQLException {
        // queryRow returns one row; its first column is the current value.
        String[] value = econ.queryRow(new StringBuilder("select value from $[").append(econ.getConnectionName()).append("].a_app_globnum where id = ?").toString(), new String[]{id});
        // A missing id is an error here, whereas getNextVal creates the row instead.
        if(value != null && value.length != 0) {
            return value[0];
        } else {
            throw new KingleException(new StringBuilder("尚未在 a_app_globnum 中找到 ID 为").append(id).append("的值").toString());
        }
    }

    public static final String getNextVal(EasyConnection econ, String id, int step, String systemId) {
        String[] value = null;
        String conName = econ.getConnectionName();

        try {
            // The old setting is kept so the finally block turns autocommit back on only if it was
            // on before.
            boolean oldCommit = econ.getAutoCommit();

            try {
                if(oldCommit) {
                    econ.setAutoCommit(false);
                }

                // An empty systemId updates through econ directly; any other value runs the update
                // through a Connection wrapper with systemId as an extra argument. A null systemId
                // throws NullPointerException here, and the outer catch wraps it.
                if(systemId.equals("")) {
                    econ.exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), id});
                } else {
                    Connection temp = new Connection(econ);
                    temp.exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), id}, temp, systemId, "");
                }

                // The read happens after the update in the same transaction, so it sees the
                // incremented value. For example, a stored 41 with step 1 returns "42".
                value = econ.queryRow(new StringBuilder("select value from $[").append(conName).append("].a_app_globnum where id = ?").toString(), new String[]{id});
            } catch (SQLException e) {
                e.printStackTrace();
                int errorCode = e.getErrorCode();
                // 8177: serialization failure, retry until it succeeds
                if(errorCode == 8177) {
                    // A successful pass sets errorCode to 1 to leave the loop. Only an
                    // SQLException is caught, so any other exception leaves the loop and reaches
                    // the outer catch.
                    while(errorCode == 8177) {
                        try {
                            if(systemId.equals("")) {
                                econ.exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), id});
                            } else {
                                new Connection(econ).exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), id}, new Connection(econ), systemId, "");
                            }

                            value = econ.queryRow(new StringBuilder("select value from $[").append(conName).append("].a_app_globnum where id = ?").toString(), new String[]{id});
                            errorCode = 1;
                        } catch (SQLException e1) {
                            errorCode = e1.getErrorCode();
                        }
                    }
                } else {
                    // Any other SQL error is rethrown, and the finally block still commits before
                    // the outer catch wraps it.
                    e.printStackTrace();
                    throw e;
                }
            } finally {
                // Commit runs on both success and failure paths.
                econ.commit();
                if(oldCommit) {
                    econ.setAutoCommit(true);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a rethrown SQLException, becomes a KingleException with the
            // cause attached.
            throw new KingleException(e.toString(), e);
        }

        // value is null when no row was read. The id is queried again, and if it is still missing
        // a row is inserted.
        if(value == null) {
            try {
                String[] res = econ.queryRow(new StringBuilder("select value from $[").append(conName).append("].a_app_globnum where id = ?").toString(), new String[]{id});
                if(res == null || res.length == 0) {
                    if(systemId.equals("")) {
                        econ.exec(new StringBuilder("insert into $[").append(conName).append("].a_app_globnum(value,id,note)values(100,?,?)").toString(), new String[]{id, "auto created"});
                    } else {
                        Connection conTemp = new Connection(econ);
                        conTemp.exec(new StringBuilder("insert into $[").append(conName).append("].a_app_globnum(value,id,note)values(100,?,?)").toString(), new String[]{id, "auto created"});
                    }

                    // A new id starts at 100 without step applied. With step 5, the first call
                    // returns "100" and the next returns "105".
                    value = new String[]{"100"};
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while creating the row becomes a KingleException naming the id.
                throw new KingleException(new StringBuilder("id为").append(id).append("的自增值获取错误").toString());
            }
        }

        return value[0];
    }

    public static final String getNextVal(Connection con, String id) {
        // Step 1 with no systemId, run on the EasyConnection held in con.con.
        return getNextVal(con.con, id, 1, "");
    }

    public static final int getNextVal(Connection con, int id) {
        return getNextVal(con, id, 1);
    }

    public static final int getNextVal(Connection con, int id, int step) {
        // The stored value must parse as an int, or parseInt throws NumberFormatException.
        return Integer.parseInt(getNextVal(con.con, String.valueOf(id), step, ""));
    }

    public static final String getNextVal(Connection con, String id, String systemId) {
        return getNextVal(con.con, id, 1, systemId);
    }

    public static final int getNextVal(Connection con, int id, String systemId) {
        return getNextVal(con, id, 1, systemId);
    }

    /**
     * Same steps as the EasyConnection version, but through Connection's own exec and getRow. A
     * non-empty systemId passes con and systemId as extra arguments to exec.
     */
    public static final int getNextVal(Connection con, int id, int step, String systemId) {
        String[] value = null;
        String conName = con.getName();

        try {
            boolean oldCommit = con.getAutoCommit();

            try {
                if(oldCommit) {
                    con.setAutoCommit(false);
                }

                if(systemId.equals("")) {
                    con.exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), new StringBuilder(String.valueOf(id)).toString()});
                } else {
                    con.exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), new StringBuilder(String.valueOf(id)).toString()}, con, systemId, "");
                }

                value = con.getRow(new StringBuilder("select value from $[").append(conName).append("].a_app_globnum where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(id)).toString()});
            } catch (SQLException e) {
                int errorCode = e.getErrorCode();
                // 8177: serialization failure, retry until it succeeds
                if(errorCode == 8177) {
                    // A failed retry updates errorCode, so the loop repeats only while retries
                    // fail with 8177.
                    while(errorCode == 8177) {
                        try {
                            if(systemId.equals("")) {
                                con.exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), new StringBuilder(String.valueOf(id)).toString()});
                            } else {
                                con.exec(new StringBuilder("update $[").append(conName).append("].a_app_globnum set value = value+? where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(step)).toString(), new StringBuilder(String.valueOf(id)).toString()}, con, systemId, "");
                            }

                            value = con.getRow(new StringBuilder("select value from $[").append(conName).append("].a_app_globnum where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(id)).toString()});
                            errorCode = 1;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // A non-SQL failure yields 0, which ends the loop with value still
                            // null, so the fallback below runs.
                            errorCode = e1 instanceof SQLException ? ((SQLException) e1).getErrorCode() : 0;
                        }
                    }
                } else {
                    e.printStackTrace();
                    throw e;
                }
            } finally {
                con.commit();
                if(oldCommit) {
                    con.setAutoCommit(true);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure becomes a KingleException with the cause attached.
            throw new KingleException(e.toString(), e);
        }

        if(value == null) {
            try {
                String[] res = con.getRow(new StringBuilder("select value from $[").append(conName).append("].a_app_globnum where id = ?").toString(), new String[]{new StringBuilder(String.valueOf(id)).toString()});
                if(res == null || res.length == 0) {
                    if(systemId.equals("")) {
                        con.exec(new StringBuilder("insert into $[").append(conName).append("].a_app_globnum(value,id,note)values(100,?,?)").toString(), new String[]{new StringBuilder(String.valueOf(id)).toString(), "auto created"});
                    } else {
                        con.exec(new StringBuilder("insert into $[").append(conName).append("].a_app_globnum(value,id,note)values(100,?,?)").toString(), new String[]{new StringBuilder(String.valueOf(id)).toString(), "auto created"});
                    }

                    value = new String[]{"100"};
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new KingleException(new StringBuilder("id为").append(id).append("的自增值获取错误").toString());
            }
        }

        // The counter is returned as an int, so a value that does not parse as one throws
        // NumberFormatException.
        return Integer.parseInt(value[0]);
    }

    /**
     * Loads every value of column PMK from the table and compares each one's text with data_id in
     * a linear scan. An empty table returns false. PMK, conStr and tabID are joined into the SQL
     * text as given.
     */
    public static final boolean exist(String data_id, Connection con, String tabID, String PMK, String conStr) {
        String[][] pkarray = con.get(new StringBuilder("select ").append(PMK).append(" from $[").append(conStr).append("].").append(tabID).toString(), null, 0);
        boolean isSame = false;

        for(int i = 0; i < pkarray.length; ++i) {
            if(pkarray[i][0].equals(data_id)) {
                isSame = true;
                break;
            }
        }

        return isSame;
    }

    /**
     * data_id holds the key values separated by "::", in the same order as PMK. Piece k is bound
     * to column k, so fewer pieces than columns throws ArrayIndexOutOfBoundsException. Rows are
     * deleted from tab_pname.
     */
    public static void deleteExist(String data_id, String tab_id, String tab_pname, Connection con, Connection con_plat, MetaColumn[] PMK) {
        String PkString = "";
        String[] pkData = data_id.split("::");
        String[] params = new String[PMK.length];

        for(int k = 0; k < PMK.length; ++k) {
            // DATE columns are compared against $str_date(?,111) instead of a plain placeholder.
            if(PMK[k].getDataType() == DataType.DATE) {
                PkString = new StringBuilder(String.valueOf(PkString)).append(" and ").append(PMK[k].getPname()).append("=$str_date(?,111)").toString();
            } else {
                PkString = new StringBuilder(String.valueOf(PkString)).append(" and ").append(PMK[k].getPname()).append("=?").toString();
            }
            params[k] = pkData[k];
        }

        // substring(4) drops the leading " and". For key columns A and B, " and A=? and B=?"
        // becomes " A=? and B=?". An empty PMK leaves an empty string, and substring(4) then
        // throws.
        String delStr = new StringBuilder("delete from ").append(tab_pname).append(" where ").append(PkString.substring(4, PkString.length())).toString();
        con.exec(delStr, params);
    }
}
