/*
 * An unchecked exception that carries a message for the user and an optional system message, with
 * static renderers that write an error either as an HTML page or as an XML fragment. The instance
 * print methods pass getMessage(), sysMsg and the exception itself to the static versions. The
 * OutputStream variants wrap the stream and delegate to the PrintWriter variants. The private
 * debug level decides which sections are written: the system message above 0, and the stack trace
 * above 3. At its initial value of 2, only the system message section is written.
 */
package com.drariria;

import com.drariria.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class KingleException extends RuntimeException {
    private static final long serialVersionUID = -4061379653938891742L;
    /**
     * Stays null when a constructor without sysMsg is used. Null leaves out the system section in
     * HTML and gives an empty <sys/> element in XML.
     */
    public String sysMsg = null;
    /**
     * Thresholds compared below: above 0 shows sys, above 3 shows the stack trace, and above 9
     * also prints it to standard error.
     */
    private static int debug = 2;

    public KingleException(String userMsg) {
        super(userMsg);
    }

    public KingleException(String userMsg, Throwable e) {
        super(userMsg, e);
    }

    public KingleException(String userMsg, String sysMsg) {
        super(userMsg);
        this.sysMsg = sysMsg;
    }

    public KingleException(String userMsg, Throwable e, String sysMsg) {
        super(userMsg, e);
        this.sysMsg = sysMsg;
    }

    public void printError(PrintWriter pw) {
        printError(this.getMessage(), this.sysMsg, this, pw);
    }

    public void printErrorXML(PrintWriter pw) {
        printErrorXML(this.getMessage(), this.sysMsg, this, pw);
    }

    public void printError(OutputStream out) {
        printError(this.getMessage(), this.sysMsg, this, out);
    }

    public void printErrorXML(OutputStream out) {
        printErrorXML(this.getMessage(), this.sysMsg, this, out);
    }

    /**
     * Wraps the stream in a new PrintWriter and flushes it, but does not close it here.
     */
    public static void printError(String user, String sys, Throwable e, OutputStream out) {
        PrintWriter pw = new PrintWriter(out);
        printError(user, sys, e, pw);
        pw.flush();
    }

    public static void printErrorXML(String user, String sys, Throwable e, OutputStream out) {
        PrintWriter pw = new PrintWriter(out);
        printErrorXML(user, sys, e, pw);
        pw.flush();
    }

    /**
     * Writes the user and system messages through convertHTML.
     */
    public static void printError(String user, String sys, Throwable e, PrintWriter pw) {
        pw.print("<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"><style>td{font-size:14.8px;}</style></head><body><table width=100%><tr><td style=\"color:#FF0000\">用户信息:</td></tr><tr><TD bgcolor=#f5f5f5>");
        // String.valueOf turns a null user message into the text "null" before escaping; the XML
        // renderer passes user unchanged.
        pw.print(Strings.convertHTML(String.valueOf(user)));
        pw.print("</TD></tr>");
        if (sys != null && debug > 0) {
            pw.print("<tr><TD style=\"color:#FF0000\">系统信息:</TD></tr><tr><TD bgcolor=#f5f5f5><pre>");
            pw.print(Strings.convertHTML(sys));
            pw.print("</pre></TD></tr>");
        }

        if (e != null && debug > 3) {
            pw.print("<tr><TD style=\"color:#FF0000\">调试信息:</TD></tr><tr><TD bgcolor=#f5f5f5 nowrap><pre>");
            // The trace is buffered in memory. Closing p flushes it into the byte stream before
            // pw.print writes the stream's toString() text.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            PrintWriter p = new PrintWriter(stream);
            e.printStackTrace(p);
            if (debug > 9) {
                e.printStackTrace();
            }

            p.close();
            pw.print(stream);
            pw.print("</pre></TD></tr>");
        }

        pw.print("</table></body></html>");
    }

    public static void printErrorXML(String user, String sys, Throwable e, PrintWriter pw) {
        pw.print("<root><user>");
        pw.print(Strings.convertHTML(user));
        pw.print("</user>");
        // Each else branch writes an empty element, so the XML root always contains user, sys and
        // debug children.
        if (sys != null && debug > 0) {
            pw.print("<sys>");
            pw.print(Strings.convertHTML(sys));
            pw.print("</sys>");
        } else {
            pw.print("<sys/>");
        }

        if (e != null && debug > 3) {
            // CDATA lets the raw trace text pass without escaping.
            pw.print("<debug><![CDATA[");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            PrintWriter p = new PrintWriter(stream);
            e.printStackTrace(p);
            if (debug > 9) {
                e.printStackTrace();
            }

            p.close();
            pw.print(stream);
            pw.print("]]></debug>");
        } else {
            pw.print("<debug/>");
        }

        pw.print("</root>");
    }
}
