package com.ericsson.rules.fieldprovider.metadataenhancement;

/**
 * Listener for changes in subscription profile
 *
 */
public interface IMetadataEnhancementProvidersChangeListener {
		/**
		 * Takes no arguments, so listeners must reload whatever state they need.
		 */
		public void metadataEnhancementProvidersChanged();
}
