// Stand-in for the platform's metadata-enhancement manager: keeps in memory the subscription profiles and, per enhancement request, the field values received for each profile.
package com.ericsson.cms.me.service;

import com.ericsson.rules.fieldprovider.fieldvalue.FieldValue;
import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementProvider;
import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementProvidersChangeListener;
import com.ericsson.rules.fieldprovider.metadataenhancement.ISubscriptionProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

/**
 * The engine uses the view cms/MEManager/local; whoever receives enhancement data (and tests)
 * feeds it through the no-interface view (addSubscriptionProfile, addFieldValue).
 */
@Singleton(name = "MEManager")
@Local(IMetadataEnhancementProvider.class)
@LocalBean
public class MEManager implements IMetadataEnhancementProvider {

	private final List<ISubscriptionProfile> profiles = new ArrayList<ISubscriptionProfile>();

	/** request id -> profile id -> field identifier -> values */
	private final Map<String, Map<Long, Map<String, List<FieldValue<?>>>>> requests =
			new HashMap<String, Map<Long, Map<String, List<FieldValue<?>>>>>();

	private final List<IMetadataEnhancementProvidersChangeListener> listeners =
			new CopyOnWriteArrayList<IMetadataEnhancementProvidersChangeListener>();

	@Lock(LockType.READ)
	public List<ISubscriptionProfile> getSubscriptionProfiles() {
		return new ArrayList<ISubscriptionProfile>(profiles);
	}

	/**
	 * @param titleId id of the subscription profile the values were received for (the engine
	 *            passes the profile id here)
	 * @param tClass field identifier
	 * @return the values of that field in that request, empty when there are none
	 */
	@Lock(LockType.READ)
	public Collection<FieldValue<?>> getFieldValues(Long titleId, String tClass, String requestId) {
		List<FieldValue<?>> result = new ArrayList<FieldValue<?>>();
		Map<Long, Map<String, List<FieldValue<?>>>> request = requests.get(requestId);
		if (request != null && request.get(titleId) != null && request.get(titleId).get(tClass) != null) {
			result.addAll(request.get(titleId).get(tClass));
		}
		return result;
	}

	@Lock(LockType.READ)
	public boolean requestExists(String requestId) {
		return requests.containsKey(requestId);
	}

	public void addMetadataEnhancementProvidersChangeListener(IMetadataEnhancementProvidersChangeListener listener) {
		listeners.add(listener);
	}

	public void dropMetadataEnhancementProvidersChangeListener(IMetadataEnhancementProvidersChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Adds a subscription profile and tells the listeners.
	 */
	public void addSubscriptionProfile(ISubscriptionProfile profile) {
		profiles.add(profile);
		for (IMetadataEnhancementProvidersChangeListener listener : listeners) {
			listener.metadataEnhancementProvidersChanged();
		}
	}

	/**
	 * Records one value received for a field of a profile in an enhancement request; the request
	 * exists from its first value on.
	 */
	public void addFieldValue(String requestId, Long profileId, String fieldIdentifier, FieldValue<?> value) {
		Map<Long, Map<String, List<FieldValue<?>>>> request = requests.get(requestId);
		if (request == null) {
			request = new HashMap<Long, Map<String, List<FieldValue<?>>>>();
			requests.put(requestId, request);
		}
		Map<String, List<FieldValue<?>>> profile = request.get(profileId);
		if (profile == null) {
			profile = new HashMap<String, List<FieldValue<?>>>();
			request.put(profileId, profile);
		}
		List<FieldValue<?>> values = profile.get(fieldIdentifier);
		if (values == null) {
			values = new ArrayList<FieldValue<?>>();
			profile.put(fieldIdentifier, values);
		}
		values.add(value);
	}
}
