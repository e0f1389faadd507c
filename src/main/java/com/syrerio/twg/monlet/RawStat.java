package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.container.ObservableValue;

/**
 * Unmittelbares Statistik Wert.
 * Unterklasse von {@link ObservableValue}.
 *
 *
 * @see ObservableValue
 *
 */
public class RawStat extends ObservableValue
{

    /**
     * Erzeugt ein raw statistic Wert ohne Initialisierung
     */
    public RawStat()
    {
    }

    /**
     * Erzeugt ein raw statistic Wert mit dem gegebenen Wert.
     *
     * @param anObject the statistic value
     * @param returnCode Return code of the data collector
     */
    public RawStat(Object anObject, int returnCode)
    {
        // The return code is stored apart from the value and is part of equality and cloning.
        super(anObject);
        iReturnCode = returnCode;
    }

    /**
     * @return Return code of the data collector
     */
    public int getReturnCode()
    {
        return iReturnCode;
    }

    /**
     * @param returnCode Return code for value
     */
    public void setReturnCode(int returnCode)
    {
        iReturnCode = returnCode;
    }

    /**
     * @return always false; a raw statistic is not treated as a number.
     */
    public boolean isNumber()
    {
        return false;
    }

    /**
     * Implementation der Java Bean standard methode.
     *
     * @return Strings representation
     */
    public String toString()
    {
        return GpUtil.forToString(this, "Value=" + getValue() + " Return code=" +  iReturnCode );
    }

    /**
     * Pruefen, ob zwei raw status objects identisch sind
     *
     * @param obj the raw statistic to compare with
     */
    public boolean equals(RawStat obj)
    {
        return super.equals(obj) && obj.getReturnCode() == iReturnCode;
    }

    public Object clone()
    {
        return new RawStat(getValue(), iReturnCode);
    }

    /**
     * Default return code for a stat built without one.
     */
    private int iReturnCode = 3;

}
