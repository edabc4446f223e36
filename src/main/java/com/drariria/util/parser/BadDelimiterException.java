/*
 * Unchecked subclass of BadDelimeterException, which CSVParse.changeDelimiter declares for a
 * separator it rejects.
 */
package com.drariria.util.parser;

@SuppressWarnings( "serial" )
public class BadDelimiterException extends BadDelimeterException {

    public BadDelimiterException() {
        super();
    }

    public BadDelimiterException( String s ) {
        super( s );
    }

}
