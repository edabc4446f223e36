/*
 * Unchecked exception with an optional message, declared by CSVParse.changeQuote for a quote
 * character it rejects.
 */
package com.drariria.util.parser;

@SuppressWarnings( "serial" )
public class BadQuoteException extends RuntimeException {

    public BadQuoteException() {
        super();
    }

    public BadQuoteException( String s ) {
        super( s );
    }

}
