/*
 * Local EJB contract that looks up a TreLogicalOperator by its name.
 */
package com.sysavio.cms.rules.service.category;

import com.sysavio.marvin.udt.TreLogicalOperator;

import javax.ejb.Local;

@Local
public interface ILogicalOperatorManager {

	public abstract TreLogicalOperator  getLogicalOperatorByName(String name);
}
