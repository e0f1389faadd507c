package com.syrerio.twg.swdagent;

/**
 * <p>This interface must be implemented by a class which wants to be informed
 * of update messages from the package engine while it runs a SwInstall or
 * SwSelect command.</P>
 *
 */
interface PkgEngListener
{
   /**
    * This method is invoked by the package engine when a status update is
    * received from a script or executable program.
    *
    * @param    iStatusCode int representing the type of status update received.
    * @param    message String message associated with the status value.
    * @param    iStatusRange int[] range of replies to simulate swprereq/swinstall behavior.
    */
   void statusUpdate (int iStatusCode,
                      String message,
                      int[] iStatusRange);
}
