/*
 * Turns .jcp page source into Java source line by line. Text outside <? markers is copied as code,
 * and text inside becomes string concatenation or calls to a print method. compileServlet rewrites
 * the package line and the @class line so the result extends KingleServlet. The static main walks
 * folders, translates each .jcp into the shared cache folder, runs JavaCompiler on all results,
 * and maps javac error lines back to the .jcp files. Parse state lives in instance fields that
 * carry across lines, so one instance must not be shared between threads.
 */
package com.drariria.core.lanbeza;

import com.drariria.KingleException;
import com.drariria.util.Factory;
import com.drariria.util.Files;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public final class LanbezaCompiler {

    /**
     * After <? the text is a literal up to ?>. After ?> the text is a Java expression up to the
     * next <? or the first ;.
     */
    private static final String markStart = "<?";
    private static final String markEnd = "?>";
    /**
     * A line whose trimmed text begins with @# sets the print method for later lines, so
     * @#out.print makes print mode emit out.print(...).
     */
    private static final String printMark = "@#", printDef = "lanbeza.print";
    private String prints = printDef;
    private boolean printFlag = false;
    private boolean startFlag = false;
    private boolean literalFlag = false;
    /**
     * Absolute path of the kingle_cache folder under the system temp dir, made when the class
     * loads. jcpToJava writes generated .java files under it.
     */
    public static final String cache;

    static {
        File dir = new File(System.getProperty("java.io.tmpdir"), "kingle_cache");
        if (dir.exists()) {
            dir.delete();
        }
        dir.mkdirs();
        cache = dir.getAbsolutePath();
    }

    public void reset() {
        prints = printDef;
        printFlag = false;
        startFlag = false;
        literalFlag = false;
    }

    public String[] compile(File file) throws KingleException {
        return compile(Files.readString(file));
    }

    public void compile(File source, File target) throws KingleException {
        Files.writeString(target, compile(Files.readString(source)));
    }

    public void compile(String[] stringCode, File target) throws KingleException {
        Files.writeString(target, compile(stringCode));
    }

    public boolean compileServlet(File jcp, File java, String className, String packName) {
        String[] s = Files.readString(jcp);
        if (s.length == 0) {
            return false;
        }
        s[0] = "package " + packName + ";";
        for (int i = 1; i < s.length; i++) {
            if (s[i].indexOf("@class") != -1) {
                s[i] = "public class " + className + " extends com.drariria.KingleServlet ";
                break;
            }
        }
        compile(s, java);
        return true;
    }

    /**
     * Per-line state: startFlag means inside a <? ... ; statement, literalFlag means inside literal
     * text between <? and ?>, printFlag means the statement began a line and emits print calls
     * instead of string concatenation.
     */
    public String[] compile(String[] stringCode) {
        prints = printDef;
        printFlag = false;
        startFlag = false;
        literalFlag = false;
        String[] s = new String[stringCode.length];
        String tmp = null;
        int pos = 0, lineLen = 0, end = 0;
        for (int i = 0; i < stringCode.length; i++) {
            tmp = stringCode[i];
            // A directive line only changes the print method and produces no text.
            if (tmp.indexOf(printMark) != -1) {
                String trimmed = tmp.trim();
                if (trimmed.substring(0, 2).equals(printMark)) {
                    prints = trimmed.substring(2);
                    continue;
                }
            }
            lineLen = tmp.length();
            // Print mode applies only when a statement starts a line. "  <?Hi ?>name;" gives
            // lanbeza.print("Hi ");lanbeza.print(name); while "s = <?Hi ?>name;" gives s = "Hi
            // "+name+"";.
            if (startFlag == false && tmp.indexOf(markStart) != -1) {
                String trimmed = tmp.trim();
                if (trimmed.substring(0, 2).equals(markStart)) {
                    printFlag = true;
                }
            }
            pos = 0;
            StringBuffer tmpb = new StringBuffer(lineLen);
            while (pos < lineLen) {
                // Outside a statement, text before <? is copied unchanged as Java code.
                if (startFlag == false) {
                    if (tmp.indexOf(markStart, pos) != -1) {
                        int from = pos;
                        pos = tmp.indexOf(markStart, pos);
                        tmpb.append(tmp.substring(from, pos));
                        startFlag = true;
                        pos += markStart.length();
                        literalFlag = true;
                    } else {
                        tmpb.append(tmp.substring(pos));
                        break;
                    }
                    continue;
                }
                // Expression mode: the text is Java code, followed by + or wrapped in a print
                // call.
                if (literalFlag == false) {
                    if ((end = tmp.indexOf(markStart, pos)) != -1) {
                        append(tmpb, tmp.substring(pos, end));
                        pos = end + markStart.length();
                        literalFlag = true;
                        continue;
                    }
                    // A ?> here has no open <?, so it is rejected with the 1-based line and the
                    // 0-based character index.
                    if (tmp.indexOf(markEnd, pos) != -1) {
                        throw new KingleException("编译错误", "编译错误 : 第 " + (i + 1) + " 行 " + tmp.indexOf(markEnd, pos) + " 字符出现提前关闭的符号 \"" + markEnd + "\"" + "\n" + tmp);
                    } else if ((end = tmp.indexOf(";", pos)) != -1) {
                        append(tmpb, tmp.substring(pos, end));
                        // In concatenation mode, the appended "" closes the trailing +, so name
                        // becomes name+"";.
                        if (printFlag == false) {
                            tmpb.append("\"\";");
                        }
                        startFlag = false;
                        printFlag = false;
                        pos = end + 1;
                        continue;
                    } else {
                        // With no ; on this line, the statement continues on the next line, still
                        // in expression mode.
                        append(tmpb, tmp.substring(pos) + "\n");
                    }
                    break;
                } else {
                    // Literal mode: the text up to ?> becomes a quoted string.
                    if ((end = tmp.indexOf(markEnd, pos)) != -1) {
                        append(tmpb, tmp.substring(pos, end));
                        literalFlag = false;
                        pos = end + markEnd.length();
                        continue;
                    }
                    // A second <? before ?> is rejected.
                    if (tmp.indexOf(markStart, pos) != -1) {
                        throw new KingleException("编译错误", "编译错误 : 第 " + (i + 1) + " 行 " + tmp.indexOf(markStart, pos) + " 出现符号错误 \"" + markEnd + "\"" + "\n" + tmp);
                    }
                    // Literal text with no ?> carries on to the next line, and the line break is
                    // kept inside the string as an escaped newline.
                    append(tmpb, tmp.substring(pos) + "\n");
                    break;
                }
            }
            s[i] = tmpb.toString();
        }
        return s;
    }

    /**
     * Escapes backslash, double quote and newline so the text fits inside a Java string literal.
     * Other characters pass through unchanged.
     */
    private final String convertStr(String content) {
        StringBuffer sb = new StringBuffer(content.length());
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch == '"') {
                sb.append("\\\"");
            } else if (ch == '\n') {
                sb.append("\\n");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Empty pieces are skipped, so adjacent markers add no empty strings or print calls. Inside a
     * statement a literal piece is quoted first, then the piece is followed by + or wrapped as
     * prints(...). Outside a statement it is copied raw.
     */
    private final void append(StringBuffer sb, String str) {
        if (str.equals("")) {
            return;
        }
        if (startFlag && literalFlag) {
            str = convertStr(str);
        }
        if (startFlag) {
            if (literalFlag) {
                if (printFlag == false) {
                    sb.append("\"" + str + "\"+");
                } else {
                    sb.append(prints + "(\"" + str + "\");");
                }
            } else {
                if (printFlag == false) {
                    sb.append(str + "+");
                } else {
                    sb.append(prints + "(" + str + ");");
                }
            }
        } else {
            sb.append(str);
        }
    }

    /**
     * Recursively translates every .jcp under file into the cache and records java path to jcp
     * path in outJava. rootDir must be a prefix of the path. With rootDir /web and file
     * /web/a/b.jcp, path is "/a" and uri is "/a/b.jcp". Backslashes become / so Windows paths give
     * the same uri.
     */
    private static void jcpToJava(File file, String rootDir, Map outJava) {
        LanbezaCompiler jcp = new LanbezaCompiler();
        ArrayList outJcp = new ArrayList();
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                outJcp.add(files[i]);
            }
        } else {
            outJcp.add(file);
        }
        File[] files = new File[outJcp.size()];
        outJcp.toArray(files);
        String path = file.isDirectory() ? file.toString() : file.getParent();
        path = path.substring(rootDir.length()).replace('\\', '/');
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            String fileName = file.getName();
            if (file.isDirectory()) {
                System.out.println("扫描文件夹" + file);
                jcpToJava(file, rootDir, outJava);
                continue;
            } else if (!fileName.endsWith(".jcp")) {
                continue;
            }
            String uri = path + "/" + fileName;
            // Only the class name s[0] and the java path s[2] are used here.
            String[] s = LanbezaUtil.getJcpProperty(uri, uri, "", null, cache);
            jcp.reset();
            try {
                if (!jcp.compileServlet(file, new File(s[2]), s[0], "lanbeza")) {
                    System.out.println("文件 : " + file + "已被忽略");
                    continue;
                }
            } catch (Exception e) {
                System.out.println(e);
                continue;
            }
            outJava.put(s[2], file.toString());
        }
    }

    private static void compile(File[] files, String classpath) {
    }

    private static String getRealPath(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    /**
     * args[0] is the class output dir handed to JavaCompiler, args[1] is the web root, and every
     * later argument is a .jcp file or folder under that root.
     */
    public static void main(String[] args) throws Exception {
        String classpath = getRealPath(args[0]);
        String rootDir = getRealPath(args[1]);
        Map outJava = Factory.newHashMap();
        for (int i = 2; i < args.length; i++) {
            jcpToJava(new File(getRealPath(args[i])), rootDir, outJava);
        }

        String[] files = new String[outJava.size()];
        // Lines starting with the first five characters of the cache path are treated as naming a
        // generated file.
        String starts = cache.substring(0, 5);
//compile
        if (files.length > 0) {
            System.out.println("开始编译共(" + files.length + ")个Java文件");
            outJava.keySet().toArray(files);
            JavaCompiler javac = new JavaCompiler(classpath);
            ByteArrayOutputStream errbuf = new ByteArrayOutputStream();
            // Messages are printed only when javac fails and has written something.
            if (javac.compile(files, new PrintWriter(errbuf, true)) != 0 && errbuf.size() != 0) {
                BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errbuf.toByteArray())));
                String tmp;
                int st;
                while ((tmp = br.readLine()) != null) {
                    // map compiler messages on generated java files back to their jcp source
                    if (!tmp.startsWith(starts) || (st = tmp.indexOf(".java:")) == -1) {
                        System.out.println(tmp);
                    } else {

                        // st + 5 is the end of ".java", which gives the key used in outJava. For
                        // example, "<cache>/lanbeza/x.java:12: error" prints the .jcp path
                        // followed by ":12: error".
                        System.out.print(outJava.get(tmp.substring(0, st + 5)));
                        System.out.println(tmp.substring(st + 5));
                    }
                }
            }
        }
    }
}
