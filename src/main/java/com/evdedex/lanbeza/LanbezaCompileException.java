package com.evdedex.lanbeza;

/**
 * 编译错误
 */
public final class LanbezaCompileException extends Exception {
	/**
	 * The file path passed in by the caller, kept beside the debug lines so a compile failure can
	 * be traced back to its source page.
	 */
	private final String file;
	private final String[] debuginfo;

	/**
	 * 构造函数
	 * 
	 * @param url
	 *            页面地址
	 * @param file
	 *            文件目录
	 * @param vars
	 *            编译返回信息
	 */
	public LanbezaCompileException(final String url, final String file,
			final String[] vars) {
		// The page address becomes the exception message; the compiler itself passes an empty
		// string here.
		super(url);
		this.file = file;
		this.debuginfo = vars;
	}

	/**
	 * 返回文件路径
	 */
	public String getFile() {
		return this.file;
	}

	/**
	 * 获取调试信息
	 */
	public String[] getDebugInfo() {
		return this.debuginfo;
	}
}
