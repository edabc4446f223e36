/*
 * Turns lines of program source into HTML list items with syntax colouring, using a language
 * description read from an XML element. The constructor loads case sensitivity, quote and escape
 * characters, delimiters, and tables for line comments, block comments, user words and keywords.
 * parse sends each line through parseLine, a character-by-character state machine that wraps each
 * finished token in the prefix and suffix configured for its kind. The token state (curType,
 * quote, comment) is held in fields and survives between lines, so a block comment, or a string
 * when break is set, can continue onto the next line.
 */
package com.drariria.util.html;

import com.drariria.KingleException;
import com.drariria.util.Factory;
import com.drariria.util.Strings;

import electric.xml.Document;
import electric.xml.Element;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public class ScriptParser
  implements Parser
{
  /**
   * When false, keywords are stored and looked up in upper case, so keyword matching ignores case.
   */
  private final boolean isCase;
  /**
   * Maps each keyword to a two-element array {prefix, suffix} that is shared by its whole keyword
   * group.
   */
  private final Map keywords;
  private final String delimiter;
  private final char quote1;
  private final char quote2;
  /**
   * When set, a quoted string still open at the end of a line stays open on the next line;
   * otherwise it is closed at the line end.
   */
  private final boolean isBreak;
  private final char escape;
  /**
   * Holds the quote character that opened the current string, or 0 when no string is open.
   */
  private char quote = '\000';
  private final String[][] users;
  /**
   * Index into users of the user word being collected, or -1; userWordStyle reads it and the
   * caller then resets it.
   */
  private int userWord = -1;

  private final String[][] comments;
  /**
   * Index of the open block comment; isEndComment and commentStyle depend on it being set by
   * isComment first.
   */
  public int comment = -1;

  private final String[][] line_comments;
  public int lineComment = -1;

  /**
   * Column in the current line where the end tag was found; parseLine sets it and parse consumes
   * it and resets it to -1.
   */
  private int stop = -1;
  private int curType = NONTYPE;

  public ScriptParser(Element root)
  {
    Element prop = root.getElement("properties");
    // A NullPointerException while reading these attributes, for example from a null value, is
    // rethrown as KingleException carrying the root's name.
    try {
      this.isCase = prop.getAttribute("case").equals("1");
      this.isBreak = prop.getAttribute("break").equals("1");
      // escape and quote2 are optional and become 0 when the attribute is null.
      this.escape = (prop.getAttribute("escape") == null ? 0 : prop.getAttribute("escape").charAt(0));
      this.quote1 = prop.getAttribute("quote1").charAt(0);
      this.quote2 = (prop.getAttribute("quote2") == null ? 0 : prop.getAttribute("quote2").charAt(0));
      this.delimiter = prop.getAttribute("delimiter");
    }
    catch (NullPointerException ex) {
      throw new KingleException(root.getAttribute("name") + " XML [Properties] 配置错误! ", ex);
    }

    Element commentLine = root.getElement("comment_line");
    int len = commentLine.getChildNodes().getLength();

    this.line_comments = new String[len][3];
    for (int i = 0; i < len; i++) {
      // Children are fetched with index i + 1, so this loop reads positions 1 through len.
      Element c = commentLine.getElementAt(i + 1);
      this.line_comments[i][0] = c.getAttribute("tag");
      this.line_comments[i][1] = c.getAttribute("perfix");
      this.line_comments[i][2] = c.getAttribute("suffix");
    }

    Element comment = root.getElement("comment");
    len = comment.getChildNodes().getLength();

    this.comments = new String[len][4];
    for (int i = 0; i < len; i++) {
      Element c = comment.getElementAt(i + 1);
      this.comments[i][0] = c.getAttribute("tagStart");
      this.comments[i][1] = c.getAttribute("tagEnd");
      this.comments[i][2] = c.getAttribute("perfix");
      this.comments[i][3] = c.getAttribute("suffix");
    }

    Element user = root.getElement("users");
    len = user.getChildNodes().getLength();

    this.users = new String[len][3];
    for (int i = 0; i < len; i++) {
      Element c = user.getElementAt(i + 1);
      this.users[i][0] = c.getAttribute("tag");
      this.users[i][1] = c.getAttribute("perfix");
      this.users[i][2] = c.getAttribute("suffix");
    }

    Element key = root.getElement("keywords");
    len = key.getChildNodes().getLength();

    this.keywords = Factory.newHashMap();
    for (int i = 0; i < len; i++) {
      Element c = key.getElementAt(i + 1);
      // Words are comma-separated; a word that appears again overwrites the earlier entry's
      // styling.
      String[] css = { c.getAttribute("perfix"), c.getAttribute("suffix") };
      String[] words = c.getAttribute("words").split(",");
      for (int j = 0; j < words.length; j++) {
        if (!this.isCase) {
          words[j] = words[j].toUpperCase();
        }
        this.keywords.put(words[j], css);
      }
    }
  }

  public String[] parse(String[] source, char[] endTag, StringBuffer html)
  {
    for (int i = 0; i < source.length; i++) {
      String curLine = source[i];
      html.append(lineStyle(parseLine(curLine.toCharArray(), endTag)));
      if (this.stop != -1) {
        source[i] = curLine.substring(this.stop);
        this.stop = -1;
        String[] re = new String[source.length - i];
        System.arraycopy(source, i, re, 0, re.length);
        return re;
      }
    }
    return new String[0];
  }

  private String parseLine(char[] source, char[] endTag)
  {
    // An empty line returns without touching state, so an open comment or string carries over to
    // the next line.
    if (source.length == 0) return "";
    int start = 0;
    int end = source.length;
    StringBuffer lineBuffer = new StringBuffer(end * 2);
    StringBuffer wordBuffer = new StringBuffer();

    char curChar = 0;
    for (int i = start; i < end; i++) {
      curChar = source[i];

      if (this.curType == NONTYPE) {
        // The end tag is checked only between tokens, so a tag inside a string or comment does not
        // stop parsing.
        if (isEndTag(source, i, endTag)) {
          this.stop = i;
          return lineBuffer.toString();
        }

        String _word = isComment(source, i);
        if (_word != null) {
          this.curType = COMMENT;
          wordBuffer.append(_word);
          // Skip the rest of the start tag; the -1 offsets the loop's i++.
          i += _word.length() - 1;
        } else {
          _word = isLineComment(source, i);

          if (_word != null) {
            // A line comment takes the rest of the line, so the method returns here and never
            // reaches the end-of-line flush.
            lineBuffer.append(lineCommentStyle(_word));
            this.lineComment = -1;

            return lineBuffer.toString();
          }

          if (curChar == this.quote1) {
            this.quote = this.quote1;
          }
          else if (curChar == this.quote2) {
            this.quote = this.quote2;
          }
          // A quote character opens a QUOTE token, except when it is not at column 0 and is
          // escaped. Any other character is tried as a user word, then as a word character, and
          // otherwise emitted alone after HTML conversion.
          if ((this.quote == 0) || ((i != 0) && (this.escape != -1) && (!isEscape(source, i )))) {
            _word = isUserWord(source, i);
            if (_word != null) {
              this.curType = STRING;
              wordBuffer.append(_word);
              i += _word.length() - 1;
            } else if (isWord(curChar)){
              this.curType = STRING;
              wordBuffer.append(curChar);
            } else {
              lineBuffer.append(Strings.convertHTML(String.valueOf(curChar)));
            }
          } else {
            this.curType = QUOTE;
            wordBuffer.append(curChar);
          }
        }

      }
      else if (this.curType == STRING) {
        if (isWord(curChar)) {
          wordBuffer.append(curChar);
        } else {
          if (this.userWord != -1) {
            lineBuffer.append(userWordStyle(wordBuffer.toString()));
            this.userWord = -1;
          } else {
            lineBuffer.append(wordStyle(wordBuffer.toString()));
          }

          wordBuffer.delete(0, wordBuffer.length());
          this.curType = NONTYPE;
          // Step back so the delimiter that ended the word is handled again in the NONTYPE state.
          i--;
        }
      }
      else if (this.curType == QUOTE) {
        // Closes only on the same character that opened the string and only when it is unescaped.
        // Example with escape \: in "a\"b" the middle quote has one backslash before it and does
        // not close; the last quote has none and closes.
        if ((curChar == this.quote) && ((i == 0) || (isEscape(source, i)))) {
          lineBuffer.append(quoteStyle(wordBuffer.append(curChar).toString()));

          wordBuffer.delete(0, wordBuffer.length());
          this.quote = 0;
          this.curType = NONTYPE;
        } else {
          wordBuffer.append(curChar);
        }
      }
      else if (this.curType == COMMENT) {
        String _word = isEndComment(source, i);
        if (_word != null) {
          // Advance past the end tag; the -1 again offsets the loop increment.
          i += _word.length() - 1;
          lineBuffer.append(commentStyle(wordBuffer.append(_word).toString()));

          wordBuffer.delete(0, wordBuffer.length());
          this.comment = -1;
          this.curType = NONTYPE;
        } else {
          wordBuffer.append(curChar);
        }
      }
    }

    // Flush whatever token is unfinished at the end of the line. A COMMENT keeps its state and
    // index, so the next line resumes inside it.
    if (this.curType == STRING) {
      if (this.userWord != -1) {
        lineBuffer.append(userWordStyle(wordBuffer.toString()));
        this.userWord = -1;
      } else {
        lineBuffer.append(wordStyle(wordBuffer.toString()));
      }
      this.curType = NONTYPE;
    } else if (this.curType == QUOTE) {
      lineBuffer.append(quoteStyle(wordBuffer.toString()));
      if (!this.isBreak) {
        this.quote = 0;
        this.curType = NONTYPE;
      }
    } else if (this.curType == COMMENT) {
      lineBuffer.append(commentStyle(wordBuffer.toString()));
    }

    return lineBuffer.toString();
  }

  protected String lineStyle(String text)
  {
    // Each line becomes an unclosed <li> followed by the platform line separator; the caller
    // supplies the surrounding list, as main does with <ol>.
    return "<li>" + text + LINESEPARATOR;
  }

  protected String commentStyle(String text)
  {
    return this.comments[this.comment][2] + Strings.convertHTML(text) + this.comments[this.comment][3];
  }

  protected String lineCommentStyle(String text)
  {
    return this.line_comments[this.lineComment][1] + Strings.convertHTML(text) + this.line_comments[this.lineComment][2];
  }

  protected String userWordStyle(String text)
  {
    return this.users[this.userWord][1] + Strings.convertHTML(text) + this.users[this.userWord][2];
  }

  protected String wordStyle(String text)
  {
    String key = text;
    if (!this.isCase) key = text.toUpperCase();

    // Words that are not keywords get HTML escaping only.
    String[] css = (String[])this.keywords.get(key);

    if (css == null) return Strings.convertHTML(text);
    return css[0] + Strings.convertHTML(text) + css[1];
  }

  protected String quoteStyle(String text)
  {
    return "<font color=#FF00FF>" + Strings.convertHTML(text) + "</font>";
  }

  // true when the char at index is preceded by an even number of escape chars
  private boolean isEscape(char[] source, int index)
  {
    // Counts the escape characters just before index. Example: for \\" the count is 2 and the
    // result is true; for \" the count is 1 and the result is false.
    int count = 0;
    while ((index > 0) && (source[(--index)] == this.escape)) {
      count++;
    }
    if (count % 2 == 1) return false;

    return true;
  }

  private String isLineComment(char[] source, int index)
  {
    int len = this.line_comments.length;
    for (int i = 0; i < len; i++) {
      if (isEndTag(source, index, this.line_comments[i][0].toCharArray())) {
        this.lineComment = i;
        // The returned text runs from the tag to the end of the line.
        return new String(source, index, source.length - index);
      }
    }
    return null;
  }

  private String isEndComment(char[] source, int index)
  {
    if (isEndTag(source, index, this.comments[this.comment][1].toCharArray())) {
      return this.comments[this.comment][1];
    }
    return null;
  }

  private String isComment(char[] source, int index)
  {
    int len = this.comments.length;
    for (int i = 0; i < len; i++) {
      // The first matching start tag wins, so XML order matters when one tag is a prefix of
      // another.
      if (isEndTag(source, index, this.comments[i][0].toCharArray())) {
        this.comment = i;
        return this.comments[i][0];
      }
    }
    return null;
  }

  private String isUserWord(char[] source, int index)
  {
    int len = this.users.length;
    for (int i = 0; i < len; i++) {
      if (isEndTag(source, index, this.users[i][0].toCharArray())) {
        this.userWord = i;
        return this.users[i][0];
      }
    }
    return null;
  }

  /**
   * Tests whether endTag occurs at index; an empty tag never matches, so passing new char[0] turns
   * off stopping.
   */
  private boolean isEndTag(char[] source, int index, char[] endTag)
  {
    int len = endTag.length;
    if ((len == 0) || (index + len > source.length))
      return false;
    int i = index;
    for (int j = 0; j < len; j++) {
      if (source[i] != endTag[j]) {
        return false;
      }
      i++;
    }

    return true;
  }

  /**
   * A word character is any character that is neither whitespace nor listed in the delimiter
   * string.
   */
  private boolean isWord(char c)
  {
    if (Character.isWhitespace(c))
      return false;
    if (this.delimiter.indexOf(c) != -1)
      return false;
    return true;
  }

  /**
   * Demo that loads the Java.xml resource beside this class, reads a text file line by line,
   * colours it and writes an HTML page wrapped in <pre><ol>.
   */
  public static void main(String[] arg)
  {
    Element root = null;
    try {
      root = new Document(ScriptParser.class.getResourceAsStream("Java.xml")).getRoot();
    }
    catch (Exception e) {
    }
    ScriptParser sp = new ScriptParser(root);
    ArrayList list = new ArrayList();
    try
    {
      BufferedReader reader = new BufferedReader(new FileReader("H:\\kingle\\lib\\com\\kinglib\\component\\ConPool.java"));
      PrintWriter writer = new PrintWriter(new FileWriter("d:\\g.htm"));
      String line = reader.readLine();
      while (line != null) {
        list.add(line); line = reader.readLine();
      }
      reader.close();

      String[] source = new String[list.size()];
      list.toArray(source);
      StringBuffer sb = new StringBuffer();
      // With an empty end tag the whole file is processed, and the returned remainder is ignored.
      sp.parse(source, new char[0], sb);

      writer.println("<pre><ol>");
      writer.print(sb);
      writer.println("</ol></pre>");
      writer.close();
    }
    catch (IOException e)
    {
    }
  }
}
