package com.drariria.util.parser;

import java.io.InputStream;
import java.io.Reader;

/**
 * The lexer CSVParser reads its tokens from: the generated CSV lexer of the Ostermiller utilities,
 * with its delimiter and quote errors given as this package's exceptions.
 */
class CSVLexer extends com.Ostermiller.util.CSVLexer {

    CSVLexer(Reader in) {
        super(in);
    }

    CSVLexer(InputStream in) {
        super(in);
    }

    /**
     * Behaviour is the library's own. Only the exception type changes, keeping its message but not
     * the library exception as cause.
     */
    @Override
    public void changeDelimiter(char newDelim) throws BadDelimiterException {
        try {
            super.changeDelimiter(newDelim);
        } catch (com.Ostermiller.util.BadDelimiterException e) {
            throw new BadDelimiterException(e.getMessage());
        }
    }

    @Override
    public void changeQuote(char newQuote) throws BadQuoteException {
        try {
            super.changeQuote(newQuote);
        } catch (com.Ostermiller.util.BadQuoteException e) {
            throw new BadQuoteException(e.getMessage());
        }
    }
}
