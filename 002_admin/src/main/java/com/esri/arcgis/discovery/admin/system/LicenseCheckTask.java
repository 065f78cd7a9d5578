/*
 * A Runnable that runs the owning LicenseManager's license check, so the check can be handed to a
 * thread or scheduler. An AdminException from the check is logged at debug level, once with a
 * message prefix and once with the exception itself, instead of leaving run.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;

class LicenseCheckTask implements Runnable
{
	final LicenseManager owner;

	LicenseCheckTask(LicenseManager owner)
	{
		this.owner = owner;
	}
	@Override
	public void run()
	{
		try
		{
			this.owner.checkLicense();
		}
		catch (AdminException e)
		{
			// Only AdminException is caught here. Runtime exceptions from checkLicense still
			// propagate out of run.
			this.owner.logger.debug(messagePrefix + e.getLocalizedMessage());
			this.owner.logger.debug(e);
		}
	}
	private static final String messagePrefix;
	static
	{
		messagePrefix = decode("");
	}

	// each character is XOR-ed with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5)
			{
			case 0: key = 123; break;
			case 1: key = 27; break;
			case 2: key = 71; break;
			case 3: key = 80; break;
			default: key = 48; break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
}
