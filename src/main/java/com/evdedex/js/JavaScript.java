/*
 * Loads a JavaScript library named by a dotted name, mapping "a.b.c" to a/b/c.js under the js_lib
 * directory. The .js is built from the matching .jss with the YUI compressor when it is missing
 * or, with js_debug set to "1", when Files.isUpdated reports the source changed. The caller's
 * libSet marks names already claimed and its libHash maps each loaded name to its text. Text is
 * gathered in content, first through I18n.jsPreprocessing, then by appending the lines of the .js.
 */
package com.evdedex.js;

import com.drariria.i18n.I18n;
import com.drariria.util.Files;
import com.evdedex.core.KingleSystem;
import com.drariria.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;
import java.util.Hashtable;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

public class JavaScript {
	
	public String name;
	public HashSet<String> libSet = new HashSet<String>();
	public Hashtable<String, StringBuffer> libHash = new Hashtable<String, StringBuffer>();
	/**
	 * Timestamp of the .js taken before any compile, so it is 0 when the file did not yet exist or
	 * when the name was already claimed.
	 */
	public long lastModified;
	public File jsFile;
	public StringBuffer content;

	private String charset = "UTF-8";
	private boolean munge = false;
	private boolean preserveAllSemiColons = true;
	private boolean disableOptimizations = false;
	/**
	 * Passed to the compressor as its line-break column; -1 means no line breaks are inserted.
	 */
	private int linebreakpos = -1;

	static final public String separator = File.separator;
	static final public String path = (String) KingleSystem.getProperty("js_lib");
	static final public String jsDebug = (String) KingleSystem.getProperty("js_debug");

    public JavaScript(String name, HashSet<String> libSet, Hashtable<String, StringBuffer> libHash) {
    	content = new StringBuffer();
    	try {
    		// For "a.b.c" this gives {a, b, c}, joined below into a/b/c plus the .js or .jss
    		// suffix.
    		String[] arr = name.split("\\.");
    		this.libSet = libSet;
    		this.libHash = libHash;
    		this.jsFile = new File(path + separator + Strings.arrayJoin(arr, separator) + ".js");
    		this.name = name;

    		// A name already in the set returns at once with an empty content buffer; its text, if
    		// loaded, is kept in libHash.
    		if (this.libSet.contains(name))
    		{
    			return ;
    		}
    		this.libSet.add(name);

    		this.lastModified = jsFile.lastModified();
    		if (jsFile.exists())
    		{
    	    	if ("1".equals(jsDebug) )
    	    	{
                    File srcFile = new File(path + separator + Strings.arrayJoin(arr, separator) + ".jss");
                    // Recompiles only in debug mode; otherwise an existing .js is used even if its
                    // source is newer.
                    boolean modified = needUpdate(srcFile, this.jsFile);
                    // 源文件修改了则重新编译
                    if (modified)
                    {
                        compile(srcFile);
                        this.jsFile = new File(path + separator + Strings.arrayJoin(arr, separator) + ".js");
                    }
    	    	}
    		}
    		else
    		{
            	File srcFile = new File(path + separator + Strings.arrayJoin(arr, separator) + ".jss");
            	// compile catches and prints its own exceptions, so the constructor goes on to
            	// preprocessing and reading even when no .js was produced.
            	compile(srcFile);
            	this.jsFile = new File(path + separator + Strings.arrayJoin(arr, separator) + ".js");
    		}

    		I18n.jsPreprocessing(path, this.jsFile, content);

    		// Read as UTF-8 whatever the charset field holds; that field is used only when
    		// compiling.
    		String[] lines = Files.readString(this.jsFile, "UTF-8");
    		for(int i=0; i< lines.length; i++) {
    			String line = lines[i];
    			// Each line, the last included, is followed by a newline.
    			content.append(line + '\n');

    		}
    		// libHash holds this same buffer, not a copy, so changes through getContent show up
    		// there too.
    		this.libHash.put(name, content);
    	}
    	catch (Exception e){
    		// A failed load is unregistered so it can be retried, and the failure is passed on.
    		if (this.name != null && this.libSet != null && this.libHash != null
    				&& !this.libHash.containsKey(this.name)) {
    			this.libSet.remove(this.name);
    		}
    		// Wrapped in an unchecked exception, so the constructor declares no checked
    		// exceptions.
    		throw new RuntimeException(e);
    	}
    }

    /******************
     * Compress the given source file into the JavaScript file
     */
    public void compile(File srcFile)
    {
    	Reader in = null;
    	Writer out = null;
		try {

            in = new InputStreamReader(new FileInputStream(srcFile), this.charset);

            JavaScriptCompressor compressor = new JavaScriptCompressor(in, new ErrorReporter() {
                public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
                    if (line < 0) {
                        System.err.println("\n[WARNING] " + message);
                    } else {
                        System.err.println("\n[WARNING] " + line + ':' + lineOffset + ':' + message);
                    }
                }

                public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
                    if (line < 0) {
                        System.err.println("\n[ERROR] " + message);
                    } else {
                        System.err.println("\n[ERROR] file:'" + sourceName+"' at " +line + ':' + lineOffset + ':' + message);
                    }
                }

                // Reports the error and hands back the exception, which the Rhino parser then
                // throws to stop parsing.
                public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
                    error(message, sourceName, line, lineSource, lineOffset);
                    return new EvaluatorException(message);
                }
            });

            // The constructor sets jsFile before calling compile, so standard output is used only
            // if the field was set to null.
            if (this.jsFile == null) {
                out = new OutputStreamWriter(System.out, this.charset);
            } else {
                // The output file is opened only after the compressor has been built from the
                // source, so a failure there leaves an existing .js untouched.
                out = new OutputStreamWriter(new FileOutputStream(this.jsFile), this.charset);
            }
  

   			compressor.compress(out, this.linebreakpos, this.munge, false, this.preserveAllSemiColons, this.disableOptimizations);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try {
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    /****************
     * charset setting method 
     */
    public void setCharSet(String charset) {
        // Setters change only later compile calls; the constructor has already compiled with the
        // defaults.
        this.charset = charset;
    }

    /**************
     * Keep all semicolons in the output
     */
    public void setPreserveAllSemiColons(boolean preserveAllSemiColons) {
        this.preserveAllSemiColons = preserveAllSemiColons;
    }

    /***************************
     * Set disable optimizations 
     */
    public void setDisableOptimizations(boolean disableOptimizations) {
        this.disableOptimizations = disableOptimizations;
    }

    /*********************
     * Setting line breaks position 
     */
    public void setLineBreakPos(int linebreakpos) {
        this.linebreakpos = linebreakpos;
    }

    /****************
     * Munge setting passed to the compressor
     */
    public void setMunge(boolean munge) {
        this.munge = munge;
    }

    /****************************
     * Get the compiled JavaScript file
     * 
     */
    public File getJavaScriptFile() {
        return this.jsFile;
    }

    public String getName() {
    	return name;
    }

    /**********************************
     * Get the library set
     */
    public HashSet<String> getLibSet() {
    	return libSet;
    }

    public void setLibSet(String name) {
    	libSet.add(name);
    }
        
    public Hashtable<String, StringBuffer> getLibs() {
    	return libHash;
    }

    public long LastModified() {
    	return lastModified;
    }

    public StringBuffer getContent() {
    	return content;
    }

    /****************************
     * Determine whether recompiling is needed
     * 
     */
    private boolean needUpdate(File srcFile, File jsFile) {
    	if( com.drariria.util.Files.isUpdated(srcFile, jsFile)) {
    		return true;
    	}
    	return false;
    }
}
