package com.drariria.util.parser;

import java.io.IOException;

/**
 * A class for reading 'separated values' data.
 * 
 * <p>
 * <em>CSV</em> isn't a real standard, and as the name says, at first it was
 * just a means of exchanging data between comma oriented data base systems.
 * CSV isn't a fixed record/field width format rather fields are separated by a
 * <em>special</em> character which is 'COMMA' by default.
 * <p>
 * The format allows for any non-null character to serve as a value separating
 * token. Fields are quoted in case they contain whitespace or the separator
 * character. Quoted fields also permit inclusion of the quote character by
 * doubling it.
 * <p>
 * <em>Examples:</em>
 * <p>
 * 
 * <pre>
 *  a,b,c --&gt; [a][b][c] "f1 , f2" ,28,05 Jul 1959 --&gt; [f1 , f2][28][05 Jul 1959]
 * 
 * </pre>
 * 
 * <p>
 * This class permits the reading of these character separated values and treat
 * them as distinct <code>String</code> values the members of which can be
 * iterated, or otherwise scrutinised by an application at will.
 */
public interface CSVParse {
    /**
     * Returns the next token. When reading and parsing CSV data from some input
     * stream this method returns <code>null</code> at the end of file.
     * 
     * <p>
     * This method can be used as the main method for iterating over values of
     * the CSV file. When the data is a single blank line (data file has an
     * ending blank line), then the input record is evaluated as having zero
     * items that must not be interpreted as an empty string.
     * 
     * @return The next value from the current input line else
     *         <code>null</code>.
     * 
     * @exception IOException  
     *                thrown on any I/O error reading input.
     **/
    String nextValue() throws IOException;

    /**
     * This returns the last line number that CSV data was read from. If there
     * is no current parse then -1 is returned.
     * 
     * @return the last line number parsed else -1.
     */
    int lastLineNumber();

    /**
     * This returns an un-quoted and un-delimited single line of input
     * represented as several strings. If an empty line is read then the
     * returned array is empty - this is not the same as a <code>null</code>
     * array.
     * 
     * @return the array of values read from a line else <code>null</code> on
     *         end of file or read error.
     * 
     * @exception IOException  
     *                thrown on any I/O error reading input.
     */
    String[] getLine() throws IOException;

    /**
     * This returns the last line number that CSV data was read from. If there
     * is no current parse then -1 is returned.
     * 
     * @return the last line number parsed else -1.
     */
    int getLastLineNumber();

    /**
     * This returns an array of objects that represent the line and value
     * indexed values parsed.
     * 
     * @return a <code>String[][]</code> of all values from the input else if,
     *         on EOF or error, <code>null</code>
     * 
     * @exception IOException  
     *                thrown on any I/O error reading input.
     */
    String[][] getAllValues() throws IOException;

    /**
     * This method allows redefinition of the value separator.
     * 
     * @param ch  
     *            the character to use as the value separator.
     * @exception BadDelimiterException 
     *                thrown if an attempt is made to set the delimiter to ' ',
     *                '\'' or '"' as this conflicts with the value scanning
     *                state.
     */
    void changeDelimiter(char ch) throws BadDelimiterException;

    /**
     * This method allows redefinition of the quote character.
     * 
     * @param ch  
     *            the character to use as the quote marker.
     * @exception BadQuoteException 
     *                thrown if an attempt is made to set the quote to ' ', ',',
     *                '\'' or '"' as these conflict with the value scanning
     *                state.
     */
    void changeQuote(char ch) throws BadQuoteException;

    /**
     * Closes the underlying Reader.
     * 
     * @exception IOException  
     *                thrown on any error closing the input.
     */
    void close() throws IOException;

}
