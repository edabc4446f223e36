package com.drariria.util.parser;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Takes an input stream representing lines of comma-separated lines and
 * returns an array of strings with the values separated by the comma.
 * <p>The parser can be configured to:<br>
 * <ul><li>Use other delimiters besides the comma</li>
 * <li>Understand backslash escapes</li>
 * <li>Skip comments</ul>
 */

public class CSVParser implements CSVParse
{
    /**
     * An input stream used to initialize
     * the <code>CSVLexer</code> in this class
     */
    private InputStream inStream;

    /**
     * A reader used to initialize the <code>CSVLexer</code>
     * in this class
     */
    private Reader inReader;

    /**
     * Use the parser to completely tokenize a CSV input line.
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param in <code>Reader</code> to read and tokenize
     * @return an array of string values or <code>null</code>
     * @throws <code>java.io.IOException</code>
     */
    public static String[][] parse ( Reader in ) throws IOException
    {
        CSVParser p = new CSVParser ( in );
        return p.getAllValues();
    }

    /**
     * Use the parser to completely tokenize a CSV input line.
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param in <code>Reader</code> to read and tokenize
     * @return an array of string values or <code>null</code>
     * @throws <code>java.io.IOException</code>
     * @throws <code>BadDelimiterException</code>
     */
    public static String[][] parse ( Reader in, char delimiter )
        throws IOException, BadDelimiterException
    {
        CSVParser p = new CSVParser ( in, delimiter );
        return p.getAllValues();
    }

    /**
     * Use the parser to completely tokenize a CSV input line.
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param in <code>Reader</code> to read and tokenize
     * @return an array of string values or <code>null</code>
     * @throws <code>java.io.IOException</code>
     * @throws <code>BadDelimiterException</code>
     */
    public static String[][] parse (
        Reader in, char delimiter, String escapes,
        String replacements, String commentDelims )
        throws IOException, BadDelimiterException
    {
        CSVParser p = new CSVParser (
            in, delimiter, escapes, replacements, commentDelims );

        return p.getAllValues();
    }

    /**
     * Use the parser to completely tokenize a CSV input line.
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param in <code>Reader</code> to read and tokenize
     * @return an array of string values or <code>null</code>
     * @throws <code>java.io.IOException</code>
     */
    public static String[][] parse (
        Reader in, String escapes,
        String replacements, String commentDelims )
        throws IOException
    {
        CSVParser p = new CSVParser (
            in, escapes, replacements, commentDelims );

        return p.getAllValues();
    }

    /**
     * Use the parser to completely tokenize a CSV input line.
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param s <code>String</code> to tokenize
     * @return an array of string values or <code>null</code>
     */
    public static String[][] parse ( String s )
    {
        try
            {
                CSVParser p = new CSVParser ( new StringReader ( s ) );
                return p.getAllValues();
            }
        catch ( IOException x )
            {
                return null;
            }
    }

    /**
     * Use the parser to completely tokenize a CSV input line
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param s <code>String</code> to tokenize
     * @return an array of string values or <code>null</code>
     * @throws <code>BadDelimiterException</code>
     */
    public static String[][] parse ( String s, char delimiter )
        throws BadDelimiterException
    {
        try
            {
                CSVParser p = new CSVParser ( new StringReader ( s ), delimiter );
                return p.getAllValues();
            }
        catch ( IOException x )
            {
                return null;
            }
    }

    /**
     * Use the parser to completely tokenize a CSV input line.
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param s <code>String</code> to tokenize
     * @return an array of string values or <code>null</code>
     * @throws <code>BadDelimiterException</code>
     */
    public static String[][] parse (
        String s, char delimiter, String escapes,
        String replacements, String commentDelims )
        throws BadDelimiterException
    {
        try
            {
                CSVParser p = new CSVParser (
                    new StringReader ( s ), delimiter, escapes,
                    replacements, commentDelims );

                return p.getAllValues();
            }
        catch ( IOException x )
            {
                return null;
            }
    }

    /**
     * Use the parser to completely tokenize a CSV input line.
     * This method does not save the split output in the class
     * so it is suitable to be used as a static method.
     *
     * @param s <code>String</code> to tokenize
     * @return an array of string values or <code>null</code>
     */
    public static String[][] parse (
        String s, String escapes,
        String replacements, String commentDelims )
    {
        try
            {
                CSVParser p = new CSVParser (
                    new StringReader ( s ), escapes,
                    replacements, commentDelims );

                return p.getAllValues();
            }
        catch ( IOException x )
            {
                return null;
            }
    }

    private int lastLine = -1;
    private CSVLexer lexer;
    private int lineCache;
    private String tokenCache;

    /**
     * Initialize the parser to use defaults
     */
    public CSVParser ( InputStream inStream )
    {
        this.inStream = inStream;
        lexer = new CSVLexer ( inStream );
    }

    /**
     * Initialize the parser from an input stream but
     * sets the non-default delimiter character.
     *
     * @param in the <code>InputStream</code> to read from
     * @param delimiter a character representing the delimiter
     * @throws <code>BadDelimiterException</code>
     */
    public CSVParser ( InputStream in, char delimiter )
        throws BadDelimiterException
    {
        this.inStream = in;
        lexer = new CSVLexer ( in );
        changeDelimiter ( delimiter );
    }

    /**
     * Initialize the parser from an input stream and
     * configure non-default parameters of the parser
     *
     * @param in the <code>InputStream</code> to read from
     * @param delimiter a character representing the delimiter
     * @param escapes a string of characters being escaped
     * @param replacements a string of characters representing the replacements
     *                     of the escaped characters
     * @param commentDelims a string of characters representing comment start characters
     * @throws <code>BadDelimiterException</code>
     */
    public CSVParser (
        InputStream in, char delimiter, String escapes,
        String replacements, String commentDelims )
        throws BadDelimiterException
    {
        this.inStream = in;
        lexer = new CSVLexer ( in );
        setEscapes ( escapes, replacements );
        setCommentStart ( commentDelims );
        changeDelimiter ( delimiter );
    }

    /**
     * Initialize the parser from an input stream and
     * configure non-default parameters of the parser
     *
     * @param in the <code>InputStream</code> to read from
     * @param escapes a string of characters being escaped
     * @param replacements a string of characters representing the replacements
     *                     of the escaped characters
     * @param commentDelims a string of characters representing comment start characters
     */
    public CSVParser (
        InputStream in, String escapes,
        String replacements, String commentDelims )
    {
        this.inStream = in;
        lexer = new CSVLexer ( in );
        setEscapes ( escapes, replacements );
        setCommentStart ( commentDelims );
    }

    /**
     * Initialize the CSV parser from a reader
     *
     * @param in <code>Reader</code> object to read from
     */
    public CSVParser ( Reader in )
    {
        this.inReader = in;
        lexer = new CSVLexer ( in );
    }

    /**
     * Initialize the CSV parser from input reader
     * but sets the non-default delimiter character.
     *
     * @param in an <code>Reader</code> object to read from
     * @param delimiter a character representing the delimiter
     * @throws <code>BadDelimiterException</code>
     */
    public CSVParser ( Reader in, char delimiter )
        throws BadDelimiterException
    {
        this.inReader = in;
        lexer = new CSVLexer ( in );
        changeDelimiter ( delimiter );
    }

    /**
     * Initialize the parser from an input reader and
     * configure non-default parameters of the parser
     *
     * @param in the <code>Reader</code> to read from
     * @param delimiter a character representing the delimiter
     * @param escapes a string of characters being escaped
     * @param replacements a string of characters representing the replacements
     *                     of the escaped characters
     * @param commentDelims a string of characters representing comment start characters
     * @throws <code>BadDelimiterException</code>
     */
    public CSVParser (
        Reader in, char delimiter, String escapes,
        String replacements, String commentDelims )
        throws BadDelimiterException
    {
        this.inReader = in;
        lexer = new CSVLexer ( in );
        setEscapes ( escapes, replacements );
        setCommentStart ( commentDelims );
        changeDelimiter ( delimiter );
    }

    /**
     * Initialize the parser from an input reader and
     * configure non-default parameters of the parser
     *
     * @param in the <code>Reader</code> to read from
     * @param escapes a string of characters being escaped
     * @param replacements a string of characters representing the replacements
     *                     of the escaped characters
     * @param commentDelims a string of characters representing comment start characters
     */
    public CSVParser (
        Reader in, String escapes,
        String replacements, String commentDelims )
    {
        this.inReader = in;
        lexer = new CSVLexer ( in );
        setEscapes ( escapes, replacements );
        setCommentStart ( commentDelims );
    }

    /**
     * Changes this parser's token delimiter to some other character.<p>
     *
     * This overrides any previous delimiters that have been set.
     *
     * @param newDelim the new delimiter character for this CSV parser.
     * @throws BadDelimiterException if this CSV parser is using a quoting
     * character that matches the new delimiter, or if a carriage return
     * or newline character is used.
     */
    @Override
    public void changeDelimiter ( char newDelim )
        throws BadDelimiterException
    {
        lexer.changeDelimiter ( newDelim );
    }

    /**
     * Changes this parser's quoting character to some other character.
     *
     * @param newQuote the new quoting character for this CSV parser.
     * @throws BadQuoteException if this CSV parser is using a delimiting
     * character that matches the new quoting character.
     */
    @Override
    public void changeQuote ( char newQuote )
        throws BadQuoteException
    {
        lexer.changeQuote ( newQuote );
    }

    /**
     * Close the reader that generated the tokens that is
     * being parsed.
     *
     * @throws <code>IOException</code>
     */
    @Override
    public void close ()
        throws IOException
    {
        if ( inStream != null )
            {
                inStream.close();
            }
        if ( inReader != null )
            {
                inReader.close();
            }
    }

    /**
     * Return all values in a double matrix;
     *
     * @return a string matrix with all the tokens, or <code>null</code> if there are none.
     */
    @Override
    public String[][] getAllValues ()
        throws IOException
    {
        String[] line;

        ArrayList<String[]> v = new ArrayList<String[]> ();

        while ( (line = getLine ()) != null)
            {
                v.add ( line );
            }
        if ( v.size () == 0 )
            {
                return null;
            }
        String[][] result = new String[v.size ()][];
        return v.toArray ( result );
    }

    /**
     * Return the line number of the last line where
     * data was parsed from.
     *
     * @return the last line number of this parser
     */
    @Override
    public int getLastLineNumber ()
    {
        return lastLine;
    }

    /**
     * Return the tokens of the next line.
     *
     * @return a string array that contains all the tokens of the line,
     *         or <code>null</code> at the end of input.
     */
    @Override
    public String[] getLine ()
        throws IOException
    {
        int lineNumber = -1;

        ArrayList<String> v = new ArrayList<String> ();
        if ( tokenCache != null )
            {
                v.add ( tokenCache );
                lineNumber = lineCache;
            }
        while
            (
             ( tokenCache = lexer.getNextToken () ) != null &&
             ( lineNumber == -1 || lexer.getLineNumber () == lineNumber )
            )
            {
                v.add ( tokenCache );
                lineNumber = lexer.getLineNumber ();
            }

        if ( v.size () == 0 )
            {
                return null;
            }
        lastLine = lineNumber;
        lineCache = lexer.getLineNumber ();

        String[] result = new String[v.size ()];
        return v.toArray ( result );
    }

    /**
     * Insert the parsed data set into the table named in its first row.
     */
    public boolean insert ( Lanbeza lanbeza )
        throws Exception
    {
        String[][] content = getAllValues ();
        if ( content == null || content.length <= 3 )
            {
                showMessage ( lanbeza, "录入的文件中没有数据!" );
                return false;
            }
        Connection con = null;
        MetaTable mt = null;
        String sqlString = "";
        String table = "", conString = "";
        String pmk = "", pmkString = "";
        String[] dataType = new String[content[0].length];
        String[] dataRestriction = new String[content[0].length];
        String[] notNull = new String[content[0].length];
        String[] isPrimaryKey = new String[content[0].length];
        String[] specialSet = new String[content[0].length];
        String[] columnName = new String[content[0].length];
        String[] row = null;

        String[][] data = new String[content.length - 3][content[0].length];

        for ( int i = 0; i < 3; i++ )
            {
                row = content[i];
                if ( i == 0 ) //主连接和表
                    {
                        String[] firstColumn = row[0].split ( ":" );
                        conString = firstColumn[0];
                        con = lanbeza.getConnection ( firstColumn[0] );

                        table = firstColumn[2];
                        mt = MetaFactory.getObject ( conString, table );
                    }
                else if ( i == 1 )
                    {
                        StringBuffer cols = new StringBuffer ();
                        StringBuffer values = new StringBuffer ();
                        String[] oneColumn = null;
                        for ( int ii = 0; ii < row.length; ii++ )
                            {
                                oneColumn = row[ii].split ( ":" );
                                if ( mt == null || mt.getColumnByName ( oneColumn[1] ) == null )
                                    {
                                        showMessage ( lanbeza, "录入的文件中的表或列不存在!" );
                                        return false;
                                    }
                                columnName[ii] = oneColumn[1];
                                dataType[ii] = oneColumn[2];
                                notNull[ii] = oneColumn[3];
                                isPrimaryKey[ii] = oneColumn[4];
                                specialSet[ii] = oneColumn[5];

                                if ( dataType[ii].equals ( "smalldatetime" ) )
                                    {
                                        if ( specialSet[ii].equals ( "3" ) )
                                            {
                                                values.append ( "$str_date(?,111)," );
                                            }
                                        else if ( specialSet[ii].equals ( "5" ) )
                                            {
                                                values.append ( "$str_date(?,111)," );
                                            }
                                        else if ( specialSet[ii].equals ( "8" ) || specialSet[ii].equals ( "9" ) )
                                            {
                                                values.append ( "$str_date(?,113)," );
                                            }
                                        else
                                            {
                                                values.append ( "$str_date(?,111)," );
                                            }
                                    }
                                else
                                    {
                                        values.append ( "?," );
                                    }

                                cols.append ( oneColumn[1] ).append ( "," );
                                if ( isPrimaryKey[ii].equals ( "1" ) )
                                    {
                                        if ( dataType[ii].equals ( "smalldatetime" ) )
                                            {
                                                if ( specialSet[ii].equals ( "3" ) )
                                                    {
                                                        pmk += "||'::'||$date_str(" + columnName[ii] + ",117)";
                                                    }
                                                else if ( specialSet[ii].equals ( "5" ) )
                                                    {
                                                        pmk += "||'::'||$date_str(" + columnName[ii] + ",118)";
                                                    }
                                                else if ( specialSet[ii].equals ( "7" ) || specialSet[ii].equals ( "8" ) )
                                                    {
                                                        pmk += "||'::'||$date_str(" + columnName[ii] + ",116)";
                                                    }
                                                else
                                                    {
                                                        pmk += "||'::'||$date_str(" + columnName[ii] + ",111)";
                                                    }
                                            }
                                        else if ( dataType[ii].equals ( "int" ) || dataType[ii].equals ( "float" ) )
                                            {
                                                pmk += "||'::'||$num_str(" + columnName[ii] + ")";
                                            }
                                        else
                                            {
                                                pmk += "||'::'||" + columnName[ii];
                                            }
                                    }
                            }

                        sqlString = "insert into $[" + conString + "]." + table + " (" + cols.toString ().substring ( 0, cols.length () - 1 ) + ")" +
                            " values (" + values.toString ().substring ( 0, values.length () - 1 ) + ")";
                    }
                else if ( i == 2 )
                    {
                        //dataRestriction
                        String[] oneColumn = null;
                        for ( int ii = 0; ii < row.length; ii++ )
                            {
                                dataRestriction[ii] = row[ii];
                            }
                    }
            }
        pmk = pmk.substring ( 8, pmk.length () );
        for ( int i = 3; i < content.length; i++ )
            {
                //check data
                row = content[i];
                int ii = 0;
                String v = null;
                try
                    {
                        for ( ; ii < row.length; ii++ )
                            {
                                v = row[ii].trim ();
                                //非空检查
                                if ( v.length () == 0 )
                                    {
                                        if ( notNull[ii].equals ( "1" ) )
                                            {
                                                throw new Exception ( "不能为空" );
                                            }
                                    }
                                else
                                    {
                                        //格式检查
                                        try
                                            {
                                                if ( dataType[ii].equals ( "int" ) )
                                                    {
                                                        Integer.parseInt ( v );
                                                    }
                                                else if ( dataType[ii].equals ( "float" ) )
                                                    {
                                                        Float.parseFloat ( v );
                                                    }
                                                else if ( dataType[ii].equals ( "smalldatetime" ) || dataType[ii].equals ( "datetime" ) )
                                                    {
                                                        //datetime
                                                    }
                                                else if ( dataType[ii].equals ( "char" ) || dataType[ii].equals ( "varchar" ) )
                                                    {
                                                        if ( v.length () > Integer.parseInt ( dataRestriction[ii] ) )
                                                            {
                                                                throw new Exception ();
                                                            }
                                                    }
                                            }
                                        catch ( Exception e )
                                            {
                                                e.printStackTrace ();
                                                throw new Exception ( "格式不正确" );
                                            }
                                    }

                                //数据替换
                                if ( dataType[ii].equals ( "smalldatetime" ) )
                                    {
                                        if ( specialSet[ii].equals ( "3" ) )
                                            {
                                                if ( !v.equals ( "" ) )
                                                    {
                                                        v += "/01";
                                                    }
                                            }
                                        else if ( specialSet[ii].equals ( "5" ) )
                                            {
                                                if ( !v.equals ( "" ) )
                                                    {
                                                        v += "/01/01";
                                                    }
                                            }
                                        else if ( specialSet[ii].equals ( "8" ) || specialSet[ii].equals ( "9" ) )
                                            {
                                                // drop the character at index 10
                                                if ( !v.equals ( "" ) )
                                                    {
                                                        v = v.substring ( 0, 10 ) + v.substring ( 11 );
                                                    }
                                            }
                                    }

                                data[i - 3][ii] = v;

                                if ( isPrimaryKey[ii].equals ( "1" ) )
                                    {
                                        pmkString += "::" + v;
                                    }
                            }
                        pmkString = pmkString.substring ( 2, pmkString.length () );
                    }
                catch ( Exception e )
                    {
                        e.printStackTrace ();
                        showMessage ( lanbeza, "录入数据失败!\n原因:第 " + (i + 1) + " 行 " + (char) ('A' + ii) + " 列数据" + e.getMessage () + "\n请更正后重新执行数据录入操作" );
                        return false;
                    }
            }
        content = null;
        try
            {
                con.setAutoCommit ( false );
                con.exec ( sqlString, data );
                con.commit ();
                lanbeza.print ( "<script>history.go(0)</script>" );
            }
        catch ( Exception e )
            {
                try
                    {
                        con.rollback ();
                        return false;
                    }
                catch ( Exception ee )
                    {
                        return false;
                    }
            }
        finally
            {
                try
                    {
                        con.setAutoCommit ( true );
                    }
                catch ( Exception e ) {}
            }

        return true;
    }

    /**
     * Return the line number of the last line where
     * data was parsed from. This method is required
     * by some of the components that do some multi-line
     * parsed. It allows them to know the line number where
     * the parser hit an error.
     *
     * @return the last line number of this parser
     */
    @Override
    public int lastLineNumber ()
    {
        return lastLine;
    }

    /**
     * Return the next string token used by this parser. This
     * method allows you to call separate <code>nextValue();</code>
     * calls on the parser to get specific parts of a line of
     * CSV data without the need to parse the line in a
     * separate tokenizer.
     *
     * @return the next token generated by this parser
     * @throws <code>IOException</code>
     */
    @Override
    public String nextValue ()
        throws IOException
    {
        if ( tokenCache == null )
            {
                tokenCache = lexer.getNextToken ();
                lineCache = lexer.getLineNumber ();
            }
        lastLine = lineCache;
        String result = tokenCache;
        tokenCache = null;
        return result;
    }

    /**
     * Set a list of delimiters characters. Tokens beginning with
     * any of these characters are assumed to be comment lines
     * and are ignored by the parser.
     *
     * @param commentDelims list of characters to be considered as comment delimiters
     */
    public void setCommentStart ( String commentDelims )
    {
        lexer.setCommentStart ( commentDelims );
    }

    /**
     * Turns one set of escaped characters into their
     * non-escaped forms on input.
     *
     * @param escapes characters being escaped
     * @param replacements characters to replace the escaped char with
     */
    public void setEscapes ( String escapes, String replacements )
    {
        lexer.setEscapes ( escapes, replacements );
    }

    private void showMessage( Lanbeza lanbeza, String message ) throws Exception
    {
        OutputStream out = lanbeza.getResponse().getOutputStream();
        String mess = message.replaceAll( "\"", "\\\\\"" );
        mess = mess.replaceAll( "\\n", "\\\\n" );
        out.write(("<script>alert(\"" + mess + "\");</script>").getBytes());
        out.close();
    }

    /**
     * The main method acts as a test. No inputs or arguments
     * are required to test this class.
     *
     * @param args (optional) the name of file to open and use as source of data
     */
    private static void main ( String[] args )
    {
        String[] t;

        try
            {
                InputStream in;
                if ( args.length > 0 )
                    {
                        File f = new File ( args[0] );
                        if ( ! f.exists () )
                            {
                                throw new IOException ( "Could not find " + args[0] );
                            }
                        if ( ! f.canRead () )
                            {
                                throw new IOException ( "Could not open " + args[0] );
                            }
                        in = new FileInputStream ( f );
                    }
                else
                    {
                        in = System.in;
                    }
                CSVParser p = new CSVParser ( in );
                p.setCommentStart ( "#;!" );
                p.setEscapes ( "nrtf", "\n\r\t\f" );
                while ( (t = p.getLine ()) != null)
                    {
                        for ( int i = 0; i < t.length; i++ )
                            {
                                System.out.print ( t[i] );
                                if ( i < (t.length - 1) )
                                    {
                                        System.out.print ( ", " );
                                    }
                            }
                        System.out.println ();
                    }
            }
        catch ( IOException e )
            {
                System.out.println ( e.getMessage () );
            }
    }
}
// CSVParser
