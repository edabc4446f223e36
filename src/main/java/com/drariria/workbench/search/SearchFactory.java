/*
 * Runs Elasticsearch queries against the index named by the search type and turns each hit's
 * source fields into an 11-element string array in a fixed order: title, search_name,
 * sub_category, export_data, row_count, row_start, row_end, search_date, search_id, name,
 * sub_category_seq. getSearchResult runs one paged prefix query per key. For each hit it fetches a
 * cached IndexSearch by the hit's search_id to add export and description data, then builds a JSON
 * object with success, total and data. IndexSearch objects live in a provider-created cache keyed
 * by search id, filled lazily under a lock and emptied by remove and clear. getInstance(node) must
 * run before the no-argument getInstance returns non-null.
 */
package com.drariria.workbench.search;

import com.drariria.Connection;
import org.json.JSONArray;
import org.json.JSONObject;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.search.SearchHit;

public final class SearchFactory
{
	/**
	 * Stays null until getInstance(Node) runs; later calls with another node return the first
	 * instance and keep its node.
	 */
	private static SearchFactory instance = null;

	public static final String ECCache = "SearchCache";
	private Cache<String, IndexSearch> searchCache;
	private final Object lock;

	private Node node;

	public static SearchFactory getInstance(Node node)
	{
		if (instance == null)
		{
			instance = new SearchFactory(node);
		}
		return instance;
	}

	/**
	 * Returns null if getInstance(Node) has not been called yet.
	 */
	public static SearchFactory getInstance()
	{
		return instance;
	}

	public Node getNode()
	{
		return node;
	}

	@SuppressWarnings("unchecked")
	private SearchFactory(Node node)
	{
		super();
		this.node = node;
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		searchCache = cacheProvider.createCache(ECCache);
		lock = new Object();
	}

	/**
	 * Double-checked lookup: an unlocked read first, then a re-read under the lock. Two threads
	 * missing the same id at once therefore build at most one IndexSearch through this method.
	 */
	public IndexSearch getIndexSearch(Connection con, String searchId)
	{
		IndexSearch search = searchCache.getElement(searchId);
		if (search == null)
		{
			synchronized (lock)
			{
				search = searchCache.getElement(searchId);
				if (search == null)
				{
					search = new IndexSearch(con, searchId);
					searchCache.addElement(searchId, search);
				}
			}
		}
		return search;
	}

	/**
	 * Each key is cleaned, optionally wrapped in quotes, and run as a paged prefix query, and
	 * every hit becomes one JSON row. If precise is null, precise.equals throws, and the catch
	 * returns an object that holds only success:true, with no total or data.
	 */
	public JSONObject getSearchResult(Connection con, String searchType, String[] keys, String precise, int startRow, int rowCount)
	{
		JSONObject searchJSON = new JSONObject();
		try
		{
			searchJSON.put("success", true);
			JSONArray jarr = new JSONArray();
			int total = 0;
			for (int k = 0; k < keys.length; k++)
			{
				String key = keys[k];
				// Strips ASCII and curly quote marks from the user key, so the only quotes left in
				// the query are the pair added when precise is "true". For example, He said "x"
				// becomes He said x, and then "He said x" in precise mode.
				key = key.replaceAll("\"", "");
				key = key.replaceAll("'", "");
				key = key.replaceAll("“", "");
				key = key.replaceAll("”", "");
				key = key.replaceAll("‘", "");
				key = key.replaceAll("’", "");

				if ((key.indexOf('\"') != -1) || (key.indexOf('\'') != -1) || (key.indexOf('“') != -1) || (key.indexOf('‘') != -1) || (key.indexOf('”') != -1) || (key.indexOf('‘') != -1))
				{// 双引号非法用法则开启精确查询
					precise = "true";
				}

				if (precise.equals("true"))
				{
					key = "\"" + key + "\"";
				}
				ArrayList<String[]> resultList = getIndexSearch(searchType, key, startRow, rowCount);
				// The list is copied into an array of the same length, so toArray fills it with
				// the result arrays themselves; 11 matches the number of fields each hit produces.
				String[][] searchResults = new String[resultList.size()][11];
				resultList.toArray(searchResults);

				if (searchResults.length > 0)
				{
					for (int i = 0; i < searchResults.length; i++)
					{
						// Index 0 is title, 1 is search_name and 2 is sub_category, so title is
						// sub_category/search_name and title1 is title/search_name.
						String groupItem = searchResults[i][0];
						String groupItem1 = searchResults[i][2];

						String titleItem = searchResults[i][2] + "/" + searchResults[i][1];
						String titleItem1 = searchResults[i][0] + "/" + searchResults[i][1];
						String searchId = searchResults[i][8];
						IndexSearch indexSearch = this.getIndexSearch(con, searchId);
						String expTab = indexSearch.getExportTable();
						String expItem = indexSearch.getExportItem();
						String startName = indexSearch.getStartName();
						String endName = indexSearch.getEndName();
						String dataSource = indexSearch.getDataSource();
						// Every part is added with a leading comma and the first comma is cut off
						// below. For example, a data source X and a start name S with row_start 5
						// give ",数据来源:X,S:5", which becomes "数据来源:X,S:5". Empty names or values
						// skip their part.
						StringBuilder desc = new StringBuilder();
						if (!dataSource.equals(""))
						{
							desc.append(",").append("数据来源:").append(dataSource);
						}
						if (!startName.equals("") && !searchResults[i][5].equals(""))
						{
							desc.append(",").append(startName).append(":").append(searchResults[i][5]);
						}
						if (!endName.equals("") && !searchResults[i][6].equals(""))
						{
							desc.append(",").append(endName).append(":").append(searchResults[i][6]);
						}

						String searchDesc = desc.toString();
						if (searchDesc.length() > 0)
						{
							searchDesc = searchDesc.substring(1);
						}

						JSONObject titleJSON = new JSONObject();
						titleJSON.put("name", searchResults[i][0]);
						titleJSON.put("title", titleItem);
						titleJSON.put("_parent", groupItem);
						titleJSON.put("title1", titleItem1);
						titleJSON.put("_category", groupItem1);
						titleJSON.put("exportData", searchResults[i][3]);
						titleJSON.put("rowCount", searchResults[i][4]);
						titleJSON.put("_desc", searchDesc);
						titleJSON.put("searchDate", searchResults[i][7]);
						titleJSON.put("searchId", searchResults[i][8]);
						titleJSON.put("exportTab", expTab);
						titleJSON.put("exportItem", expItem);
						titleJSON.put("titleSeq", searchResults[i][10]);
						jarr.put(titleJSON);
					}
					// Adds the hits returned for this key's page, not the index-wide hit count. A
					// hit matched by two keys is counted and listed twice.
					total = total + searchResults.length;
				}
			}
			searchJSON.put("total", total);
			searchJSON.put("data", jarr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return searchJSON;
	}

	/**
	 * Collects the distinct name values of up to 100 hits from an exact phrase match on the name
	 * field.
	 */
	public HashSet<String> getSearchTag(String searchType, String prefix)
	{
		HashSet<String> tags = new HashSet<String>();
		QueryBuilder query = QueryBuilders.matchPhraseQuery("name", prefix);
		Client client = node.client();
		SearchResponse searchResponse = client.prepareSearch(searchType).setSize(100).setQuery(query).execute().actionGet();
		for (SearchHit hit : searchResponse.getHits())
		{
			tags.add(hit.getSource().get("name").toString());
		}
		client.close();
		return tags;
	}

	/**
	 * Paged phrase-prefix query: from skips startRow hits and size caps the page at rowCount. If
	 * any expected source field is missing, toString throws, and the catch returns the rows built
	 * before the failure.
	 */
	public ArrayList<String[]> getIndexSearch(String searchType, String key, int startRow, int rowCount)
	{
		ArrayList<String[]> resultList = new ArrayList<String[]>();
		try
		{
			QueryBuilder query = QueryBuilders.matchPhrasePrefixQuery("name", key);
			Client client = node.client();
			SearchResponse searchResponse = client.prepareSearch(searchType).setFrom(startRow).setSize(rowCount).setQuery(query).execute().actionGet();
			for (SearchHit hit : searchResponse.getHits())
			{
				Map<String, Object> resultMap = hit.getSource();
				String[] res =
				{ resultMap.get("title").toString(), resultMap.get("search_name").toString(), resultMap.get("sub_category").toString(), resultMap.get("export_data").toString(), resultMap.get("row_count").toString(), resultMap.get("row_start").toString(), resultMap.get("row_end").toString(), resultMap.get("search_date").toString(), resultMap.get("search_id").toString(), resultMap.get("name").toString(), resultMap.get("sub_category_seq").toString() };
				resultList.add(res);
			}
			client.close();
			return resultList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Exact phrase match with no from or size, so the engine's default page size limits the hits.
	 */
	public ArrayList<String[]> getIndexSearch(String searchType, String key)
	{
		ArrayList<String[]> resultList = new ArrayList<String[]>();
		try
		{
			QueryBuilder query = QueryBuilders.matchPhraseQuery("name", key);
			Client client = node.client();
			SearchResponse searchResponse = client.prepareSearch(searchType).setQuery(query).execute().actionGet();
			for (SearchHit hit : searchResponse.getHits())
			{
				Map<String, Object> resultMap = hit.getSource();
				String[] res =
				{ resultMap.get("title").toString(), resultMap.get("search_name").toString(), resultMap.get("sub_category").toString(), resultMap.get("export_data").toString(), resultMap.get("row_count").toString(), resultMap.get("row_start").toString(), resultMap.get("row_end").toString(), resultMap.get("search_date").toString(), resultMap.get("search_id").toString(), resultMap.get("name").toString(), resultMap.get("sub_category_seq").toString() };
				resultList.add(res);
			}
			return resultList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultList;
	}

	// 移除search
	public void remove(String searchId)
	{
		// Taken under the same lock as the fill in getIndexSearch, so a removal cannot land
		// between its re-check and its add.
		synchronized (lock)
		{
			searchCache.removeElement(searchId);
		}
	}

	// 清除所有的搜索缓存
	public void clear()
	{
		synchronized (lock)
		{
			// Clears only when the cache holds entries.
			if (searchCache.getSize() != 0)
			{
				searchCache.clear();
			}
		}
	}
}
