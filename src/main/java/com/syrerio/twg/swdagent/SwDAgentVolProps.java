/*
 * Loads the agent's properties file once, during construction, and keeps the per-volume disk
 * reserves and a stderr line count. The constructor reads numbered volume.id.N keys from 0 upward
 * and pairs each with volume.reserve.N in a diskSpace entry. reserveOnVol later finds a volume by
 * exact string match and otherwise falls back to volume.reserve.default. stdErrOutputLines returns
 * the line count after it has been clamped.
 */
package com.syrerio.twg.swdagent;

import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.netipc.PropFile;

import java.util.Properties;
import java.util.Vector;

class SwDAgentVolProps extends PropFile
{
	private static final int VOL_RES_DEFAULT = 10;
	private static final String VOL_PROPS = "swdstcfg.prp";
	private static final String KEY_VOL_RESERVE = "volume.reserve." ;
	private static final String KEY_VOL_IDENTIFER = "volume.id." ;
	private static final String KEY_VOL_RES_DEFAULT = "volume.reserve.default";


	/**
	 * Used as the outer instance, because diskSpace is an inner class of TWGsdaCmds and must be
	 * created through an existing instance.
	 */
	private TWGsdaCmds       platformCmds ;
	private Properties    volProps ;
    private static final int STD_ERR_OUTPUT_DEFAULT = 25;
    private static final int STD_ERR_OUTPUT_MAX = 50;
    private static final String STD_ERR_OUTPUT_LINES = "stderr.line.count";
    /**
     * Starts at 25, but the constructor may replace it with the stderr.line.count value after
     * clamping.
     */
    private int numStdErrOutputLines = STD_ERR_OUTPUT_DEFAULT;

	/*
		Volumes and their reserve values, read once from the properties file.
	*/
	private Vector           volReserves ;

	SwDAgentVolProps(TWGsdaCmds _platformCmds)
	{
		super(VOL_PROPS) ;
		platformCmds = _platformCmds ;

    		if (TWGRas.isTraceSW_DIST)
    			TWGRas.entry( 262144L, 
    					"SwDAgentVolProps.SwDAgentVolProps. ");

		load();
		volProps = getProperties();

		int address_num = 0 ;
		String vol ;
		String resStr ;
		volReserves = new Vector();
		// Numbering must be contiguous from 0. With ids 0, 1 and 3, index 2 is missing, so the
		// loop ends there and volume 3 is never read.
		do
		{
			vol = (String) volProps.get(KEY_VOL_IDENTIFER+address_num) ;
			if (vol != null)
			{
			    if (TWGRas.isTraceSW_DIST)
			    		TWGRas.debug(262144L, 
			    				"SwDAgentVolProps.SwDAgentVolProps. " + 
			    				KEY_VOL_IDENTIFER + 
			    				address_num + " is " + vol);

			    int res ;
			    resStr = (String) volProps.get(KEY_VOL_RESERVE+address_num) ;

			    if (resStr != null)
			    {
			    		try
					{

			    			if (TWGRas.isTraceSW_DIST)
			    				TWGRas.debug(262144L, 
				    					"SwDAgentVolProps.SwDAgentVolProps. " + 
				    					KEY_VOL_RESERVE + 
				    					address_num + " is " + resStr);

			    			res = Integer.parseInt(resStr) ;
					}
					catch (NumberFormatException nfx)
					{
						if (TWGRas.isTraceSW_DIST)
				    			TWGRas.debug(262144L, 
				    					"SwDAgentVolProps.volumeReserves. Use default value for volume " + vol);

						// A bad per-volume value falls back to the constant 10, not to
						// volume.reserve.default.
						res = VOL_RES_DEFAULT ;
					}
			    }
			    else
			    {
			    	//	No value
			    	res = VOL_RES_DEFAULT;
			    }

				/*
					Fill in the volReserves array.
				*/
				TWGsdaCmds.diskSpace d = platformCmds.new diskSpace(vol, res) ;
				volReserves.addElement(d) ;

				++address_num ;
			}
		} while (vol != null) ;

        String stdErrLinesStr = (String) volProps.get(STD_ERR_OUTPUT_LINES);
        if (stdErrLinesStr != null)
        {
                try
                {
                    numStdErrOutputLines = Integer.parseInt(stdErrLinesStr);
                }
                catch (NumberFormatException nfx)
                {
                    numStdErrOutputLines = STD_ERR_OUTPUT_DEFAULT;
                }
        }
        //	Validate that we didn't get something weird via the above.
        if (numStdErrOutputLines > STD_ERR_OUTPUT_MAX)
        {
                numStdErrOutputLines = STD_ERR_OUTPUT_MAX;
        }
        if (numStdErrOutputLines < 1)
        {
                numStdErrOutputLines = STD_ERR_OUTPUT_DEFAULT;
        }

        if (TWGRas.isTraceSW_DIST)
        		TWGRas.debug(262144L, 
        				"SwDAgentVolProps.SwDAgentVolProps. " + "StdErr lines:"
                + numStdErrOutputLines);


		if (TWGRas.isTraceSW_DIST)  
			TWGRas.exit(262144L, 
					"SwDAgentVolProps.SwDAgentVolProps. ");
	}

	/**
	 * Rereads volume.reserve.default on every call instead of caching it. A missing or non-numeric
	 * value gives 10.
	 */
	private int defaultReserve()
	{
		if (TWGRas.isTraceSW_DIST)
			TWGRas.entry(262144L, 
					"SwDAgentVolProps.defaultReserve. ");

		int reserve = VOL_RES_DEFAULT ;
		String defaultResStr = (String) volProps.get(KEY_VOL_RES_DEFAULT);

		if (defaultResStr != null)
		{
			try
			{
				reserve = Integer.parseInt(defaultResStr) ;
			}
			catch (NumberFormatException nfx)
			{
				if (TWGRas.isTraceSW_DIST)
		    			TWGRas.debug(262144L, 
		    					"SwDAgentVolProps.defaultReserve. Use default " + reserve, nfx);

				//	reserve is already set to the FINAL default
			}
		}

    		if (TWGRas.isTraceSW_DIST)
    			TWGRas.exit(262144L, 
    					"SwDAgentVolProps.defaultReserve. " + reserve);

		return reserve ;
	}

	/**
	 * The int reserve is widened to long on return.
	 */
	long reserveOnVol(String vol)
	{
    		if (TWGRas.isTraceSW_DIST)  
    			TWGRas.entry(262144L, 
    					"SwDAgentVolProps.reserveOnVol. " + vol);


		// The default is computed first, so it is the result whenever no entry matches, including
		// when no volumes were configured.
		int returnVal 	= defaultReserve() ;
        int maxMatch = -1 ;

		/*
			Walk through the volume reserves array.  An exact match on the
			volume gives its reserve; otherwise the default reserve is used.
		*/
		for (int z=0; z < volReserves.size(); z++)
		{
			TWGsdaCmds.diskSpace d = (TWGsdaCmds.diskSpace) volReserves.elementAt(z) ;
			String volume = d.getMountPoint() ;

            if (TWGRas.isTraceSW_DIST)
					TWGRas.debugH(262144L, 
							"SwDAgentVolProps.reserveOnVol. Checking " + volume);

			if (vol.equals(volume))
			{
                if (TWGRas.isTraceSW_DIST)
						TWGRas.debugH(262144L, 
								"TWGSwPackageEngine3_6.doPrereqProcessing. " + 
			                	"Exact match on volume " + volume);

				// In these entries the freeMbytes field holds the configured reserve, not a
				// measured amount of free space.
				returnVal = d.getFreeMbytes() ;

				/*
					Exact match.  Can bail.
				*/
				z = volReserves.size() ;
			}
		}

    		if (TWGRas.isTraceSW_DIST)  
    			TWGRas.exit(262144L, 
    					"SwDAgentVolProps.reserveOnVol. " + returnVal);

		return returnVal ;
	}

	public int stdErrOutputLines()
	{
		return numStdErrOutputLines;
	}
}
