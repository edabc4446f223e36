/*
 * Unchecked exception with an optional message; BadDelimiterException extends it, so catching this
 * type also catches that one.
 */
package com.drariria.util.parser;

@SuppressWarnings( "serial" )
public class BadDelimeterException extends RuntimeException {

    public BadDelimeterException() {
        super();
    }

    public BadDelimeterException( String s ) {
        super( s );
    }

}
