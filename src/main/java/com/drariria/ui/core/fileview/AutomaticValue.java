/*
 * Computes the values that are filled in automatically when a table row is saved, writing them
 * into the result Param as ColumnDivider hands each column to its SpecialSet or type hook. Most
 * hooks delegate: creator and select variants reuse operator or no-special-set handling, and
 * create and update dates both use the current date. setTableId must run first, because it loads
 * the columns that the file hooks scan. The file hooks store file name, type, size and thumbnail
 * values in result, append name and size conditions to whereBuilder, and leave the matching bind
 * values in params.
 */
package com.drariria.ui.core.fileview;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.SQLUtils;
import com.drariria.database.AttributeSequence;
import com.drariria.database.Column;
import com.drariria.database.ColumnDivider;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.input.InputOperation;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.core.utils.UUIDGenerator;
import com.drariria.ui.core.utils.VaryString;
import com.drariria.util.ImageTools;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * @Description 作用：按列的特殊选项自动生成待保存的值
 */
public class AutomaticValue extends ColumnDivider implements InputOperation {
	/** 列数据 */
	protected Column[] columns = null;
	/** 值对象 */
	protected Param result = null;
	/** 表ID */
	protected String tableId = "0";
	/** 传递参数 */
	protected String[] params;
	/** 传递sql条件 */
	protected StringBuilder whereBuilder;

	/**
	 * The builder starts as " where " so the conditions setFileAttribute appends complete a
	 * clause, e.g. " where fname=? and fsize=?"; 200 is only the initial capacity.
	 */
	public AutomaticValue(Param result) {
		this.result = result;
		whereBuilder = new StringBuilder(200);
		whereBuilder.append(" where ");
	}

	@Override
	protected boolean beforeDeal(Param param, Column c) throws Exception {
		// Columns with a foreign key go to SpecialSetRelate, which here only applies the
		// no-special-set handling, and yield false; all other columns yield true.
		if (c.hasForeignKey()) {
			SpecialSetRelate(param, c);
			return false;
		} else
			return true;
	}

	@Override
	protected void afterDeal(Param param, Column c) throws Exception {
	}

	/**
	 * Reads the raw submitted value keyed by the column's pname; a null column gives null instead
	 * of failing.
	 */
	protected Object getColumnRawValue(Param param, Column c) {
		return c == null ? null : param.get(c.getPname());
	}

	@Override
	public String getTableId() {
		return tableId;
	}

	public Param getResult() {
		return result;
	}

	public void setResult(Param result) {
		this.result = result;
	}

	public StringBuilder getWhereBuilder() {
		return whereBuilder;
	}

	public void setWhereBuilder(StringBuilder whereBuilder) {
		this.whereBuilder = whereBuilder;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	protected  void init(Param param) throws Err {
	}

	/**
	 * Reads the whole reader in 1024-character chunks until read returns -1 and closes it in the
	 * finally block, so the caller hands over the reader even when reading fails.
	 */
	protected String readString(Reader in)throws IOException {
		StringBuffer sb = new StringBuffer();
		try {
			char[] buf = new char[1024];
			int i;
			while ((i = in.read(buf)) != -1)
				sb.append(buf, 0, i);
		} finally {
			if (in != null)
				in.close();
		}
		return sb.toString();
	}

	@Override
	public void setTableId(String id) {
		tableId = id;
		// Replaces the column array with the table metadata's columns; TypeBLOB,
		// SpecialSetFileLink and setFileAttribute iterate this array, so they depend on this call
		// having been made.
		MetaTable mt = MetaFactory.getObject(tableId);
		columns = mt.getColumnArray();
	}

	@Override
	protected void SpecialSetAutoIncrease(Param param, Column c)
			throws Err {
		// The next value comes from the column's "sequence" attribute using the "plat" connection;
		// without that attribute an Err is thrown whose message lists steps to reset the column's
		// special option in database management.
		AttributeSequence att = (AttributeSequence)c.getAttribute("sequence");
		if(att!=null)
			result.put(c.getPname(), att.getNext(param.getConnection("plat")));
		else throw new Err(Err.DEFINED_ERROR, "关联表中，自增列设定错误，可能是由于系统升级或元数据损坏造成错误。", "<ol><li>1、返回应用管理->数据库管理。</li><li>2、找到关联的表，找到特殊选项为'自动增长的列'</li><li>3、在列修改界面中，先将特殊选项设为空，点击保存</li><li>4、再打开列修改界面，重新设为自动增长，点击保存</li></ol>");
	}

	@Override
	protected void SpecialSetRelatedUserIdSequence(Param param, Column c)
			throws Err {
		// The value is the next value SQLUtils returns for key "12" on the "cert" connection, with
		// no user lookup.
		Connection conCert = param.getConnection("cert");
		String userId = SQLUtils.getNextVal(conCert,"12");
		result.put(c.getPname(), userId);
	}

	@Override
	protected void SpecialSetCreateDate(Param param, Column c)
			throws Exception {
		SpecialSetNow(param, c);
	}

	@Override
	protected void SpecialSetCreatorDeptID(Param param, Column c)
			throws Exception {
		SpecialSetOperatorDeptID(param, c);
	}

	@Override
	protected void SpecialSetCreatorUserID(Param param, Column c)
			throws Exception {
		SpecialSetOperatorUserID(param, c);
	}

	@Override
	protected void SpecialSetCreatorDeptName(Param param, Column column)
			throws Exception {
		SpecialSetOperatorDeptName(param, column);
	}

	@Override
	protected void SpecialSetCreatorUserName(Param param, Column column)
			throws Exception {
		SpecialSetOperatorUserName(param, column);
	}

	@Override
	protected void SpecialSetDateFormat(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetDict(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetEffectiveTag(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetGeoObject(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetIntegrateID(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetLatitude(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetLongitude(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetNoSpecialSet(Param param, Column c)
			throws Exception {
		super.SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetNow(Param param, Column c) {
		// Stores only the date part, as a four-digit year, two-digit month and two-digit day
		// joined by slashes; a new formatter is built on each call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		result.put(c.getPname(), sdf.format(new Date()));
	}

	@Override
	protected void SpecialSetOperatorDeptID(Param param, Column c)
			throws Exception {
		// The user is resolved from the request's userId; when none is found the column is left as
		// it was in result, otherwise the department ID is stored as a string.
		User u = CertManager.getUser(param
				.getString("userId"));
		if (u != null) {
			Dept d = u.getDept();
			result.put(c.getPname(), String.valueOf(d
					.getDeptId()));
		}
	}

	@Override
	protected void SpecialSetOperatorDeptName(Param param, Column column)
			throws Exception {
		User u = CertManager.getUser(param
				.getString("userId"));
		if (u != null)
			result.put(column.getPname(), u.getDept().getName());
	}

	@Override
	protected void SpecialSetOperatorUserID(Param param, Column c)
			throws Exception {
		// Unlike the other operator hooks, this copies userId straight from the request without
		// resolving a user.
		result.put(c.getPname(), param.getString("userId"));
	}

	@Override
	protected void SpecialSetOperatorUserName(Param param, Column column)
			throws Exception {
		User u = CertManager.getUser(param
				.getString("userId"));
		if (u != null)
			result.put(column.getPname(), u.getRealName());
	}

	@Override
	protected void SpecialSetRandomString(Param param, Column c) {
		// The generated value is stored as its String.valueOf text.
		UUIDGenerator u = new UUIDGenerator();
		result.put(c.getPname(), String.valueOf(u
				.generate()));
	}

	protected void SpecialSetRelate(Param param, Column c) throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetSelectColor(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetCreatorOrgID(Param param, Column c)
			throws Exception {
		SpecialSetOperatorOrgID(param, c);
	}

	@Override
	protected void SpecialSetOperatorOrgID(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetOperatorOrgName(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetSelectOrgID(Param param, Column c)
			throws Exception {
		SpecialSetOperatorOrgID(param, c);
	}

	@Override
	protected void SpecialSetCreatorOrgName(Param param, Column column)
			throws Exception {
		SpecialSetOperatorOrgName(param, column);
	}

	@Override
	protected void SpecialSetSelectOrgName(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetSelectDeptID(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetSelectDeptName(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetSelectUserName(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetSelectUserID(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetUpdateDate(Param param, Column c)
			throws Exception {
		SpecialSetNow(param, c);
	}

	@Override
	protected void SpecialSetVaryRandomString(Param param, Column c)
			throws Exception {
		// The random text is requested at the column's declared length.
		result.put(c.getPname(), VaryString.getRandomString(c
				.getLength()));
	}

	@Override
	protected void SpecialSetWorkflowSign(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetRelatedPassword(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetRelatedUserId(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetRelatedUserName(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetRelatedRealName(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void TypeBLOB(Param param, Column c) {
		// Reads the upload under the fixed key "file-upload", not the column's pname, so every
		// BLOB column of the table sees the same upload; with no upload the column is removed from
		// result.
		EFile uf = param.getEFile("file-upload");
		if (uf != null) {
			// 获取原始传递文件名
			String fileName = uf.getAttribute("file-name");
			// Keeps only the text after the last backslash, so C:\pics\cat.png becomes "cat.png";
			// a name without a backslash stays whole, because lastIndexOf returns -1 and the cut
			// starts at 0.
			if (fileName.equals(""))
				fileName = null;
			else
				fileName = fileName.substring(fileName.lastIndexOf("\\") + 1,
						fileName.length());

			String fileType = uf.getAttribute("content-type");
			// Keeps the part after the last slash of the content type, so "image/png" becomes
			// "png".
			if (fileType.equals(""))
				fileType = null;
			else
				fileType = fileType.substring(fileType.lastIndexOf("/") + 1,
						fileType.length());
			EFile thumbnail = null;
			// Only names with at least one character before a lowercase image extension match, so
			// "cat.png" gets a thumbnail but "cat.PNG" and ".png" do not.
			Pattern pattern = Pattern.compile(".+\\.(gif|jpg|png|jpeg|bmp)$");
			// A null file name, from an empty attribute, skips the thumbnail.
			if (fileName != null && pattern.matcher(fileName).matches()) {
				try {
					thumbnail = new EFile();
					// The thumbnail is named after the upload with its last extension swapped for
					// ".jpg" (e.g. "a.b.png" becomes "a.b.jpg"), and it holds the image resized by
					// ImageTools to 80 by 60.
					thumbnail.setAttribute("file-name", fileName.substring(0,
							fileName.lastIndexOf("."))+".jpg");
					FileInputStream fin = uf.getInputStream();
					FileOutputStream srcStream = thumbnail.getOutputStream();
					try {
						ImageTools.encodeJpeg(srcStream, ImageTools.resizeIn(fin,
								80, 60));
					} finally {
						// Both streams are closed even when encoding fails, before the attributes
						// are written.
						fin.close();
						srcStream.close();
					}
					params = setFileAttribute(columns, whereBuilder, fileName,
							fileType, String.valueOf(uf.length()), thumbnail);
				} catch (Exception e) {
					// Any failure while making the thumbnail is printed and the attributes are
					// written without one, so the upload itself is still stored.
					e.printStackTrace();
					params = setFileAttribute(columns, whereBuilder, fileName,
							fileType, String.valueOf(uf.length()));
				}
			} else
				params = setFileAttribute(columns, whereBuilder, fileName,
						fileType, String.valueOf(uf.length()));
			// The EFile object itself becomes the column's value, whereas SpecialSetFileLink
			// stores a path string.
			result.set(c.getPname(), uf);
		} else {
			result.remove(c.getPname());
		}
	}

	@Override
	protected void SpecialSetFileLink(Param param, Column c)
			throws Exception {
		// Here the upload is keyed by the column's own pname and the file is moved to a path under
		// the data_path property; a missing upload removes the column from result.
		EFile uf = param.getEFile(c.getPname());
		if (uf != null) {
			// 获取原始传递文件名
			String fileName = uf.getAttribute("file-name");
			if (fileName.equals(""))
				fileName = null;
			else
				fileName = fileName.substring(fileName.lastIndexOf("\\") + 1,
						fileName.length());

			String fileType = uf.getAttribute("content-type");
			if (fileType.equals(""))
				fileType = null;
			else
				fileType = fileType.substring(fileType.lastIndexOf("/") + 1,
						fileType.length());
			
			// A thumbnail is made only if some column of the table has the ThumbNailLink special
			// set to receive its path.
			boolean havaThumb = false;
			for(Column ic:columns){
				if(ic.getSpecialSet()==SpecialSet.ThumbNailLink){
					havaThumb = true;
					break;
				}
			}
			String dataPath = (String) KingleSystem.getProperty("data_path");
			String path = c.getAttribute("FULL_PATH").getValue();
			// Builds the directory from the column's FULL_PATH template split on "/". A segment
			// holding "${" is replaced by the request parameter named between its first two
			// characters and its last one. For example, with data_path "/data", template
			// "files/${deptId}" and deptId 7, the result is "/data/files/7" where the separator is
			// "/".
			String[] dirs = path.split("/");
			String fullDir = "";
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].indexOf("${") != -1) {
					fullDir += File.separator
							+ param.getStr(dirs[i].substring(2,
									dirs[i].length() - 1));
				} else {
					fullDir += File.separator + dirs[i];
				}
			}
			fullDir = dataPath + fullDir;
			File baseDir = new File(dataPath + File.separator);
			File curveDir = new File(fullDir);
			// The directory is checked against data_path before mkdirs, so a template that
			// resolves outside it throws Err before anything is created.
			checkInsideDir(baseDir, curveDir);
			if (!curveDir.exists()) {
				curveDir.mkdirs();
			}
			String pk = "";
			// Each primary key column without a foreign key adds its value from result as one more
			// path level, so key values must already be in result when this column is handled; a
			// single key id 42 gives pk "/42".
			for (Column pc: columns){
				if (pc.isPrimaryKey() && !pc.hasForeignKey()) {
					pk += File.separator + result.getStr(pc.getPname());
				}
			}
			String fullFileName;
			// The stored file keeps only the upload's last extension, so "cat.png" with pk "/42"
			// becomes ".../7/42.png"; a name without a dot gives a file with no extension.
			if (fileName != null && fileName.indexOf(".") != -1) {
				fullFileName = fullDir
						+ pk
						+ fileName.substring(fileName.lastIndexOf("."), fileName
								.length());
			} else {
				fullFileName = fullDir + pk;
			}
			// Both the file path and the thumbnail path, directory plus pk plus "_t.jpg", are
			// checked before any file is written or moved.
			checkInsideDir(baseDir, new File(fullFileName));
			checkInsideDir(baseDir, new File(fullDir + pk + "_t" + ".jpg"));
			EFile thumbnail = null;
			Pattern pattern = Pattern.compile(".+\\.(gif|jpg|png|jpeg|bmp)$");
			if (havaThumb && fileName != null && pattern.matcher(fileName).matches()) {
				try {
					thumbnail = new EFile();
					// This name cuts at the first dot, but it is replaced anyway when the
					// thumbnail is renamed to the _t.jpg path below.
					thumbnail.setAttribute("file-name", fileName.substring(0,
							fileName.indexOf("."))+".jpg");
					try (FileInputStream fin = uf.getInputStream();
							FileOutputStream srcStream = thumbnail.getOutputStream()) {
						ImageTools.encodeJpeg(srcStream, ImageTools.resizeIn(fin,
								80, 60));
					}
					String thumbnailFileName =fullDir+pk+"_t"+".jpg";
					// The thumbnail is moved to its final path, and that path string is what
					// setFileAttribute stores in the ThumbNailLink column.
					thumbnail.rename(new File(thumbnailFileName));
					params = setFileAttribute(columns, whereBuilder, fileName,
							fileType, String.valueOf(uf.length()),thumbnailFileName);
				} catch (Exception e) {
					e.printStackTrace();
					params = setFileAttribute(columns, whereBuilder, fileName,
							fileType, String.valueOf(uf.length()));
				}
			} else
				params = setFileAttribute(columns, whereBuilder, fileName,
						fileType, String.valueOf(uf.length()));
			// The upload is moved only after the attributes are set, and result receives the path
			// string, not the EFile.
			uf.rename(new File(fullFileName));
			result.set(c.getPname(), fullFileName);
		} else {
			result.remove(c.getPname());
		}
	}

	private static void checkInsideDir(File baseDir, File target) throws IOException, Err {
		// Compares canonical paths, which resolve ".." and symbolic links, so
		// "/data/files/../../etc" becomes "/etc". The target must equal the base or start with the
		// base plus a separator, which keeps "/data2/x" from passing as inside "/data".
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix))
			throw new Err(Err.DEFINED_ERROR, "文件路径超出数据目录范围。", "");
	}

	protected String[] setFileAttribute(Column[] cols, StringBuilder sqlBuilder,
			String fileName, String fileType, String fileSize, EFile thumb) {
		// Walks every column once, and each column takes at most the first matching branch. Name
		// and size go into result and also become where conditions with bind values, while type
		// and thumbnail only go into result. For columns fname and fsize, name "cat.png" and size
		// "1024" append "fname=? and fsize=?" and return {"cat.png", "1024"}.
		ArrayList<String> paramList = new ArrayList<String>();
		boolean noComma = true;
		for (Column c : cols) {
			if (fileName != null && c.getSpecialSet() == SpecialSet.FileName) {
				result.put(c.getPname(), fileName);
				// The first condition added by this call gets no leading " and "; later ones do.
				if (noComma)
					noComma = false;
				else
					sqlBuilder.append(" and ");
				sqlBuilder.append(c.getPname()).append("=?");
				paramList.add(fileName);
			} else if (fileType != null
					&& c.getSpecialSet() == SpecialSet.FileType) {
				result.put(c.getPname(), fileType);
			} else if (fileSize != null
					&& c.getSpecialSet() == SpecialSet.FileSize) {
				result.put(c.getPname(), fileSize);
				if (noComma)
					noComma = false;
				else
					sqlBuilder.append(" and ");
				sqlBuilder.append(c.getPname()).append("=?");
				paramList.add(fileSize);
			} else if (thumb != null
					&& c.getSpecialSet() == SpecialSet.ThumbNail) {
				result.put(c.getPname(), thumb);
			}
		}
		String[] params = new String[paramList.size()];
		paramList.toArray(params);
		return params;
	}
	/**
	 * Same as the EFile overload, except the thumbnail is a path string written to a ThumbNailLink
	 * column.
	 */
	protected String[] setFileAttribute(Column[] cols, StringBuilder sqlBuilder,
			String fileName, String fileType, String fileSize, String thumb) {
		ArrayList<String> paramList = new ArrayList<String>();
		boolean noComma = true;
		for (Column c : cols) {
			if (fileName != null && c.getSpecialSet() == SpecialSet.FileName) {
				result.put(c.getPname(), fileName);
				if (noComma)
					noComma = false;
				else
					sqlBuilder.append(" and ");
				sqlBuilder.append(c.getPname()).append("=?");
				paramList.add(fileName);
			} else if (fileType != null
					&& c.getSpecialSet() == SpecialSet.FileType) {
				result.put(c.getPname(), fileType);
			} else if (fileSize != null
					&& c.getSpecialSet() == SpecialSet.FileSize) {
				result.put(c.getPname(), fileSize);
				if (noComma)
					noComma = false;
				else
					sqlBuilder.append(" and ");
				sqlBuilder.append(c.getPname()).append("=?");
				paramList.add(fileSize);
			} else if (thumb != null
					&& c.getSpecialSet() == SpecialSet.ThumbNailLink) {
				result.put(c.getPname(), thumb);
			}
		}
		String[] params = new String[paramList.size()];
		paramList.toArray(params);
		return params;
	}
	/**
	 * Variant with no thumbnail, used when none was made or making one failed; it handles only
	 * name, type and size.
	 */
	protected String[] setFileAttribute(Column[] cols, StringBuilder sqlBuilder,
			String fileName, String fileType, String fileSize) {
		ArrayList<String> paramList = new ArrayList<String>();
		boolean noComma = true;
		for (Column c : cols) {
			if (fileName != null && c.getSpecialSet() == SpecialSet.FileName) {
				result.put(c.getPname(), fileName);
				if (noComma)
					noComma = false;
				else
					sqlBuilder.append(" and ");
				sqlBuilder.append(c.getPname()).append("=?");
				paramList.add(fileName);
			} else if (fileType != null
					&& c.getSpecialSet() == SpecialSet.FileType) {
				result.put(c.getPname(), fileType);
			} else if (fileSize != null
					&& c.getSpecialSet() == SpecialSet.FileSize) {
				result.put(c.getPname(), fileSize);
				if (noComma)
					noComma = false;
				else
					sqlBuilder.append(" and ");
				sqlBuilder.append(c.getPname()).append("=?");
				paramList.add(fileSize);
			} 
		}
		String[] params = new String[paramList.size()];
		paramList.toArray(params);
		return params;
	}
}
