/*
 * Builds Elasticsearch documents from the result rows of configured queries, one search definition
 * at a time. The parent id taken from the runner name selects the ordered search_id rows of
 * ctrl_searchindex. For each one, an IndexSearch supplies the query, the column mapping and
 * whether column 0 is a file to index as an attachment. The query SQL is generated for those
 * columns, run on the query's own server, and each row replaces any earlier document with the same
 * id. The platform connection stays open across all searches, while each query connection is
 * closed after its own search.
 */
package com.drariria.task;

import com.drariria.Connection;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.workbench.search.IndexSearch;
import com.drariria.workbench.search.SearchFactory;
import com.tallelio.query.ParamNode;
import com.tallelio.query.Query;
import com.evdedex.EFile;
import com.evdedex.core.KingleParameter;
import com.evdedex.task.TaskRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.indices.IndexAlreadyExistsException;
import org.elasticsearch.node.Node;

public class SearchEngine extends TaskRunner {

	@Override
	public void service(KingleParameter lanbeza) throws SQLException {
		// The runner name is read as parent id and schedule id separated by underscores, so "12_3"
		// gives parent 12 and schedule 3. A name with no underscore makes the second split throw
		// ArrayIndexOutOfBoundsException before any connection is opened.
		String parent_id = getRunnerName().split("_")[0];
		String schedule_id=getRunnerName().split("_")[1];
		Connection conPlat = new Connection(lanbeza.getConnection("plat"));
		// This try/finally closes the platform connection on every exit, including the early
		// return when no searches are configured and any exception thrown by a search.
		try {
		// 循环Search
		String[][] searchArray = conPlat.get("select search_id from $[plat].ctrl_searchindex  where ctrl_id=? order by seq ", new String[] { parent_id });
		if(searchArray == null || searchArray.length <= 0) return;
		for (int index = 0; index < searchArray.length; index++) {
			// Searches run in ctrl_searchindex seq order, and each reads its definition and query
			// through the platform connection before opening its own data connection.
			String searchId=searchArray[index][0];
			// 取出模块id, 取出查询id
			IndexSearch indexSearch = SearchFactory.getInstance().getIndexSearch(conPlat, searchId);
			String queryId = indexSearch.getQueryId();
			// query中参数传递
			HashMap<String, String> params = new HashMap<String, String>();
			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			QueryExtend queryExtend = queryEF.getQueryExtend(conPlat, queryId);
			Query query = queryExtend.getQuery();
			ParamNode[] paramNodes = query.getParamNode();
			// Only the first query parameter named 更新时间 is filled. Its value is the latest FINE
			// log time recorded for this task and schedule, handed to parseSql through params; a
			// query without that parameter gets an empty map.
			for(int i=0; i<paramNodes.length; i++){
				//查询内容基于更新时间
				if(paramNodes[i].getParamName().equals("更新时间")){
					//最近一次更新完成时间
					String[] updateTimes = conPlat.getRow("select max($date_str(LOG_DATE,15)) from $[plat].sys_task_logger  where task_id=? and SCHEDULE_ID=? and LOG_LEVEL='FINE'",
							new String[] { parent_id,schedule_id });
					// When the log query returns no row, the parameter is left out of params
					// instead of being set to null.
					if(updateTimes!= null ){
						params.put("更新时间",updateTimes[0]);
					}
					break;
				}
			}
			// 取出查询所在的服务器
			String server = queryExtend.getServer(conPlat,queryId+"");
			// 获取connection
			Connection con = new Connection(lanbeza.getConnection(server));
			// This inner try/finally closes the query's connection after each search, also when
			// the search is skipped with continue or throws.
			try {
			// 是否全文检索
			boolean fullTextSearch = indexSearch.isFullTextSearch();
			// 获取es索引的存放库
			String logicName = indexSearch.getLogicName();
			String searchType = indexSearch.getSearchType();
			String subCategory = indexSearch.getSubCategory();
			int subCategorySeq = indexSearch.getsubCategorySeq();
			// 取出报表对应字段
			String indexCol = indexSearch.getIndexColumn();
			String titleCol = indexSearch.getNameColumn();
			String countCol = indexSearch.getCountColumn();
			String startCol = indexSearch.getStartColumn();
			String endCol = indexSearch.getEndColumn();
			String expCol = indexSearch.getExpItem();
			// 1、 获取nodeService
			SearchFactory SF = SearchFactory.getInstance();
			Node searchNode = SF.getNode();
			Client client = searchNode.client();
			//非全文索引
			if (fullTextSearch == false) {
				// 需要出现的数据项
				String[] exportItem = expCol.split(",");
				int expLenth = exportItem.length;
				// The select list puts the five mapped columns first and the export items after
				// them, so result columns 0 to 4 are name, title, count, start and end. With
				// expCol "a,b", finalTitles is {index, title, count, start, end, a, b}; split
				// always returns at least one element, so there are at least six entries.
				String[] titles = new String[] { indexCol, titleCol, countCol, startCol, endCol };
				String[] finalTitles = new String[expLenth + 5];
				System.arraycopy(titles, 0, finalTitles, 0, titles.length);
				System.arraycopy(exportItem, 0, finalTitles,
						titles.length, exportItem.length);
				// 获取源数据信息
				String sql = query.parseSql(conPlat, finalTitles, params);
				// 准备构造索引的数据
				String[][] dataFrom = con.get(sql, null, 0);
				// An empty result skips to the next search without creating the index, and the
				// finally above still closes con.
				if (dataFrom == null || dataFrom.length == 0) continue;
				// 构造索引、建立索引字段、提交索引
				try {
					// 建立索引库、联合搜索中的每一个字段都设置分词、不分词、存储
					try {
						// prepareCreate throws IndexAlreadyExistsException when the index named by
						// searchType exists, which jumps past the mapping code. The type mapping
						// for searchId is therefore only put together with a newly created index.
						client.admin().indices().prepareCreate(searchType).execute().actionGet();
						// 建立mapping
						XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject(searchId).startObject("properties");
						// 分析
						mapping = mapping.startObject("name").field("type", "string").field("analyzer", "mmseg").field("search_analyzer", "mmseg").field("store", "yes").endObject();
						// 内容
						mapping = mapping.startObject("title").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 行数
						mapping = mapping.startObject("row_count").field("type", "integer").field("index", "not_analyzed").field("store", "yes").endObject();
						// start
						mapping = mapping.startObject("row_start").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// end
						mapping = mapping.startObject("row_end").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 附加信息
						mapping = mapping.startObject("export_data").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 索引名
						mapping = mapping.startObject("search_name").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 索引子类
						mapping = mapping.startObject("sub_category").field("type", "string").field("analyzer", "mmseg").field("search_analyzer", "mmseg").field("store", "yes").endObject();
						// 搜索名
						mapping = mapping.startObject("search_id").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 搜索日期
						mapping = mapping.startObject("search_date").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						//子类排序
						mapping = mapping.startObject("sub_category_seq").field("type", "integer").field("index", "not_analyzed").field("store", "yes").endObject();
						// 收尾
						mapping = mapping.endObject().endObject();
						// Only name and sub_category are analysed with mmseg; every other field is
						// stored unanalysed and matched as a whole value.
						PutMappingRequest mappingRequest = Requests.putMappingRequest(
								searchType).type(searchId).source(mapping);
						client.admin().indices().putMapping(mappingRequest).actionGet();
						// mapping建立完成
					} catch (IndexAlreadyExistsException e) {
						//索引已存在, 无需新建
					}
					// 准备存放索引数据
					BulkRequestBuilder bulkRequest = client.prepareBulk();
					long time = System.currentTimeMillis();
					// 日期
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					// One yyyy-MM-dd date in the JVM's default time zone is stamped on every
					// document of this run.
					String searchDate = dateFormat
							.format(calendar.getTime());
					// 放入数据
					for (int row = 0; row < dataFrom.length; row++) {
						// 附加信息
						String exportData = "";
						// Each column from index 5 on is prefixed with "::", and substring(2)
						// later drops the first prefix, so "x" and "y" give "::x::y" and then
						// "x::y". This relies on each row having at least six columns.
						for (int col = 5; col < dataFrom[row].length; col++) {
							exportData = exportData + "::" + dataFrom[row][col];
						}
						// The document id joins searchId, searchType, subCategory and the name
						// column, e.g. "s1-rep-sales-A". The document with that id is deleted
						// synchronously before the new one is queued, so a rerun replaces
						// documents instead of adding copies.
						client.prepareDelete(searchType, searchId, searchId + "-" + searchType + "-" + subCategory + "-" + dataFrom[row][0]).execute().actionGet();
						// 将一条数据封装
						IndexRequestBuilder indexRequestBuilder = client.prepareIndex(searchType, searchId).setId(searchId + "-" + searchType + "-" + subCategory + "-" + dataFrom[row][0]);
						// row_count goes through Integer.parseInt, so a null or non-numeric count
						// throws NumberFormatException. The IOException handler does not catch it,
						// so it ends the task after both finally blocks close their connections.
						XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject().field("name", dataFrom[row][0]).field("title", dataFrom[row][1]).field("row_count", Integer.parseInt(dataFrom[row][2]))
								.field("row_start", dataFrom[row][3]).field("row_end", dataFrom[row][4]).field("export_data", exportData.substring(2)).field("search_name", logicName)
								.field("sub_category", subCategory).field("search_id", searchId).field("search_date", searchDate).field("sub_category_seq", subCategorySeq).endObject();
						indexRequestBuilder.setSource(xContentBuilder);
						bulkRequest.add(indexRequestBuilder);
					}
					// 提交数据
					BulkResponse bulkResponse = bulkRequest.execute()
							.actionGet();
					bulkRequest.execute().actionGet();
					bulkRequest.setRefresh(true);
					// 输出错误信息
					if (bulkResponse.hasFailures()) {
						// Per-item bulk failures are only printed; the task continues and does not
						// fail.
						System.out
								.println(bulkResponse.buildFailureMessage());
					}
					System.out.println("索引耗时：" + (System.currentTimeMillis() - time)+ "ms");
					// 关闭客户端
					client.close();
				} catch (IOException e) {
					// An IOException from building the JSON is printed and the loop moves on to
					// the next search.
					System.out.println(e);
				}
			} else {
				// 需要出现的数据项
				String[] exportItem = expCol.split(",");
				// This branch builds the same select list but fetches rows as objects with
				// getLarges, because column 0 holds a file rather than text.
				int expLenth = exportItem.length;
				String[] titles = new String[] { indexCol, titleCol, countCol, startCol, endCol };
				String[] finalTitles = new String[expLenth + 5];
				System.arraycopy(titles, 0, finalTitles, 0, titles.length);
				System.arraycopy(exportItem, 0, finalTitles,
						titles.length, exportItem.length);
				// 获取源数据信息
				String sql = query.parseSql(conPlat, finalTitles, params);
				// 准备构造索引的数据
				Object[][] dataFrom = con.getLarges(sql, null, 0);
				if (dataFrom == null || dataFrom.length == 0) continue;
				// 构造索引、建立索引字段、提交索引
				try {
					// 建立索引库、联合搜索中的每一个字段都设置分词、不分词、存储
					try {
						// Here the name field is replaced by a "file" attachment field whose
						// extracted content is analysed with mmseg and whose title, date, author,
						// keywords, content type and length are stored unanalysed. Unlike the
						// other branch, sub_category is not analysed.
						client.admin().indices().prepareCreate(searchType).execute().actionGet();
						// 建立mapping
						XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject(searchId).startObject("properties");
						// 分析
						mapping = mapping.startObject("file").field("type", "attachment").startObject("fields").startObject("title").field("store", "yes").endObject()
								.startObject("date").field("index", "not_analyzed").field("store", "yes").endObject().startObject("author").field("index", "not_analyzed").field("store", "yes").endObject().startObject("keywords").field("index", "not_analyzed").field("store", "yes")
								.endObject().startObject("content_type").field("index", "not_analyzed").field("store", "yes").endObject().startObject("content_length").field("index", "not_analyzed").field("store", "yes").endObject().startObject("file").field("analyzer", "mmseg").field("search_analyzer", "mmseg")
								.field("store", "yes").endObject().endObject().endObject();
						// 内容
						mapping = mapping.startObject("title").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 行数
						mapping = mapping.startObject("row_count").field("type", "integer").field("index", "not_analyzed").field("store", "yes").endObject();
						// start
						mapping = mapping.startObject("row_start").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// end
						mapping = mapping.startObject("row_end").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 附加信息
						mapping = mapping.startObject("export_data").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 索引名
						mapping = mapping.startObject("search_name").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 索引子类
						mapping = mapping.startObject("sub_category").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 搜索名
						mapping = mapping.startObject("search_id").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						// 搜索日期
						mapping = mapping.startObject("search_date").field("type", "string").field("index", "not_analyzed").field("store", "yes").endObject();
						//子类排序
						mapping = mapping.startObject("sub_category_seq").field("type", "integer").field("index", "not_analyzed").field("store", "yes").endObject();
						// 收尾
						mapping = mapping.endObject().endObject();
						PutMappingRequest mappingRequest = Requests.putMappingRequest(
								searchType).type(searchId).source(mapping);
						client.admin().indices().putMapping(mappingRequest).actionGet();
						// mapping建立完成
					} catch (IndexAlreadyExistsException e) {
						//索引已存在, 无需新建
					}
					// 准备存放索引数据
					BulkRequestBuilder bulkRequest = client.prepareBulk();
					long time = System.currentTimeMillis();
					// 日期
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					String searchDate = dateFormat
							.format(calendar.getTime());
					// 放入数据
					for (int row = 0; row < dataFrom.length; row++) {
						// 附加信息
						String exportData = "";
						for (int col = 5; col < dataFrom[row].length; col++) {
							// Extra columns are converted with toString, so a null value in any
							// column from index 5 on throws NullPointerException.
							exportData = exportData + "::" + dataFrom[row][col].toString();
						}
						// This id uses column 0's toString, which matches the id built below by
						// string concatenation, so the delete hits the document that is then
						// re-added.
						client.prepareDelete(searchType, searchId, searchId + "-" + searchType + "-" + subCategory + "-" + dataFrom[row][0].toString()).execute().actionGet();
						// Column 0 must hold an EFile, or this cast throws ClassCastException. The
						// whole file is read into memory and placed in the document as Base64.
						EFile tempFile = (EFile) dataFrom[row][0];
						String data64 = readContent(tempFile.getFile());
						// 将一条数据封装
						IndexRequestBuilder indexRequestBuilder = client.prepareIndex(searchType, searchId).setId(searchId + "-" + searchType + "-" + subCategory + "-" + dataFrom[row][0]);
						XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject().field("file", data64).field("title", dataFrom[row][1].toString())
								.field("row_count", Integer.parseInt(dataFrom[row][2].toString()))
								.field("row_start", dataFrom[row][3].toString()).field("row_end", dataFrom[row][4].toString()).field("export_data", exportData.substring(2)).field("search_name", logicName)
								.field("sub_category", subCategory).field("search_id", searchId).field("search_date", searchDate).field("sub_category_seq", subCategorySeq).endObject();
						// Each index request also asks for a refresh, so the index is refreshed
						// after the write.
						indexRequestBuilder.setSource(xContentBuilder).setRefresh(true);
						bulkRequest.add(indexRequestBuilder);
					}
					// 提交数据
					BulkResponse bulkResponse = bulkRequest.execute().actionGet();
					bulkRequest.execute().actionGet();
					bulkRequest.setRefresh(true);

					// 输出错误信息
					if (bulkResponse.hasFailures()) {
						System.out
								.println(bulkResponse.buildFailureMessage());
					}
					System.out.println("索引耗时：" + (System.currentTimeMillis() - time) + "ms");
					// 关闭客户端
					client.close();
				} catch (IOException e) {
					System.out.println(e);
				}
			}
			client.close();
			} finally {
				con.close();
			}
		}
		} finally {
			conPlat.close();
		}
	}

	// 将文件转换成Base64
	private static String readContent(File file) {
		// The file is read one byte at a time through a buffer into memory, and the result is
		// commons-codec's Base64 string of those bytes. Any exception is printed and the bytes
		// read so far are encoded instead, so a file that cannot be opened gives the encoding of
		// zero bytes.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			InputStream input = new BufferedInputStream(new FileInputStream(file));
			int read = -1;
			while ((read = input.read()) != -1) {
				output.write(read);
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Base64.encodeBase64String(output.toByteArray());
	}
}
