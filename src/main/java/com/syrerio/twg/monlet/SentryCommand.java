package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.monitor.TWGMonAttributePath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Simple class to represent a monitor
 */

public class SentryCommand
{
    public static final int LIST_COMMAND    = 256;
    public static final int DELETE_COMMAND  = 257;
    public static final int ADD_COMMAND     = 258;
    public static final int UPDATE_COMMAND  = 259;

    public static final int STRING_MONITOR  = 1;
    public static final int NUMERIC_MONITOR = 0;

    private int         command             = 0;
    private String      szCommandLine       = null;
    private int         suggestedPollingInterval = 0;
    private int         valueType           = 0;
    private Hashtable   localeNames         = null;
    private TWGMonAttributePath  displayName        = null;
    private TWGMonAttributePath  realName           = null;


 /** Construct a SentryCommand Structure
     * @param cmd int the command parameter
     */
    public SentryCommand(int cmd)
    {
        localeNames = new Hashtable ();
        this.command = cmd;
    }

    /** Construct a SentryCommand from its serialized form
     * @param buffer byte[] as written by writeToByteArray
     */
    public SentryCommand(byte[] buffer)
    {
        localeNames = new Hashtable ();
        TWGMonAttributePath monletPath;
        IntelByteBuffer         buf = new IntelByteBuffer(buffer);
        // The leading size word is skipped; the field order must match writeToByteArray.
        buf.ReadLONG();
        this.command                = buf.ReadLONG();
        this.szCommandLine          = buf.ReadCompUnicode();
        this.suggestedPollingInterval = buf.ReadLONG();
        this.valueType              = buf.ReadLONG();
        this.realName               = new TWGMonAttributePath(buf);
        this.displayName            = new TWGMonAttributePath(buf);
        // loop over Attributpaths
        int localeNum               = buf.ReadLONG();
        // A negative count reads no entries.
        for (int i=0; i<localeNum; i++)
        {
            String key = buf.ReadCompUnicode();
            monletPath = new TWGMonAttributePath(buf);
            localeNames.put(key, monletPath);
        }

    }

    /** GetCommandCode
     * @return int
     */
    public int getCommandCode()
    {
        return this.command;
    }

    /** setCommandLine
     * @param szLine String
     */
    public void setCommandLine(String szLine)
    {
        this.szCommandLine = szLine;
    }
    /** getCommandLine
     * @return String
     */
    public String getCommandLine()
    {
        return this.szCommandLine;
    }
    /** setSuggestedPollingInterval
     */
    public void setSuggestedPollingInterval(int i)
    {
        this.suggestedPollingInterval = i;
    }
    /** getSuggestedPollingInterval
     */
    public int getSuggestedPollingInterval()
    {
        return this.suggestedPollingInterval;
    }
    /** setValueType
     */
    public void setValueType(int i)
    {
        this.valueType = i;
    }
    /** getValueType
     */
    public int getValueType()
    {
        return this.valueType;
    }
    /** setDisplayName
     * @param path TWGMonAttributePath
     */
    public void setDisplayName(TWGMonAttributePath path)
    {
        this.displayName = path;
    }
    /** getDisplayName
     * @return TWGMonAttributePath
     */
    public TWGMonAttributePath   getDisplayName()
    {
        return this.displayName;
    }

    /** setDisplayName for a locale; an existing entry is kept
     * @param path TWGMonAttributePath
     * @param locale java.util.Locale
     */
    public void setDisplayName(TWGMonAttributePath path, Locale locale)
    {
        // First path stored for a locale wins; later calls for it are ignored. Keys are
        // Locale.toString forms such as "de_DE".
        Object found = null;
        found = localeNames.get(locale.toString());
        if (found == null)
        {
            localeNames.put(locale.toString(), path);
        }
    }
    /** getDisplayName for a locale
     * @param locale java.util.Locale
     * @return TWGMonAttributePath, or null if none is set for the locale
     */
    public TWGMonAttributePath getDisplayName(Locale locale)
    {
        return (TWGMonAttributePath) localeNames.get(locale.toString());
    }

    /** getBestDisplayName
     * Looks for the exact locale, then its language alone, then US English,
     * then the language-neutral entry, and finally falls back to the default display name.
     */
    public TWGMonAttributePath getBestDisplayName(Locale locale)
    {
        TWGMonAttributePath bestFound = null;
        bestFound = getDisplayName(locale);
        // For "de_DE" the order tried is "de_DE", "de", then the US English chain, then "", then
        // the default name.
        if ((bestFound == null) && (!locale.getCountry().equals(""))) // Country?
        {
            bestFound = getDisplayName(new Locale(locale.getLanguage(),""));
        }
        // The recursive call with Locale.US also tries "en" and "" itself; it stops recursing
        // because the language is "en".
        if ((bestFound == null) && (!locale.getLanguage().equals("en"))) // Language?
        {
            bestFound = getBestDisplayName(Locale.US);
        }
        if (bestFound == null) // language-neutral?
        {
            // The key for the language-neutral entry is the empty locale string.
            bestFound = getDisplayName(new Locale("",""));
        }
        if (bestFound == null) // no Locale found
        {
            bestFound = this.displayName;
        }
        return bestFound;
    }

    /** setRealName
     * @param path TWGMonAttributePath
     */
    public void setRealName(TWGMonAttributePath path)
    {
        this.realName = path;
    }
    /** getRealName
     * @return TWGMonAttributePath
     */
    public TWGMonAttributePath getRealName()
    {
        return this.realName;
    }


    /**
     * @return a string representation of the internal attributes
     */

    public String toString()
    {
        String output = "SentryCommand:";
        output += ("\n\tCommand line:" + this.szCommandLine);
        output += ("\n\tSuggestedpolling interval:" + suggestedPollingInterval);
        output += ("\n\tValuetype:" + valueType);
        output += ("\n\tRealName" + realName);
        TWGMonAttributePath displayPath = null;
        String key = null;
        for(Enumeration e = localeNames.keys(); e.hasMoreElements();)
        {
            key = (String)e.nextElement();
            displayPath = (TWGMonAttributePath)(localeNames.get(key));
            output += ("\n\tLocale:" + key + "\t String:"+displayPath);
        }
        output += ("\n\tDisplayname:" + displayName);

        return output;
    }

    public byte[] writeToByteArray()
    {
        // Every LONG field takes 4 bytes; the total must be computed first because the buffer is
        // allocated with exactly this size.
        int size = 4;  // for size
        size +=4; // for command
        size +=  IntelByteBuffer.GetCompUnicodeLength(this.szCommandLine);
        size +=4; // for getSuggestedPollingInterval
        size +=4; // for getValueType
        // realName and displayName must be set before writing, or this throws
        // NullPointerException.
        size += this.realName.getIntelByteBufferSize();
        size += this.displayName.getIntelByteBufferSize();
        size += 4; // for size of localeName-Hash
        String key = null;
        TWGMonAttributePath path;
        // The locale entries are enumerated twice; both passes must see the same table with no
        // changes between them so the size matches the bytes written.
        for(Enumeration e = localeNames.keys(); e.hasMoreElements();)
        {
             key = (String)e.nextElement();
             path = (TWGMonAttributePath)localeNames.get(key);
             size += IntelByteBuffer.GetCompUnicodeLength(key) + path.getIntelByteBufferSize();
        }
        IntelByteBuffer temp = new IntelByteBuffer(size);
        // The size written includes its own 4 bytes.
        temp.WriteLONG(size);
        temp.WriteLONG(this.command);
        temp.WriteCompUnicode(this.szCommandLine);
        temp.WriteLONG(this.suggestedPollingInterval);
        temp.WriteLONG(this.valueType);
        this.realName.writeIntelByteBuffer(temp);
        this.displayName.writeIntelByteBuffer(temp);
        // The entry count comes before the entries so the reader knows how many key and path pairs
        // follow.
        temp.WriteLONG(localeNames.size());
        for(Enumeration e = localeNames.keys(); e.hasMoreElements();)
        {
             key = (String)e.nextElement();
             temp.WriteCompUnicode(key);
             path = (TWGMonAttributePath)localeNames.get(key);
             path.writeIntelByteBuffer(temp);
        }
        return temp.GetBuffer();
    }

} // endclass SentryCommand
