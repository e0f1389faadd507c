/*
 * Represents a monitor path as an ordered Vector of string levels plus a locale string, and
 * serializes it to and from an IntelByteBuffer. The record holds its length, a version byte, the
 * locale in a fixed 6-byte field, a level count, a table of 4-byte offsets, and then the level
 * strings those offsets point to. getIntelByteBufferSize must agree with writeIntelByteBuffer, and
 * the buffer constructor reads the same layout. The level methods change the Vector in place and
 * return this, so calls can be chained.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.monitor.TWGMonLocale;

import java.util.Locale;
import java.util.Vector;


public class TWGMonPath implements MonitorConstants, Cloneable
{
   public static final int TWGMONPATH_VERSION_1 = 1;

   public static final String PATH_SEPERATOR = ".";

  private String localeStr = null;

  private Vector path = null;

  private int version = 0;

  public TWGMonPath()
  {
    this(new Vector());
  }


  public TWGMonPath(java.util.Vector path)
  {
    this(path, null );
  }


 /**
  * A null or unusable locale ends up as "en" through setLocale.
  */
 public TWGMonPath(java.util.Vector path, Locale locale)
 {
   version = TWGMONPATH_VERSION_1;
   
   setLocale(locale);

   // The Vector is stored, not copied, so later changes the caller makes to it show up in this
   // path.
   this.path = path;
 }

  public TWGMonPath(IntelByteBuffer iBuf)
  {
    iBuf.GetOffset();
    
    iBuf.ReadLONG();

    version = iBuf.ReadCHAR();

    if ( version >= TWGMONPATH_VERSION_1 )
    {
      int currentOffset = iBuf.GetOffset();
      localeStr = new String(iBuf.ReadCompUnicode());
      // the locale occupies a fixed 6-byte field
      currentOffset = currentOffset + 2 + 4;
      
      iBuf.SetOffset(currentOffset);

      // The level count; the table of offsets for the levels starts right after it.
      int aMembers = iBuf.ReadLONG();

      currentOffset = iBuf.GetOffset();

      int pathOffsetInd = currentOffset;
      path = new java.util.Vector();

      for ( int i = 0; i < aMembers; i++ )
      {
        // Each table entry is read at an explicit position, and the string is then read at the
        // absolute buffer position stored in that entry.
        int pathOffset = iBuf.ReadLONG(pathOffsetInd);
        pathOffsetInd += 4;

        String pathMember = iBuf.ReadCompUnicode(pathOffset);

        path.addElement(pathMember);
      }
    }
  }


  public TWGMonPath addLevel( String pathMember)
  {
    path.addElement( pathMember );
    return this;
  }


  public TWGMonPath removeLastLevel()
  { 
    if (path.size() > 0)
    {
      path.removeElementAt( path.size() -1 );
    }

    return this;
  }


  public String getLastLevel()
  {
    String returnVal = null;
    
    if (path.size() > 0)
    {
      returnVal = getLevel( path.size() -1 );
    }

    return returnVal;
  }

  /**
   * On an empty path this only adds one level.
   */
  public TWGMonPath setLastLevel( String pathMember)
  {
    removeLastLevel();
    addLevel(pathMember);      
    return this;
  }


  public int getLevels()
  {
    return path.size();
  }


  public String getLevel(int level)
  {
    return (String)path.elementAt( level );
  }


  /**
   * This overloads equals(Object) rather than overriding it. It compares the levels one by one and
   * ignores the locale.
   */
  public boolean equals( TWGMonPath that )
  {
    boolean returnVal = true;

    if ( path.size() == that.path.size() )
    {
      for ( int index = 0; index < path.size(); index++ )
      {
        if ( ! path.elementAt( index ).equals(that.path.elementAt( index ) ))
        {
          returnVal = false;
          break;
        }
      }
    }
    else
    {
      returnVal = false;
    }

    return returnVal;
  }


  /**
   * Copies the given string, and a null argument makes new String throw NullPointerException.
   */
  public void setLocale(String locale)
  {
     localeStr = null;
     localeStr = new String(locale);
  }


  /**
   * Keeps only a two-letter language, and appends "_" and the country when the country is also two
   * letters, so French Canada gives "fr_CA". Any other locale becomes "en".
   */
  public void setLocale(Locale locale)
  {
    localeStr = null;

    if ( locale != null)
    {
      String lang = locale.getLanguage();
      String cnty = locale.getCountry();

      if ( lang.length() == 2)
      {
        localeStr = lang;

        if (cnty.length() == 2)
        {
          localeStr += "_" + cnty;
        }
      }
    }

    if ( localeStr == null)
    {
      localeStr = new String("en");
    }
  }


  public Locale getLocale()
  {
    return TWGMonLocale.getLocaleFromString(localeStr);
  }


  public String getLocaleAsString()
  {
    return localeStr;
  }


  public Vector getPathVector()
  {
    return path;
  }

  
 public void setPathVector(Vector path)
 {
   this.path = path;
 }



  public boolean isVersionOK()
  {
    return (version >= TWGMONPATH_VERSION_1?true:false);
  }

  public String toString()
  {
  String output = "";
     
    if ( path.size() == 0 )
    {
      output = "[Root]";
    }
    else
    {
      for (int index = 0; index < path.size(); index++)
      {
        output = output.concat("[");
        output = output.concat(getLevel(index));
        output = output.concat("]");
      }
    }

    return output;
  }

  /**
   * This must match what writeIntelByteBuffer writes.
   */
  public int getIntelByteBufferSize( )
  {
    int bufSize = 0;

    bufSize += 4;

    bufSize += 1;


    // Fixed locale field, matching the 6-byte step that the writer and the reader take.
    bufSize += 6;

    // The level count.
    bufSize += 4;

    int pathLevels = getLevels();


    if ( pathLevels == 0 )
    {
      // An empty path writes only its count of 0, already counted above.
    }
    else
    {
      for (int index = 0; index < pathLevels; index++)
      {
        String pathMember = getLevel( index );


        int memberLen = IntelByteBuffer.GetCompUnicodeLength( pathMember );

        // Each level adds a 4-byte offset entry plus its string bytes. For example, two levels of
        // 10 bytes each add 28 to the 15-byte base, giving 43.
        if ( memberLen > 0 )
        {

          bufSize += 4;
          bufSize += memberLen;
        }
      }
    }

    return bufSize;
  }



  public IntelByteBuffer writeIntelByteBuffer( IntelByteBuffer iBuf )
  {

    int offset = iBuf.GetOffset();

    int bufSize = getIntelByteBufferSize();
    // The length written here is the computed size, before any other field is written.
    iBuf.WriteLONG( bufSize );

    iBuf.WriteCHAR ( (byte)1);

    offset = iBuf.GetOffset();

    iBuf.WriteCompUnicode( localeStr );

    // the locale occupies a fixed 6-byte field
    offset += 6;

    iBuf.SetOffset( offset );

    int pathLevels = getLevels();

    if ( pathLevels == 0 )
    {
      iBuf.WriteLONG( 0 );
      return iBuf;
    }

    iBuf.WriteLONG(pathLevels);

    // Start of the offset table. It is first filled with zeros so that the strings can be placed
    // after it, and each slot is filled in below.
    int nextOffset = iBuf.GetOffset();

    for (int index = 0; index < pathLevels; index++)
    {
      iBuf.WriteLONG( 0 );
    }

    offset = iBuf.GetOffset();

    for (int index = 0; index < pathLevels; index++)
    {
      // Stores the absolute buffer position of this level's string in its table slot.
      iBuf.WriteLONG( offset, nextOffset );

      nextOffset += 4;

      String pathMember = getLevel( index );

      iBuf.WriteCompUnicode( pathMember, offset );

      offset += IntelByteBuffer.GetCompUnicodeLength( pathMember );
    }

    return iBuf;
  }

  public Object clone()
  {
    // The clone gets its own Vector holding the same level strings, so adding or removing levels
    // on one path does not affect the other.
    TWGMonPath aClone = new TWGMonPath( (Vector)path.clone() );
    // Copies the locale string directly instead of deriving it again from a Locale.
    aClone.setLocale( localeStr );

    return aClone;
  }
}
