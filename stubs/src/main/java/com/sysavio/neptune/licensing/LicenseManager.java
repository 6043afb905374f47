// Stand-in for the platform's product licence manager: there is no product licence here, so it grants nothing.
package com.sysavio.neptune.licensing;

import javax.ejb.Stateless;

@Stateless(name = "LicenseManager")
public class LicenseManager implements ILicenseManager {

	/**
	 * No licence is installed: no property is granted.
	 */
	public String getProperty(String name) {
		return null;
	}
}
