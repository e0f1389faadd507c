package com.syrerio.twg.monitor.AgentApi;

import com.syrerio.twg.libs.DataValue;
import com.syrerio.twg.libs.TWGDouble;
import com.syrerio.twg.libs.TWGString;
import com.syrerio.twg.monitor.TWGMonCurrentData;

/**
 * Helper class to retrieve the data captured by the monitor agent
 * for an analysis target, the data can be either the value of an
 * attribute satisfied a given RDch management capability or an accumulated
 * value for that attribute.
 */
public class TWGMonData
implements TWGMonConstants
/*****************************************************************************/
/** TWGMonData:
 * This class is a shield between the internals of the classes used
 * to collect data in the agent, and externalizes only what the user needs
 * to get the monitored data
 */
{

	private TWGMonCurrentData sourceData = null;   // Internal class where from
												   //   extract the data
	TWGMonData(TWGMonCurrentData  sourceData)
	/*************************************************************************/
	/** TWGMonData:
	 * Constructor for TWGMonData class
	 * @param sourceData The internal structure where from extract the data
	 */
	{
		// Package-private, so only classes in this package can wrap their internal data here.
		this.sourceData = sourceData;
	}

	public TWGMonData()
	/*************************************************************************/
	/** TWGMonData:
	 * Default constructor for TWGMonData class
	 */
	{
		// Create a dummy TWGMonCurrentData object
		sourceData = new TWGMonCurrentData(17);
	}

	public int getRC()
	/**************************************************************************/
	/** getRC:
	 * Method to retrieve the return code on the value to retrieve
	 * This method must be the first to invoke, before invoke any other method
	 * of the class
	 * @return 0 on success, 9 for any other internal return code
	 */
	{
	  // Any nonzero internal code becomes 9, so callers cannot tell internal failures apart. 0
	  // passes through.
	  int result = 9;

	  switch (this.sourceData.getRC())
	  {
		 case 0:
			result = 0;
			break;

		 default :
			result = 9;
			break;
	  }

	  return result;

	} // method getRC


	public DataValue getDataValue()
	/*************************************************************************/
	/** getDataValue:
	 * This method return a DataValue that is the value of the attribute
	 * in the RDch associated to the TWGMonDch where this instance is used.
	 * This data depend on the kind of accumulation maked on it
	 * @return A subclass of DataValue depending on the type of the
	 *         attribute (1 = double, 2 = string)
	 *         <i>null</i> if the return code is not 0 or the type is unknown
	 */
	{
		Object o = null;

		// Only data types 1 and 2 produce a value. Any other type, or a nonzero return code,
		// returns null.
		if (this.sourceData.getRC() == 0)
		{
			if (this.sourceData.getDataType() == 1)
			{
			   o = new TWGDouble(this.sourceData.getNumberData());
			}
			else
			if (this.sourceData.getDataType() == 2)
			{
			   o = new TWGString(this.sourceData.getStringData());
			}
		}

		return (DataValue)o;

	} // method getDataValue


	public long getTimeStamp()
	/*************************************************************************/
	/** getTimeStamp:
	 * This method return the time when the data has been recorded
	 * @return time in milliseconds of the last update
	 */
	{
		return this.sourceData.getTimeStamp();
	} // method getTimeStamp


} // class TWGMonData
