package com.drariria.util.html;

/**
 * 把html代码转化成html格式化代码片段
 */
public interface Parser
{
  /**
   * Token-state codes of ScriptParser (-1 none, 0 word, 1 quoted string, 2 block comment).
   */
  int NONTYPE = -1;
  int STRING = 0;
  int QUOTE = 1;
  int COMMENT = 2;
  Object LINESEPARATOR = System.getProperty("line.separator", "\n");

  /**
   * Appends highlighted lines to html; returns the unconsumed lines starting at the line holding
   * endTag, or an empty array when none is found.
   */
  String[] parse(String[] source, char[] endTag, StringBuffer html);
}
