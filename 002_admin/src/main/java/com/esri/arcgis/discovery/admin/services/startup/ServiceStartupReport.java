package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/** Defines a service instance startup status
 **/
public class ServiceStartupReport
{
	protected FQServiceName fqsn = null;
	protected String machineName = null;
	public final static String STATE = "";
	public final static String MESSAGE = "";
	public final static String CODE = "";

	private String message = null;
	private int code = 0;
	private ServiceStartupState state = ServiceStartupState.UNKNOWN;
	
	public static boolean loopGuard;
	
	/** Used to create a status report on a service startup
	  *
	  * @param fqsn Fully qualified service name.
	  * @param machineName Name of the machine for which this is a status report.
	  *
	  **/
	public ServiceStartupReport(FQServiceName fqsn, String machineName)
	{
		this.fqsn = fqsn;
		this.machineName = machineName;
	}

	/** Defines the startup state of an instance of a service running on the designated machine
	 *
	 * @param state One of the ServiceStartupState enumerated values
	 *
	 */
	public void putState(ServiceStartupState state)
	{
		this.state = state;
	}

	public ServiceStartupState getState()
	{
		return this.state;
	}

	public FQServiceName getFQServiceName()
	{
		return this.fqsn;
	}

	public String getMachineName()
	{
		return this.machineName;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void putMessage(String message)
	{
		this.message = message;
	}

	public int getCode()
	{
		return this.code;
	}

	public void putCode(int code)
	{
		this.code = code;
	}

	public void fromJSON(JSONObject jsonObj) throws AdminException
	{
		try
		{
			Args.checkForNull( new Object[] {jsonObj} );
			if (jsonObj.isNull(STATE)) throw new AdminException(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params("", "").message());
		}
		catch(AdminException e) { throw(e); }

		this.state = ServiceStartupState.valueOf(jsonObj.getString(STATE));
		this.message = jsonObj.optString(MESSAGE);
		this.code = jsonObj.optInt(CODE);
	}

	public JSONObject toJSON()
	{
		return toJSONEx(true);
	}
	
	public JSONObject toJSONEx(boolean ret_code)
	{
		JSONObject jsonobj = new JSONObject();
		jsonobj.put(STATE, String.valueOf(this.state));
		jsonobj.put(MESSAGE, this.message);
		if (ret_code) jsonobj.put(CODE, String.valueOf(this.code));
		return jsonobj;
	}

	@Override
	public String toString()
	{
		String outS = "";
		outS += (this.fqsn.toString());
		outS += ("");
		outS += (this.machineName);
		outS += ("");
		outS += (String.valueOf(this.state));
		outS += ("");
		outS += (this.message);
		
		return outS;
	}
}
