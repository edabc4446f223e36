package com.drariria.sso.ticket;

import java.util.List;

/**
 * A ProxyTicket is a token which can be used to authenticate to
 * a single service without human interaction. A proxy ticket is
 * issued by a ProxyGrantingTicket (PGT).
 *
 */
public class ProxyTicket extends ServiceTicket {


    private ProxyGrantingTicket grantor;

    public ProxyTicket(ProxyGrantingTicket t,
                       String s) {
        // The grantor goes to the superclass and is also kept here, because getProxies needs it.
        super(t, s, false);

        grantor = t;
    }

    /**
     * Retrieve the list of proxies in the authentication chain for
     * this ProxyTicket. The list is taken from the ProxyGrantingTicket
     * which issued this ProxyTicket.
     *
     * @return List the proxies of the granting ticket.
     */
    public List getProxies() {
        // Delegates to the issuing ticket, so this reports the grantor's proxy chain.
        return grantor.getProxies();
    }
}
