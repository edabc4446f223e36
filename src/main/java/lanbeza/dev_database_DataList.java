/*
 * Serves paged table data to a grid and writes edited rows back, for the table described by the
 * metadata object "id". doPost builds a select over the table's non-LOB columns, counts all rows,
 * fetches one page and prints field names, the total, row objects and a column model as one JSON
 * object. doPut reads a JSON array of alternating new/old records and runs a single parameterised
 * update per pair inside one transaction. Both methods open a connection on the table's database
 * link and close it in finally.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class dev_database_DataList extends KingleServlet {
	@Override
	public void doPost(Lanbeza lanbeza) {
		// An id of "-1", which is also the default when the parameter is absent, makes doPost
		// print nothing.
		String objectId = lanbeza.getString("id", "-1");
		int startRow = lanbeza.getInt("start", 0);
		int rowCount = lanbeza.getInt("limit", 100);
		if (!objectId.equals("-1")) {
			MetaTable mt = MetaFactory.getObject(objectId);
			Connection conLocal = lanbeza.getConnection(mt.getDblink());
			ArrayList<MetaColumn> colArr = new ArrayList<MetaColumn>();
			DataType type = null;
			for (MetaColumn mc : mt.getColumns()) {
				type = mc.getDataType();
				// CLOB, BLOB and GEOMETRY columns are left out here, so cols, the select list and
				// the result columns share the same positions.
				if (type != DataType.CLOB && type != DataType.BLOB && type != DataType.GEOMETRY) {
					colArr.add(mc);
				}
			}
			MetaColumn[] cols = colArr.toArray(new MetaColumn[colArr.size()]);
			StringBuilder sql = new StringBuilder(200);
			sql.append("select ");
			for (int i = 0; i < cols.length; i++) {
				if (i > 0)
					sql.append(",");
				if (cols[i].getDataType() == DataType.DATE) {
					// Date columns are wrapped in the $date_str(...,111) expression but keep their
					// position i, so rs[][i] still matches cols[i].
					sql.append("$date_str(").append(cols[i].getPname()).append(",111)");
				} else
					sql.append(cols[i].getPname());
			}
			sql.append(" from ").append(mt.getName());
			try {
				StringBuilder sqlCount = new StringBuilder();
				sqlCount.append("select count(*) from ").append(mt.getName());
				// The count runs over the whole table regardless of paging; mcount[0][0] becomes
				// totalNumber.
				String[][] mcount = conLocal.get(sqlCount.toString());
				// startRow and rowCount (defaults 0 and 100) are passed to conLocal.get to fetch
				// one page.
				String[][] rs = conLocal.get(sql.toString(), null, startRow, rowCount);

				// A null result prints no response at all.
				if (rs != null) {
					JSONObject retJSON = new JSONObject();

					JSONArray fields = new JSONArray();
					for (int i = 0; i < cols.length; i++)
						fields.put(cols[i].getPname());
					retJSON.put("fields", fields);
					retJSON.put("totalNumber", Integer.parseInt(mcount[0][0]));

					JSONArray data = new JSONArray();

					for (int i = 0; i < rs.length; i++) {
						JSONObject rowJSON = new JSONObject();
						for (int j = 0; j < cols.length; j++)
							rowJSON.put(cols[j].getPname(), rs[i][j]);
						data.put(rowJSON);
					}
					retJSON.put("data", data);

					JSONArray cm = new JSONArray();
					for (int i = 0; i < cols.length; i++) {
						JSONObject colJSON = new JSONObject();
						colJSON.put("dataIndex", cols[i].getPname());
						// Column model entries link each data key (pname) to a header label
						// (lname).
						colJSON.put("header", cols[i].getLname());
						cm.put(colJSON);
					}
					retJSON.put("cm", cm);
					lanbeza.print(retJSON);

				}
			} catch (Exception e) {
				e.printStackTrace();
				// Double quotes and newlines are stripped from the cause text so it can sit inside
				// the hand-built quoted message.
				String errorMessage = e.getCause().toString();
				errorMessage = errorMessage.replaceAll("\"", "").replaceAll("\n", "");
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(errorMessage);
				lanbeza.print("\"}");
			} finally {
				conLocal.close();
			}
		}
	}

	@Override
	public void doPut(Lanbeza lanbeza) {
		Param param = new Param(lanbeza);
		String jsonStr = param.getStr("result");
		String objectId = param.getString("id", "-1");
		boolean success = false;
		String message = lanbeza.trans("参数传递不正确");
		// Without an id or a non-empty "result", no database work is done and the translated
		// default message is returned with success false.
		if (!objectId.equals("-1") && jsonStr.length() > 0) {
			MetaTable mt = MetaFactory.getObject(objectId);
			Connection conLocal = lanbeza.getConnection(mt.getDblink());
			try {
				JSONArray recs = new JSONArray(jsonStr);

				ArrayList<MetaColumn> colArr = new ArrayList<MetaColumn>();
				// The columns to update are chosen from the keys of the first record: only table
				// columns whose pname appears in recs[0].
				JSONObject first = recs.getJSONObject(0);
				for (MetaColumn mc : mt.getColumns()) {
					if (first.has(mc.getPname()))
						colArr.add(mc);
				}
				MetaColumn[] cols = colArr.toArray(new MetaColumn[colArr.size()]);

				StringBuilder setClause = new StringBuilder(200);
				StringBuilder whereClause = new StringBuilder(200);
				for (int i = 0; i < cols.length; i++) {
					if (i > 0) {
						setClause.append(",");
						whereClause.append(" and ");
					}
					// Each column adds one placeholder to SET and one to WHERE, so each parameter
					// row holds cols.length new values followed by cols.length old values.
					CoreUtils.appendWhere(setClause, cols[i], " =", "?");
					CoreUtils.appendWhere(whereClause, cols[i], "=", "?");
				}
				StringBuilder sql = new StringBuilder(setClause.length() * 2 + 100);
				sql.append("update ").append(mt.getName()).append(" set ");
				sql.append(setClause).append(" where ").append(whereClause);

				// records come in pairs: new values followed by the old values
				String[][] resArr = new String[recs.length() / 2][cols.length * 2];
				// Example: 4 records and columns c1,c2 give a 2x4 array; row 0 is [recs[0].c1,
				// recs[0].c2, recs[1].c1, recs[1].c2]. Integer division drops a trailing odd
				// record.
				for (int i = 0, colIndex = 0; i < resArr.length; i++, colIndex = 0) {
					first = recs.getJSONObject(i * 2);
					for (int j = 0; j < cols.length; j++) {
						resArr[i][colIndex++] = first.getString(cols[j].getPname());
					}
					first = recs.getJSONObject(i * 2 + 1);
					for (int j = 0; j < cols.length; j++) {
						resArr[i][colIndex++] = first.getString(cols[j].getPname());
					}
				}
				// Auto-commit is turned off so that every row pair is updated in one transaction,
				// then restored after commit.
				conLocal.setAutoCommit(false);
				conLocal.exec(sql.toString(), resArr);
				conLocal.commit();
				conLocal.setAutoCommit(true);
				success = true;
			} catch (Exception e) {
				// On failure the transaction is rolled back and auto-commit restored; errors
				// during rollback are ignored, and the reply carries the original exception
				// message.
				try {
					conLocal.rollback();
					conLocal.setAutoCommit(true);
				} catch (Exception ec) {
				}
				success = false;
				message = e.getMessage();
			} finally {
				conLocal.close();
			}
		}
		// The reply is printed whether or not an update was attempted.
		lanbeza.print("{success:" + success + ",message:'" + message + "'}");
	}

}
