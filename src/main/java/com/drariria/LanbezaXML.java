/*
 * A request wrapper for XML posts that parses the submitted XML either from the _XMLSTRING_ form
 * parameter or from the request body, depending on the flag the servlet passes in.
 */
package com.drariria;

import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;

import electric.xml.Document;

import java.io.IOException;

public final class LanbezaXML extends Lanbeza {
    boolean isXMLHTTP = false;

    public LanbezaXML(KingleServletRequest req, KingleServletResponse res, boolean isXMLHTTP) throws IOException {
        super(req, res);
        this.isXMLHTTP = isXMLHTTP;
    }

    public final Document getXML() throws IOException {
        try {
            if (this.isXMLHTTP) {
                return new Document(this.req.getParameter("_XMLSTRING_"));
            }

            return new Document(this.req.getInputStream());
        } catch (Exception e) {
            // Any parse or read failure is reported as a KingleException with the cause attached.
            throw new KingleException("提交的xml 格式错误!", e);
        }
    }
}
