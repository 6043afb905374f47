package com.sysavio.marvin.services.customrules;

import com.ericsson.cms.criteria.ExpList;
import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreActionParameterValue;
import com.sysavio.marvin.udt.TreCustomRule;
import com.sysavio.marvin.udt.TreCustomRuleParameter;
import com.sysavio.marvin.udt.TreRule;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.TransactionManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Singleton class responsible for looking at rules that represent custom rules and replacing them for standard, configured rules
 * using a declarative coding style instead of imperative.
 */
@Singleton
@Startup
@TransactionManagement(TransactionManagementType.BEAN)
public class CustomRuleTerminator implements ICustomRuleTerminator {
    private static final Logger logger = Logger.getLogger(CustomRuleTerminator.class);

    private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
	/**
	 * Processed files are renamed with an ".upgraded" suffix, so each replacement runs only once.
	 */
	private static final String PLUGIN_FOLDER_RELATIVE_PATH = "plugins" + File.separator + "rules" + File.separator + "ruleReplacements";

 	@PersistenceContext(unitName="rulesds")
    private EntityManager entityManager;
    
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.marvin.services.customrules.ICustomRuleTerminator#start()
 	 */
 	@Override
 	@PostConstruct
    public void start() throws Exception {
		replaceCustomRules();
	}

	private TransactionManager getCurrentTransaction() {        
		TransactionManager transactionManager = null;
		
		try {
			// If this lookup fails the result is null, and t.begin() then throws
			// NullPointerException, which is caught and logged but then also breaks rollback.
			transactionManager = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
		}
        catch(Exception e) {
            logger.error("Failed to get current transaction manager", e);
        }
		
        return transactionManager;
    }
	
	/* (non-Javadoc)
	 * @see com.sysavio.marvin.services.customrules.ICustomRuleTerminator#replaceCustomRules()
	 */
	@Override
	public void replaceCustomRules() {
		File[] replacements = getFiles();
		
		// for every file we find in the destination folder -> unmarshal it and replace rules
		for (File ruleFile : replacements) {
			// for every file do a single transaction, if it fails, roll it back.
			TransactionManager t = getCurrentTransaction();
			
			try {
				// Every file gets its own transaction, so one bad file does not undo the files
				// already committed.
				t.begin();

				JAXBContext jc = JAXBContext.newInstance(CustomRuleReplacement.class);
	            Unmarshaller u = jc.createUnmarshaller();
	            
	            // parse without resolving external entities
	            SAXParserFactory spf = SAXParserFactory.newInstance();
	            spf.setNamespaceAware(true);
	            // External entities are turned off so that parsing cannot read other files or
	            // URLs.
	            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            SAXSource source = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(ruleFile.toURI().toString()));
	            
	            CustomRuleReplacement ruleReplacement = (CustomRuleReplacement) u.unmarshal(source);
	       
	            String custRuleName = ruleReplacement.getCustomRuleSignature();
	            List<TreRuleSet> ruleSets = getRuleSetsWCustRule(custRuleName);
	            
	            // put in replacement rules and remove the custom rule placeholders
	            for (TreRuleSet rs : ruleSets) {
	            	int i = 0;
	            	List<TreRule> rules = rs.getRules();
	            	
	            	// The index advances past inserted rules, so a replacement rule is never
	            	// matched again; an empty replacement simply removes the custom rule.
	            	while (i < rules.size()) {
	            		TreRule r = rules.get(i);
	            		
	            		if ((r instanceof TreCustomRule) && (((TreCustomRule) r).getClassName().equals(custRuleName))) {
	            			List<TreStandardRule> rRules = convertRule(ruleReplacement, (TreCustomRule) r);
	            			
	            			// replace the custom rule with the list of anonymous rules
	            			rules.remove(i);
	            			for (TreStandardRule rRule : rRules) {
	            				// Example: with rules [A, C, B] where C is custom, and
	            				// replacements X and Y, the result is [A, X, Y, B], with i left at
	            				// 3.
	            				rules.add(i++, rRule);
	            			}
	            		} else i++;
	            	}
	            }
	            
	            // The file is renamed only after a successful commit; a failed file remains and is
	            // retried on the next start.
	            t.commit();
	            
	            File newFile = new File(ruleFile.getAbsoluteFile() + ".upgraded");
	            
	            if (newFile.exists()) {
	            	logger.debug(newFile + " already exists");
	            	// The result of delete and renameTo is not checked, so if the rename fails the
	            	// file is processed again later.
	            	newFile.delete();
	            }
	            
	            ruleFile.renameTo(newFile);
			} catch (Exception e) {
				logger.error("Exception occurred while processing " + ruleFile.getAbsolutePath(), e);
				
				try {
					t.rollback();
				} catch (Exception e1) {
					logger.error("Transaction rollback failed for " + ruleFile.getAbsolutePath(), e1);
				}
			}
		}
		
		
	}
	
	/**
	 * Lists the rule replacement XML files awaiting processing in the plugins/rules/ruleReplacements directory.
	 * 
	 * @return
	 * the rule replacement files, empty if the directory does not exist
	 */
	private File[] getFiles() {
		//base on the file system
		String installFolder = System.getProperty(PRODUCT_DIR);
		File pluginDir = new File(installFolder + File.separator + PLUGIN_FOLDER_RELATIVE_PATH);
		
		if (!pluginDir.exists()) return new File[0];
		
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.endsWith(".xml"));
			}			
		};
		
		return pluginDir.listFiles(filter);
	}
	
	/**
	 * This method takes in the replacement rules that will replace the customrule and the customrule parameter values
	 * and returns a converted set of rules to be inserted into the rule set
	 */
	private List<TreStandardRule> convertRule(CustomRuleReplacement replacement, TreCustomRule currRule) {
		List<TreStandardRule> results = new ArrayList<TreStandardRule>();
		List<TreCustomRuleParameter> parameters = currRule.getParameters();
 		
		//clone the rules in the replacement to avoid manipulating the actual objects and dirtying the persistence context
		for (TreStandardRule r : replacement.getRules()) {
			// The clone keeps the unmarshalled template unchanged across all occurrences that are
			// replaced.
			TreStandardRule tsr = r.clone();
			
			//replace parameters
			// match the parameter keys given to us by the called to the parameter Templates that
			// the replacement rules give
			for (TreCustomRuleParameter crParam : parameters) {
				for (TreAction action : tsr.getActions()) {
					for (TreActionParameterValue param : action.getParams()) {
						if (param.getValue() == null)
							continue;
						
						// Placeholders look like {key}; for a parameter with key rate and value 5,
						// "{rate}s" becomes "5s".
						if (param.getValue().contains("{" + crParam.getKey() + "}"))
							param.setValue(param.getValue().replace("{" + crParam.getKey() + "}", crParam.getValue()));
					}
				}
				
				if (tsr.getConditions() != null)
					navigateExpNodes(tsr.getConditions(), crParam);
			}
			
			results.add(tsr);
		}
		

		return results;
	}
	
	/**
	 * Recursively searches through the nodes and replaces value templates with the parameter value
	 */
	private void navigateExpNodes(ExpNode node, TreCustomRuleParameter crParam) { 
		//recursively search the ExpDocument for ExpLists
		//once we've hit end we search through the valueQueries for the customRuleParameter
		
		if ((node instanceof ExpValue) && (((ExpValue) node).getPredicate() instanceof PredicateRightValue)) {
			PredicateRightValue prv = (PredicateRightValue) ((ExpValue) node).getPredicate();
			List<String> values = prv.getValue();
			
			// Entries are replaced in place in the list that the predicate returns.
			for (int i = 0; i < values.size(); i++)
				if (values.get(i).contains("{" + crParam.getKey() + "}"))
					values.set(i, values.get(i).replace("{" + crParam.getKey() + "}", crParam.getValue()));
		} else if (node instanceof ExpList) {
			List<ExpNode> children = ((ExpList) node).getNodes();
			
			for (ExpNode child : children)
				navigateExpNodes(child, crParam);
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<TreRuleSet> getRuleSetsWCustRule(String customRule) {
    	List<TreRuleSet> result;
    	StringBuffer str = new StringBuffer();
        
	    str.append("SELECT rs ");
	    str.append("FROM	TreRuleSet rs ");
        str.append("JOIN	rs.rules cr ");
        str.append("WHERE	cr.className = :customRule");
        
        Query query = entityManager.createQuery(str.toString());
        // COMMIT flush mode prevents a flush before the query, so rule sets already edited in this
        // transaction are not written early.
        query.setFlushMode(FlushModeType.COMMIT);
        query.setParameter("customRule", customRule);
        // A rule set with several matching rules may be returned more than once, and the second
        // pass then finds nothing left to change.
        result = (List<TreRuleSet>) query.getResultList();
        return result;    
    }
}
