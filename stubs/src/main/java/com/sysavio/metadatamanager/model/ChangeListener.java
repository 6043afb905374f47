// Stand-in for the metadata manager's listener told of every field value change in an asset tree.
package com.sysavio.metadatamanager.model;

/**
 * Registered on an asset; called for changes of the fields of that asset and of the assets below it.
 */
public interface ChangeListener {

	/**
	 * @param xpath xpath of the changed field
	 * @param assetPath path of the asset holding the field, e.g. "PACKAGE/TITLE"
	 * @param previousValue value before the change, null for a field just added
	 * @param newValue value after the change
	 */
	void handleChange(String xpath, String assetPath, String previousValue, String newValue);
}
