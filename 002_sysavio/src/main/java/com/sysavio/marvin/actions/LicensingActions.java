package com.sysavio.marvin.actions;

import com.sysavio.marvin.metadata.ActionAnnotations;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.watchpoint.pmm.entities.Title;

/**
 * <b>Actions:</b><br>
 * <br>
 * <b>targetToLicense(Long licenseId, Title title, RuleResults ruleResults):</b>
 * Add long 'licenseId' to the license ids of 'ruleResults'.
 */
@ActionAnnotations(name = "LICENSING")
public class LicensingActions extends Action{

	/**
	 * Add long 'licenseId' to the license ids of 'ruleResults'.
	 */
	@ActionAnnotations.Action(name="targetToLicense", params = {"licenseId","title","ruleResults"})
	public void targetToLicense(Long licenseId, Title title,RuleResults ruleResults){
		// Title is taken only to fit the action signature declared in the annotation; it is not
		// read.
		ruleResults.addLicenseId(licenseId);
	}

}
