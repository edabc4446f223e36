/*
 * Parses a multipart servlet request into named form values and uploaded files, and can report
 * byte progress to an UploadProcessor. parseRequest checks the declared content length against
 * sizeMin and sizeMax. It then hands the body to the inherited parser, either directly or through
 * a counting stream. fillMap sorts the parsed items into paramMap and fileMap, which the getters
 * read afterward, so parseRequest must run before any lookup.
 */
package com.evdedex.upload;

import com.evdedex.EFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FileUpload extends FileUploadBase {
	/**
	 * Null means no progress tracking, and parseRequest then skips the counting stream.
	 */
	UploadProcessor processor = null;
	/**
	 * A limit of zero or less turns off the matching size check in parseRequest.
	 */
	private long sizeMax = 0;
	private long sizeMin = 0;

	public long getSizeMax() {
		return sizeMax;
	}

	public void setSizeMax(long maxSize) {
		this.sizeMax = maxSize;
	}

	public long getSizeMin() {
		return sizeMin;
	}

	public void setSizeMin(long sizeMin) {
		this.sizeMin = sizeMin;
	}

	/**
	 * Each name maps to its values in arrival order, so a repeated field keeps every value; the
	 * single-value getters return index 0.
	 */
	private final HashMap<String, ArrayList<String>> paramMap = new HashMap<String, ArrayList<String>>();
	private final HashMap<String, ArrayList<EFile>> fileMap = new HashMap<String, ArrayList<EFile>>();

	public FileUpload() {
	}

	/**
	 * createProcessor reuses an existing registry entry for the same id, so two uploads sharing
	 * one id also share one progress counter.
	 */
	public FileUpload(String processId) {
		processor = UploadProcessor.createProcessor(processId);
	}

	public FileUpload(String processId, long maxSize) {
		this(processId);
		this.sizeMax = maxSize;
	}

	public String getParameter(String paramName) {
		ArrayList<String> param = paramMap.get(paramName);
		return ((param == null) || (param.size() == 0)) ? null : param.get(0);
	}

	public String[] getParameterValues(String paramName) {
		ArrayList<String> param = paramMap.get(paramName);
		String[] re;
		if (param != null) {
			re = new String[param.size()];
			param.toArray(re);
		} else {
			re = new String[0];
		}
		return re;
	}

	public String[] getParameterNames() {
		String[] names = new String[paramMap.size()];
		paramMap.keySet().toArray(names);
		return names;
	}

	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = new HashMap<String, String[]>();
		String[] names = getParameterNames();
		for (int i = 0; i < names.length; i++)
			map.put(names[i], getParameterValues(names[i]));
		return map;
	}

	public EFile getFile(String fileElementName) {
		ArrayList<EFile> file = fileMap.get(fileElementName);
		if ((file == null) || (file.size() == 0))
			return null;
		else
			return file.get(0);
	}

	public EFile[] getFiles(String fileElementName) {
		ArrayList<EFile> file = fileMap.get(fileElementName);
		EFile[] re;
		if (file != null) {
			re = new EFile[file.size()];
			file.toArray(re);
		} else {
			re = new EFile[0];
		}
		return re;
	}

	public String[] getFileNames() {
		String[] names = new String[fileMap.size()];
		fileMap.keySet().toArray(names);
		return names;
	}

	private static <T> void set(String name, T value, Map<String, ArrayList<T>> map) {
		ArrayList<T> list = map.get(name);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(name, list);
		}
		list.add(value);
	}

	public void setProcessor(UploadProcessor processor) {
		this.processor = processor;
	}

	public void parseWithOutProcessor(HttpServletRequest req, int requestSize) throws Exception {
		fillMap(super.parseRequest(req.getContentType(), req.getInputStream()));
	}

	public void parseWithProcessor(HttpServletRequest req, int requestSize) throws Exception {
		processor.setTotal(requestSize);
		InputStream counterStream = null;
		try {
			final InputStream input = req.getInputStream();
			// wraps the request stream so the processor can track upload progress
			counterStream = new InputStream() {
				// Only the block read is counted; this single-byte read throws, so the wrapper
				// works only with a parser that reads through read(byte[], int, int).
				public int read() {
					throw new RuntimeException("unsupport this method on counterInputStream");
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return countSize(input.read(b, off, len));
				}
			};
			fillMap(super.parseRequest(req.getContentType(), counterStream));
		} catch (Exception e) {
			throw e;
		} finally {
			String id = processor.getId();
			// The registry entry is removed only if it still maps to this processor, so a newer
			// processor registered under the same id is left in place.
			if (processor == UploadProcessor.getProcessor(id))
				UploadProcessor.removeProcessor(id);
		}
	}

	private void fillMap(List list) {
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			// Each parsed item is either a String[] name/value pair or an EFile, whose field-name
			// attribute serves as its form field key.
			if (o instanceof String[]) {
				String[] param = (String[]) o;
				set(param[0], param[1], paramMap);
			} else {
				EFile file = (EFile) o;
				set(file.getAttribute("field-name"), file, fileMap);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void parseRequest(HttpServletRequest req) throws Exception {
		if (getHeaderEncoding() == null)
			setHeaderEncoding(req.getCharacterEncoding());

		int requestSize = req.getContentLength();
		try {
			// A length of -1 means the container does not know the body size, so the limits cannot
			// be checked against it.
			if (requestSize == -1)
				throw new FileUploadException("the request was rejected because its size is unknown");
			if (sizeMax > 0 && requestSize > sizeMax)
				throw new FileUploadException("上传文件大小 (" + requestSize + ") 大于最大限制");
			if (sizeMin > 0 && requestSize < sizeMin)
				throw new FileUploadException("上传文件大小 (" + requestSize + ") 低于最小限制 ");

			if (processor == null) {
				this.parseWithOutProcessor(req, requestSize);
			} else {
				this.parseWithProcessor(req, requestSize);
			}
		} catch (Exception e) {
			// On any failure the message is recorded on the processor for progress pollers, the
			// request stream is closed, and the exception is rethrown.
			if (processor != null)
				processor.setError(e.getMessage());
			req.getInputStream().close();
			throw e;
		}
	}

	public void setSize(String sizeMax, String sizeMin) {
		// A null or empty string keeps the current limit; an unparsable string sets it to 0, which
		// turns that check off.
		if (sizeMax != null && !sizeMax.equals(""))
			try {
				this.sizeMax = Long.parseLong(sizeMax);
			} catch (Exception e) {
				this.sizeMax = 0;
			}
		if (sizeMin != null && !sizeMin.equals(""))
			try {
				this.sizeMin = Long.parseLong(sizeMin);
			} catch (Exception e) {
				this.sizeMin = 0;
			}
	}

	private int countSize(int count) {
		processor.add(count);
		return count;
	}

	public void appendParamToMap(HashMap<String, Object> map) {
		for (String key : paramMap.keySet()) {
			map.put(key, paramMap.get(key).get(0));
		}
		// Files are put after parameters, so a file field with the same name as a form value
		// replaces that value; each key gets only its first entry.
		for (String key : fileMap.keySet()) {
			map.put(key, fileMap.get(key).get(0));
		}
	}
}
