// Stand-in for the platform's product licence manager contract.
package com.sysavio.neptune.licensing;

import javax.ejb.Local;

@Local
public interface ILicenseManager {

	/**
	 * @return the value of a licence property, or null when the licence does not grant it
	 */
	String getProperty(String name);
}
