// Stand-in for the content-licensing provider: keeps the licence of each title in memory, per title id (and distribution site).
package com.ericsson.extended_interface;

import com.ericsson.extended_interface.impl.RulesLicenseWrapper;
import com.ericsson.extended_interface.impl.RulesLicensingField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

@Singleton(name = "RulesLicensingProvider")
public class RulesLicensingProvider implements IRulesLicensingProvider {

	/** key: "titleId" for the title's own licence, "titleId/siteId" for a site's */
	private final Map<String, RulesLicenseWrapper> licenses = new LinkedHashMap<String, RulesLicenseWrapper>();

	@Lock(LockType.READ)
	public List<RulesLicensingField> getFields() {
		Map<String, RulesLicensingField> fields = new LinkedHashMap<String, RulesLicensingField>();
		for (RulesLicenseWrapper license : licenses.values()) {
			for (RulesLicensingField field : license.getFields()) {
				if (!fields.containsKey(field.getFieldIdentifier())) {
					fields.put(field.getFieldIdentifier(), field);
				}
			}
		}
		return new ArrayList<RulesLicensingField>(fields.values());
	}

	@Lock(LockType.READ)
	public RulesLicenseWrapper getLicense(Long titleId) {
		return licenses.get(key(titleId, null));
	}

	@Lock(LockType.READ)
	public RulesLicenseWrapper getLicense(Long titleId, Integer siteId) {
		RulesLicenseWrapper license = licenses.get(key(titleId, siteId));
		return license != null ? license : licenses.get(key(titleId, null));
	}

	public void setLicense(Long titleId, Integer siteId, RulesLicenseWrapper license) {
		if (license == null) {
			licenses.remove(key(titleId, siteId));
		} else {
			licenses.put(key(titleId, siteId), license);
		}
	}

	private String key(Long titleId, Integer siteId) {
		return siteId == null ? String.valueOf(titleId) : titleId + "/" + siteId;
	}
}
