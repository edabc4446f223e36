package com.calveza.file;

import com.drariria.workbench.search.SearchFactory;
import com.evdedex.EFile;

import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.node.Node;

/**
 * 文档索引线程: indexes an uploaded file on the search node under its file id, in index "km" type
 * "kmfile" with the fields FileConfigFactory.reIndex writes (content base64 encoded under "file").
 * Without a search node nothing is indexed. The queue gets an "Indexing:" message with the file
 * name once the document is indexed; a failure is only printed.
 */
public class DocIndexTask implements Runnable {

	BlockingQueue<String> queue;
	EFile file;
	String fileId;

	public DocIndexTask(BlockingQueue<String> queue, EFile file, String fileId) {
		this.queue = queue;
		this.file = file;
		this.fileId = fileId;
	}

	@Override
	public void run() {
		try {
			SearchFactory searchFactory = SearchFactory.getInstance();
			Node searchNode = searchFactory == null ? null : searchFactory.getNode();
			if (searchNode == null)
				return;
			String fileName = file.getAttribute("file-name");
			String data64 = Base64.getEncoder().encodeToString(Files.readAllBytes(file.getFile().toPath()));
			XContentBuilder source = XContentFactory.jsonBuilder().
				startObject().
					field("file").
					startObject().
						field("content", data64).
						field("_indexed_chars", -1).
					endObject().
					field("folder", false).
					field("content_type", file.getAttribute("content-type")).
					field("content_length", file.length()).
					field("title", fileName).
				endObject();
			searchNode.client().prepareIndex("km", "kmfile").setId(fileId).setSource(source).setRefresh(true)
					.execute().actionGet();
			queue.offer("Indexing:" + fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
