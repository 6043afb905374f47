package com.sysavio.marvin.engine;

import com.ericsson.cms.neptune.cluster.Cluster;
import com.ericsson.neptune.clustermgmt.service.ClusterConstant;
import com.sysavio.marvin.udt.TreRuleSet;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Message for indicating to the other Cluster member(s) to reload the rules cache
 * 
 * 
 */
public class UpdateRulesCacheMessage implements Serializable {
	

	/**
	 * The sender field is captured at construction from the local cluster member, so a receiver
	 * can compare it against its own address.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Check whether the TRE RuleSet to be remeoved is deleted or not.
	 * @return flag is true indictes the rule is deleted else not
	 */
	public boolean isDelete() {
		return delete;
	}

	/**
	 * Sets the delete flag
	 * @param delete 
	 */
	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	/**
	 * Returns the treRuleSet
	 * @return TreRuleSet
	 */
	public TreRuleSet getTreRuleSet() {
		return treRuleSet;
	}

	/**
	 * Sets the treRuleSet
	 * @param treRuleSet
	 */
	public void setTreRuleSet(TreRuleSet treRuleSet) {
		this.treRuleSet = treRuleSet;
	}

	// source of the message
	private InetSocketAddress sender = Cluster
			.getService(ClusterConstant.CLUSTER_CONFIG_PATH).getLocalMember()
			.getSocketAddress();

	// target package to reload, could be null
	private String packageToReload;
	private TreRuleSet treRuleSet;
	private boolean delete;
	
	public String getPackageToReload() {
		// A null package name is passed through unchanged and means no single target package was
		// named.
		if (packageToReload == null) {
			return null;
		}

		return packageToReload;
	}

	public InetSocketAddress getSender() {
		return sender;
	}

	
	/**
	 * A null name is accepted here and leaves the target package unset.
	 */
	public void setPackageToReload(String name) {
		packageToReload = name;
	}

}
