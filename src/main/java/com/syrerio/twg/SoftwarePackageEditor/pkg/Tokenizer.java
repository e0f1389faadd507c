package com.syrerio.twg.SoftwarePackageEditor.pkg;

/**
 * Splits a text at a delimiter, keeping empty fields: "a,,b" gives "a", "", "b", then null.
 */
public class Tokenizer
{
  private final String _text;
  private final char _delim;
  private int _pos = 0;

  public Tokenizer(String text, char delimiter)
  {
    _text = text;
    _delim = delimiter;
  }

  /** @return the next field, or null when there is none left */
  public String nextToken()
  {
    if (_pos > _text.length())
      return null;
    int end = _text.indexOf(_delim, _pos);
    if (end < 0)
      end = _text.length();
    String t = _text.substring(_pos, end);
    _pos = end + 1;
    return t;
  }
}
