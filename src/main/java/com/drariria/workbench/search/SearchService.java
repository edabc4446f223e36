/*
 * Starts an in-JVM Elasticsearch node from the settings file named by the "conf-file" map entry
 * and hands it to the SearchFactory singleton. stopService closes the node when one was started.
 * The constructor throws if the entry is absent.
 */
package com.drariria.workbench.search;

import com.evdedex.core.KingleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class SearchService extends KingleService
{
	private final String configFileName;
	private Node node;

	public SearchService(Map<?, ?> map)
	{
		configFileName = (String) map.get("conf-file");
		if (configFileName == null)
		{
			throw new RuntimeException("请配置搜索配置文件!");
		}
	}

	@Override
	protected void startService()
	{
		StringBuffer info = new StringBuffer(100);
		try
		{
			File confFile = new File(configFileName);
			InputStream resourceAsStream = new FileInputStream(confFile);
			// 加载配置文件
			Settings.Builder settings = Settings.settingsBuilder();
			if (resourceAsStream != null)
			{
				settings.loadFromStream(configFileName, resourceAsStream);
				try
				{
					resourceAsStream.close();
				}
				catch (IOException ignore)
				{
				}
			}
			// HTTP is switched off unless the settings file sets http.enabled itself.
			if (settings.get("http.enabled") == null)
			{// 去掉http服务，或者配置http端口
				settings.put("http.enabled", false);
			}
			// A local data node stays inside this JVM and holds the index data. It must exist
			// before SearchFactory.getInstance, because the factory keeps this node for every
			// query.
			this.node = NodeBuilder.nodeBuilder().settings(settings).local(true).data(true).node();// 作为本地服务器
			SearchFactory.getInstance(node);
			info.append("\n搜索启动成功!\n");
		}
		catch (Exception e)
		{
			// On failure the node stays null and the factory is not created; stopService's null
			// check covers that case.
			e.printStackTrace();
			info.append("\n系统对象加载失败!");
		}
	}

	public Node getNode()
	{
		return node;
	}

	public void setNode(Node node)
	{
		this.node = node;
	}

	@Override
	protected void stopService()
	{
		if (node != null)
		{
			node.close();
		}
	}
}
