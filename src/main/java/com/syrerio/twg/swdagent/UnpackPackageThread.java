/*
 * Runs one package unpack on its own thread for the agent passed in. It tells the server the
 * distribution has started, has the agent's package engine unpack the streamed files and run
 * post-processing, then checks for a server abort and for the post-processing return code. On
 * success it marks the agent as streamed, cleans up and reports status 4. An agent upgrade may
 * then follow. Every path that ends the work calls minimalCleanup on the agent.
 */
package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.ServiceNodeClosedException;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

/**
 * This class implements the thread responsible for unpacking the software package
 * on a Managed Machine and running its post processing.
 */
public class UnpackPackageThread extends Thread {
    /**
     * Status code sent to the server before unpacking starts; completion is later reported as 4.
     */
    private static final int STATUS_DIST = 3;
    /**
     * Agent that owns the package engine, the status bits and the cleanup; this thread changes
     * that state only through the agent's methods.
     */
    private TWGSwDistAgent _svcNode = null;

    public UnpackPackageThread(TWGSwDistAgent svcNode) {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.entry(262144L, "UnpackPackageThread.UnpackPackageThread");
        }

        _svcNode = svcNode;
    } // constructor

    public void run() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.entry(262144L, "UnpackPackageThread.run");
        }

        int iRc = 0;
        int iStatusCode = 0;
        int[] iaStatus = new int[3];

        TWGSwPackageEngine3_6 pkgEng = _svcNode.getPackageEngine();

        _svcNode.updateServerStatus(STATUS_DIST, null, null);
        // A false result skips all later steps and goes straight to the cleanup in the else
        // branch.
        if (pkgEng.unpackFiles("Stream")) {
            iRc = pkgEng.doPostProcessing();

            // An abort is checked only after post-processing has finished, so its return code is
            // still logged before the agent is cleaned up and the abort is sent.
            if (_svcNode.isAbortRunPhase()) {
                if (_svcNode.getPackagePath() != null) {
                    TWGRas.error(262144L, "UnpackPackageThread.run: Install for "
                                                 + _svcNode.getPackagePath().getAbsolutePath() + " returns "
                                                 + Integer.toString(iRc));
                }
                else {
                    TWGRas.error(262144L, "UnpackPackageThread.run: Install returns "
                                                 + Integer.toString(iRc));
                }

                _svcNode.minimalCleanup();
                _svcNode.setStatusTime();
                _svcNode.setAbortPhase(5);
                TWGRas.error(262144L, "UnpackPackageThread.run: Abort requested during run phase!");
                TWGRas.error(262144L, "UnpackPackageThread.run: Aborting per server request!");

                // Failures to send the abort command are only logged; the thread returns in every
                // case.
                TWGSwDistAgent.AbortCommand abortSwDist = new TWGSwDistAgent.AbortCommand();
                try {
                    _svcNode.SendAsynchCommand(abortSwDist);
                }
                catch(ServiceNodeClosedException snce) {
                    TWGRas.error(262144L, "UnpackPackageThread: ServiceNodeClosed Exception ", snce);
                }
                catch(ServiceNodeException sne) {
                    TWGRas.error(262144L, "UnpackPackageThread: ServiceNode Exception ", sne);
                }
                catch(InterruptedException ie) {
                    TWGRas.error(262144L, "UnpackPackageThread: Interrupted Exception ", ie);
                }
                return;
            }

            // Only the upgrade code lets processing continue. Any other non-zero code cleans up
            // and returns, so STATUS_STREAMED is not set and status 4 is not sent.
            if (iRc != 0) {
                if (iRc == -2004353023) {    // upgrade install; processing continues
                    if (TWGRas.isTraceSW_DIST) {
                        TWGRas.debug(262144L, "UnpackPackageThread.run: Upgrade install detected!\n");
                    }
                }
                else {
                    if (iRc == -65151) {
                        TWGRas.error(262144L, "UnpackPackageThread.run: Aborting per server request!\n");
                    }

                    _svcNode.minimalCleanup();
                    return;
                }
            }

            // The OR keeps every status bit already set and adds the streamed bit.
            _svcNode.setAgentStatus(_svcNode.getAgentStatus() | TWGSwDistAgent.STATUS_STREAMED);

            switch (iStatusCode) {
            case 32:
                // restart requested
                _svcNode.setAgentStatus(_svcNode.getAgentStatus() | 4);
                break;

            case 64:
                // shutdown requested
                _svcNode.setAgentStatus(_svcNode.getAgentStatus() | 8);
                break;

            default:
                break;
            }

            yield();

            // Cleanup runs before the server is told of completion, so it also happens when that
            // update fails.
            _svcNode.minimalCleanup();

            // An upgrade starts only if this update returns true, the code was the upgrade code
            // and the package type is 7 or 8; iRc is reset to 0 first.
            if (_svcNode.updateServerStatus(4, null, null)) {
                if ((iStatusCode & 0x20) != 0
                        || (iStatusCode & 0x40) != 0) {
                    if (TWGRas.isTraceSW_DIST) {
                        if ((iStatusCode & 0x20) != 0) {
                            TWGRas.debug(262144L, "UnpackPackageThread.run: Distribution restart request");
                        }
                        else {
                            TWGRas.debug(262144L, "UnpackPackageThread.run: Distribution shutdown request");
                        }
                    }
                }

                int iPkgType = _svcNode.getPackageType();
                if (iRc == -2004353023) {
                    if (iPkgType == 7 || iPkgType == 8) {
                        iRc = 0;
                        pkgEng.doAgentUpgrade();
                    }
                }
            }
        }
        else {
            // When unpacking fails, only cleanup runs and no status 4 is sent.
            _svcNode.minimalCleanup();
        }
    } // run()
}
