/*
 * Sets up RAS logging for this package: personalize takes the enable flag from MonletProperties
 * and sets the source to 512.
 */
package com.syrerio.twg.monlet;

/**
 * Diese Klasse stellt die RAS-Funktionalitaet bereit.
 *
 * @see AbstractRasAdapter
 */
public class RasAdapter
    extends AbstractRasAdapter
{
    protected RasAdapter(Object obj)
    {
        super(obj);
    }

    protected RasAdapter(String className)
    {
        super(className);
    }

    protected void personalize()
    {
        cEnabled = MonletProperties.getRasEnable();
        cSource = 512L;
    }

}
