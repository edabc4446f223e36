/*
 * A base servlet that sends each request to an overridable handler chosen by HTTP method, passing
 * a Lanbeza wrapper built around the request and response. The default handlers record a "not
 * implemented" error on the wrapper instead of throwing. Exceptions from dispatch are written as
 * XML with status 500 for XML requests and rethrown for all others. Errors recorded on the wrapper
 * are written afterwards with status 800, as XML or as an HTML page.
 */
package com.drariria;

import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.drariria.util.Strings;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public abstract class KingleServlet extends GenericServlet {
    private static final long serialVersionUID = 1L;

    /**
     * The request and response are cast to the Kingle types, so the container must supply them.
     * Errors collected on the Lanbeza are rendered after dispatch with status 800.
     */
    public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        KingleServletRequest req = (KingleServletRequest)request;
        KingleServletResponse res = (KingleServletResponse)response;
        String method = req.getMethod();
        // This is true only for a POST that carries the XML in the _XMLSTRING_ form field.
        // LanbezaXML then parses that parameter instead of the body.
        boolean xml = "POST".equals(method) && req.getParameter("_XMLSTRING_") != null;
        Lanbeza lanbeza = null;
        try {
            // The XML handler runs only for POST. An XML request with another method falls through
            // to the normal method dispatch.
            if ((req.isXML() || xml) && method.equals("POST")) {
                LanbezaXML jx = new LanbezaXML(req, res, xml);
                lanbeza = jx;
                this.XMLPost(jx);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                if (method.equals("POST")) {
                    lanbeza = new Lanbeza(req, res);
                    this.doPost(lanbeza);
                } else if (method.equals("PUT")) {
                    lanbeza = new Lanbeza(req, res);
                    this.doPut(lanbeza);
                } else if (method.equals("DELETE")) {
                    lanbeza = new Lanbeza(req, res);
                    this.doDelete(lanbeza);
                } else {
                    // Methods such as OPTIONS get an error recorded, and the check after the try
                    // block renders it.
                    lanbeza = new Lanbeza(req, res);
                    lanbeza.setError(new StringBuilder("服务器不支持此种请求! ").append(method).toString());
                }
            } else {
                lanbeza = new Lanbeza(req, res);
                this.doGet(lanbeza);
            }
        } catch (KingleException e) {
            e.printStackTrace();
            // For non-XML requests the exception propagates, so the recorded-error check below is
            // not reached.
            if (!req.isXML()) {
                throw e;
            }

            clearBuffer(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            res.setXML();
            // lanbeza is still null if the wrapper constructor threw, so the writer is then taken
            // from the response.
            e.printErrorXML(lanbeza != null ? lanbeza.getWriter() : res.getWriter());
        } catch (Throwable t) {
            t.printStackTrace();
            if (!req.isXML()) {
                throw new ServletException(t);
            }

            clearBuffer(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            res.setXML();
            // An unexpected throwable becomes a generic user message, with its own message shown
            // as the system message.
            KingleException.printErrorXML("无法预知的错误", t.getMessage(), t, lanbeza != null ? lanbeza.getWriter() : res.getWriter());
        }

        // This also runs after an XML exception was handled above. Recorded errors then reset the
        // buffer again and are joined with a line-break tag into one user message.
        if (lanbeza != null && lanbeza.checkError()) {
            clearBuffer(res, 800);
            if (req.isXML()) {
                res.setXML();
                KingleException.printErrorXML(Strings.arrayJoin(lanbeza.getError(), "<br/>"), null, null, lanbeza.getWriter());
            } else {
                KingleException.printError(Strings.arrayJoin(lanbeza.getError(), "<br>"), null, null, lanbeza.getWriter());
            }
        }

    }

    /**
     * Exceptions are swallowed. For example, resetBuffer on an already committed response throws,
     * and then the output and status stay as they are.
     */
    private static final void clearBuffer(KingleServletResponse res, int status) {
        try {
            res.resetBuffer();
            res.setStatus(status);
        } catch (Exception e) {
        }

    }

    /**
     * service never calls this; subclasses reach it only through their own code.
     */
    protected void filePost(LanbezaFile lanbeza) throws SQLException {
        lanbeza.setError("FILEPOST 功能尚未实现");
    }

    /**
     * Each default handler only records an error, which service later renders with status 800.
     */
    protected void XMLPost(LanbezaXML lanbeza) throws SQLException {
        lanbeza.setError("XMLPOST 功能尚未实现");
    }

    protected void doPost(Lanbeza lanbeza) throws SQLException {
        lanbeza.setError("POST 功能尚未实现");
    }

    protected void doGet(Lanbeza lanbeza) throws SQLException {
        lanbeza.setError("GET 功能尚未实现");
    }

    protected void doPut(Lanbeza lanbeza) throws SQLException {
        lanbeza.setError("PUT 功能尚未实现");
    }

    protected void doDelete(Lanbeza lanbeza) throws SQLException {
        lanbeza.setError("DELETE 功能尚未实现");
    }
}
