// Stand-in for the metadata manager's failure to copy an asset.
package com.sysavio.metadatamanager;

public class AssetCopyException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssetCopyException(String message, Throwable cause) {
		super(message, cause);
	}
}
