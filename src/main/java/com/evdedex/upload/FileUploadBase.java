package com.evdedex.upload;

import com.evdedex.EFile;
import com.drariria.util.Files;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Parses a multipart/form-data body (with commons-fileupload) into a list of String[] {name,
 * value} for form fields and EFile for uploaded files. Each EFile carries the attributes
 * field-name, file-name and content-type; file fields sent without a file are left out.
 */
public class FileUploadBase {
	private String headerEncoding = null;

	public static boolean isMultipartContent(String contentType) {
		return contentType != null && contentType.toLowerCase().startsWith("multipart/");
	}

	public String getHeaderEncoding() {
		return headerEncoding;
	}

	public void setHeaderEncoding(String encoding) {
		this.headerEncoding = encoding;
	}

	protected List<Object> parseRequest(final String contentType, final InputStream input) throws Exception {
		if (!isMultipartContent(contentType))
			throw new FileUploadException("the request doesn't contain a multipart/form-data stream, content type header is " + contentType);
		// Used both for part headers, such as file names, and for form field values.
		final String encoding = headerEncoding == null ? "UTF-8" : headerEncoding;
		org.apache.commons.fileupload.FileUpload parser = new org.apache.commons.fileupload.FileUpload(new DiskFileItemFactory());
		parser.setHeaderEncoding(encoding);
		List<FileItem> items = parser.parseRequest(new RequestContext() {
			@Override
			public String getCharacterEncoding() {
				return encoding;
			}

			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			public int getContentLength() {
				// -1 means length unknown, so the parser reads the stream up to the closing
				// boundary.
				return -1;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return input;
			}
		});
		List<Object> list = new ArrayList<Object>(items.size());
		for (FileItem item : items) {
			if (item.isFormField()) {
				list.add(new String[] { item.getFieldName(), item.getString(encoding) });
			} else if (item.getName() != null && !item.getName().equals("")) {
				String name = item.getName();
				// Some browsers send the client path; only the file name is kept.
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				// Extension after the last dot, e.g. "a.tar.gz" gives "gz"; no dot gives "".
				int dot = name.lastIndexOf('.');
				EFile file = new EFile(dot < 0 ? "" : name.substring(dot + 1));
				Files.copyRange(item.getInputStream(), file.getOutputStream(), 4096);
				file.setAttribute("field-name", item.getFieldName());
				file.setAttribute("file-name", name);
				file.setAttribute("content-type", item.getContentType());
				// Drops the item's temporary storage once its content is copied into the EFile.
				item.delete();
				list.add(file);
			}
		}
		return list;
	}
}
