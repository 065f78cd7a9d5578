package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServiceStartupResult implements Externalizable
{
	private FQServiceName serviceName = null;
	private String errorMessage = "";
	public static final String SERVICE = "service";
	public static final String MESSAGE = "message";
	public static final String STATE = "state";
	public static final String MACHINE = "machine";
	public static final String REPORTS = "reports";
	public static final String MACHINES = "machines";

	private ServiceStartupState state = ServiceStartupState.UNKNOWN;
	private ServiceStartupReport[] reports = null;
	private Map<String ,ServiceStartupState> machineStates = new HashMap<String ,ServiceStartupState>();

	/** Create a new ServiceStartupResult object with the given list of reports.
	 *
	 * @param sn      The name of the service to which this object belongs.
	 * @param reports The service start up reports for this service object.
	 * @throws Exception if an error occurs calculating the overall state.
	 */
	public ServiceStartupResult(FQServiceName sn, ServiceStartupReport[] reports) throws Exception
	{
		this.serviceName = sn;
		this.reports = reports;
		this.state = calculateState();
	}

	/** Constructs a start up result object for a given service and end state.
	 * @param sn       The name of the service to which this object belongs.
	 * @param endState the state that execution ended in.
	 * @param msg      The error message, if any.
	 */
	public ServiceStartupResult(FQServiceName sn, ServiceStartupState endState, String msg)
	{
		this.serviceName = sn;
		this.state = endState;
		this.errorMessage = msg;
	}

	/** Empty constructor, for use by Externalizable.
	 */
	public ServiceStartupResult()
	{
	}
	
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("", this.serviceName.getFQSN());
		jsonobj.put("", String.valueOf(this.state));
		jsonobj.put("", this.errorMessage);
		if (machineStates.size() > 0)
		{
			JSONArray jsonArray1 = new JSONArray();
			for(String machine: this.machineStates.keySet())
			{
				JSONArray jsonArray2 = new JSONArray();
				for(ServiceStartupReport ssr: getReports(machine))
				{
					jsonArray2.put(ssr.toJSONEx(false));
				}
				JSONObject jsonobj2 = new JSONObject();

				jsonobj2.put("", machine);
				jsonobj2.put("", machineStates.get(machine));
				jsonobj2.put("", jsonArray2);
				jsonArray1.put(jsonobj2);
			}
			jsonobj.put("", jsonArray1);
		}
		return jsonobj;
	}
	
	public void fromJSON(JSONObject jsonObj) throws Exception
	{

	}

	public FQServiceName getFQServiceName() throws AdminException
	{
		return this.serviceName;
	}

	public String[] getMachineNames()
	{
		return machineStates.keySet().toArray(new String[0]);
	}

	/** Returns the reports of the service start up.
	 * @param machine  The host of a node with the service, or null for all reports.
	 * @throws AdminException if an error occurs in retrieving the results.
	 */
	public ServiceStartupReport[] getReports(String machine) throws AdminException
	{
		try
		{
			// we don't care about the machine name: return them all back
			if(machine == null)
			{
				return this.reports;
			}
			if(this.reports == null)
			{
				return new ServiceStartupReport[0];
			}

			ArrayList<ServiceStartupReport> list = new ArrayList<ServiceStartupReport>();
			for(ServiceStartupReport ssr: this.reports)
			{
				if(ssr.getMachineName().equalsIgnoreCase(machine)) 
				{
					list.add(ssr);
				}
			}
			return list.toArray(new ServiceStartupReport[0]);
		}
		catch(Exception e)
		{
			throw new AdminException(e);
		}
	}

	/** Returns the state of the service start up on the set of called machines.
	 * @throws AdminException if an error occurs in retrieving the state.
	 */
	public ServiceStartupState getState(String machine) throws AdminException
	{
		try
		{
			try
			{
				if(machine == null || machine.length() == 0)
				{
					return this.state;
				}

				if(this.machineStates.containsKey(machine))
				{
					return this.machineStates.get(machine);
				}
				else
				{
					throw new AdminException(AgsadminLogCode.MACHINE_NAME_INCORRECT.params(machine).message());
				}
			}
			catch(AdminException e)
			{
				throw e;
			}
		}
		catch(AdminException e)
		{
			throw e;
		}
	}

	/** Returns the error message resulting from the service start up.
	 */
	public String getErrorMessage()
	{
		return this.errorMessage;
	}

	private ServiceStartupState calculateState() throws Exception
	{
		ConfigStore configStore = ConfigStoreFactory.getConfigStore();
		Service service = configStore.getService(this.serviceName.getFolderName(), this.serviceName.getServiceName(), this.serviceName.getServiceType());
		int min_per_node = service.getMinInstancesPerNode();
		String cluster_name = service.getClusterName();
		String[] machines = configStore.getCluster(cluster_name).getMachines();

		for(String machine: machines)
		{
			ServiceStartupState state = getMachineState(machine, min_per_node);
			this.machineStates.put(machine, state);
		}

		// Combine the machine states into the overall state
		StateTally tally = new StateTally(machines.length);
		for(ServiceStartupState uss: this.machineStates.values())
		{
			tally.add(uss);
		}
		return tally.calculate();
	}

	private ServiceStartupState getMachineState(String machine, int min_per_node) throws Exception
	{
		ServiceStartupReport[] reps = getReports(machine);
		// tally the instance states reported for this machine
		StateTally tally = new StateTally(min_per_node);
		for(ServiceStartupReport ssr: reps)
		{
			tally.add(ssr.getState());
		}
		return tally.calculate();
	}

	@Override
	public void readExternal (ObjectInput in ) throws IOException, ClassNotFoundException
	{
		try
		{
			String sn = (String)in.readObject();
			this.serviceName = FQServiceName.fromJSONString(sn);
			this.state = (ServiceStartupState)in.readObject();
			this.errorMessage = (String)in.readObject();

			ArrayList<ServiceStartupReport> allreports = new ArrayList<ServiceStartupReport>();

			int num = in.readInt(); // num machine start ups
			if(num > 0)
			{
				this.machineStates = new HashMap<String, ServiceStartupState>();
				for(int i = 0; i < num; i++)
				{
					String machine = (String)in.readObject();
					ServiceStartupState sss = (ServiceStartupState)in.readObject();
					this.machineStates.put(machine, sss);

					int numrep = in.readInt();
					for(int j = 0; j<numrep; j++)
					{
						// create a new ServiceStartupReport to place here
						ServiceStartupReport rep = new ServiceStartupReport(this.serviceName, machine);
						String repString = (String)in.readObject();
						rep.fromJSON(new JSONObject(repString));
						allreports.add(rep);
					}
				}
			}
			if(allreports.size() > 0)
			{
				this.reports = allreports.toArray(new ServiceStartupReport[0]);
			}
		}
		catch(Exception e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public void writeExternal (ObjectOutput out) throws IOException
	{
		try
		{
			out.writeObject(FQServiceName.toJSON(this.serviceName).toString());
			out.writeObject(this.state);
			out.writeObject(this.errorMessage);
			out.writeInt(this.machineStates.size());

			if(this.machineStates.size() > 0)
			{
				for(String machine: this.machineStates.keySet())
				{
					out.writeObject(machine);
					out.writeObject(this.machineStates.get(machine));
					ServiceStartupReport[] reps = getReports(machine);
					out.writeInt(reps.length);
					for(ServiceStartupReport rep: reps)
					{
						out.writeObject(rep.toJSON().toString());
					}
				}
			}
		}
		catch(Exception e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public String toString()
	{
		String ret = "";
		if(this.reports != null)
		{
			for(ServiceStartupReport ssr: this.reports)
			{
				ret+=ssr.toString();
			}
		}
		else if(this.errorMessage != null)
		{
			ret += this.errorMessage;
		}
		return ret+"\n";
	}

	/** Tallies up the start-up states to determine what the combined startup result is.
	  */
	private class StateTally
	{
		private int failedCount = 0;
		private int startedCount = 0;
		private int startedWithErrorsCount = 0;
		private int timeoutCount = 0;
		private int canceledCount = 0;

		private int totalCount = 0;

		public StateTally(int expectedCount)
		{
			this.totalCount = expectedCount;
		}

		public void add(ServiceStartupState uss)
		{
			// building on the numbers tallied so far
			if (uss == ServiceStartupState.STARTED_WITH_ERRORS)
			{
				this.startedWithErrorsCount++;
				return;
			}

			if (uss == ServiceStartupState.FAILED)
			{
				this.failedCount++;
				return;
			}

			if (uss == ServiceStartupState.STARTED)
			{
				this.startedCount++;
				return;
			}

			if (uss == ServiceStartupState.TIMEOUT)
			{
				this.timeoutCount++;
				return;
			}

			if (uss == ServiceStartupState.CANCELED)
			{
				this.canceledCount++;
			}
		}

		/** Does a final calculation of the startup states harvested.
		  * The rules go like this:
		  *   all started -> STARTED
		  *   all failed -> FAILED
		  *   all timed out -> TIMEOUT
		  *   (&gt;= 1 started) or (&gt;= 1 started with errors) -> STARTED_WITH_ERRORS
		  *   (&gt;= 1 failed) and none started -> FAILED
		  *   otherwise UNKNOWN
		  */
		public ServiceStartupState calculate()
		{
			if(this.startedCount == this.totalCount)
			{
				return ServiceStartupState.STARTED;
			}
			else if(this.failedCount == this.totalCount)
			{
				return ServiceStartupState.FAILED;
			}
			else if(this.timeoutCount == this.totalCount)
			{
				return ServiceStartupState.TIMEOUT;
			}
			else if(this.startedCount > 0 || this.startedWithErrorsCount > 0)
			{
				return ServiceStartupState.STARTED_WITH_ERRORS;
			}
			else if(this.failedCount > 0 && this.startedCount == 0 && this.startedWithErrorsCount == 0)
			{
				return ServiceStartupState.FAILED;
			}
			return ServiceStartupState.UNKNOWN;
		}
	}
}
