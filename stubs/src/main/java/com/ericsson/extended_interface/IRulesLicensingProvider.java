// Stand-in for the content-licensing provider contract: the licence of a title, and the licence fields rules can use.
package com.ericsson.extended_interface;

import com.ericsson.extended_interface.impl.RulesLicenseWrapper;
import com.ericsson.extended_interface.impl.RulesLicensingField;

import java.util.List;

import javax.ejb.Local;

@Local
public interface IRulesLicensingProvider {

	/**
	 * @return every field that appears in a licence held by the provider
	 */
	List<RulesLicensingField> getFields();

	/**
	 * @return the licence of the title, or null when it has none
	 */
	RulesLicenseWrapper getLicense(Long titleId);

	/**
	 * @return the licence of the title for the given distribution site, or else the title's own
	 * licence; null when it has neither
	 */
	RulesLicenseWrapper getLicense(Long titleId, Integer siteId);

	/**
	 * Targets a title to a licence. A null site means the title's own licence (for all sites); a
	 * null licence removes the title's licence.
	 */
	void setLicense(Long titleId, Integer siteId, RulesLicenseWrapper license);
}
