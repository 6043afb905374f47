package com.ericsson.rules.fieldprovider.metadataenhancement;

import com.ericsson.rules.fieldprovider.fieldvalue.FieldValue;

import java.util.Collection;
import java.util.List;

/**
 * Provides access to the content of the external systems
 *
 */
public interface IMetadataEnhancementProvider {

    /**
     * Lists the subscription profiles this provider exposes; each profile names its own fields.
     */
    public abstract List<ISubscriptionProfile> getSubscriptionProfiles();

    /**
     * This method is used to determine which fields (from the external
     * data-source) that are used in the ruleset (also partially true for some
     * of the output-actions too).
     *
     * @param titleId
     * @param tClass
     * @param requestId
     * @return The accumulated values.
     */
    public abstract Collection<FieldValue<?>> getFieldValues(Long titleId, String tClass, String requestId);

    /**
     * Reports whether the provider knows the given request id.
     */
    public abstract boolean requestExists(String requestId);

    /**
     * Listeners registered here receive metadataEnhancementProvidersChanged callbacks.
     */
    public abstract void addMetadataEnhancementProvidersChangeListener(IMetadataEnhancementProvidersChangeListener metadataEnhancementProvidersChangeListener);

    /**
     * Counterpart of addMetadataEnhancementProvidersChangeListener for removing a registered
     * listener.
     */
    public abstract void dropMetadataEnhancementProvidersChangeListener(IMetadataEnhancementProvidersChangeListener metadataEnhancementProvidersChangeListener);
}
