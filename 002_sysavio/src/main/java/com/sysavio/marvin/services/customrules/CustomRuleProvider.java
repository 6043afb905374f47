package com.sysavio.marvin.services.customrules;

import com.sysavio.cms.rules.customrules.CustomRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provider object for custom rules.  Found in the jar files of the plugins/rules folder, they will be
 * instantiated and returned as instances of CustomRule.
 */
public class CustomRuleProvider {
    private static final Logger logger = Logger.getLogger(CustomRuleProvider.class);

	private static final String NORMALIZATION_RULES_CFG = "RULES-INF/com.sysavio.cms.rules.customrules.CustomNormalizationRule";
	private static final String VALIDATION_RULES_CFG = "RULES-INF/com.sysavio.cms.rules.customrules.CustomValidationRule";
	public static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
	public static final String PLUGIN_FOLDER_RELATIVE_PATH = "plugins" + File.separator + "rules";
	
	/**
	 * Built eagerly at class load, so all jars are scanned once and the rule lists never change
	 * afterwards.
	 */
	private static final CustomRuleProvider instance = new CustomRuleProvider();
	private List<CustomRule> customValidationRules;
	private List<CustomRule> customNormalizationRules;
	private Map<String, CustomRule> customRules;	//Keeps all instantiated rules by class name.

    /**
     * Constructor to load and initialize the object
     */
	private CustomRuleProvider() {
		loadCustomRules();
	}

	/**
	 * Returns the instance of the loaded rules.
	 * @return
	 * the instance with pre-loaded rules.
	 */
	public synchronized static CustomRuleProvider getInstance() {
		return instance;
	}
	
	/**
	 * Returns the collection of instantiated type CustomRule for the given package name.  Essentially this is the replacement for normal classloading of
	 * rules packages.  Instead, the custom rules will not be part of the product implementation, but instead coming from external jar files.
	 * @param packageName
	 * the given package name to distinguish between normalization and validation rules
	 * @return
	 * the collection of rules
	 * @throws CustomRuleLoadException
	 * if the given packageName is not recognized
	 */
	public List<CustomRule> getCustomRules(String packageName) throws CustomRuleLoadException {
		// A null packageName throws NullPointerException rather than CustomRuleLoadException.
		if (packageName.equalsIgnoreCase("VALIDATION"))
			return customValidationRules;
		else if (packageName.equalsIgnoreCase("NORMALIZATION"))
			return customNormalizationRules;
		else throw new CustomRuleLoadException("unrecognized packageName: " + packageName);
	}
	
	/**
	 * Returns an instance of the requested custom rule represented by the given className.
	 * @param className
	 * the string identifying the custom rule we are trying to load
	 * @return
	 * the instantiated custom rule
	 * @throws RuleNotFoundException
	 * thrown if the class is not found
	 */
	public CustomRule getCustomRuleInstance(String className) throws RuleNotFoundException, CustomRuleLoadException {
		// Keys are the exact lines read from the lookup files, so the match is case sensitive and
		// must be the fully qualified class name.
		CustomRule cr = customRules.get(className);
		
		if (cr == null) throw new RuleNotFoundException();		
		return cr;
	}	
	
	/**
	 * CustomRules are split into two packages, validation and normalization rules, which are loaded separately
	 * by URLClassLoader.  The config files are titled by the corresponding packageNames.
	 */
	private void loadCustomRules() {
		customValidationRules = new ArrayList<CustomRule>();
		customNormalizationRules = new ArrayList<CustomRule>();
		customRules = new HashMap<String, CustomRule>();
		 
		// If the property is unset the path begins with the text "null", and the folder usually
		// does not exist.
		String installFolder = System.getProperty(PRODUCT_DIR);
		File pluginDir = new File(installFolder + File.separator + PLUGIN_FOLDER_RELATIVE_PATH);
		
		// A missing folder leaves all three collections empty, so lookups then throw
		// RuleNotFoundException.
		if (!pluginDir.exists()) return;
		
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.endsWith(".jar"));
			}			
		};
		
		// The order of jars from listFiles is unspecified, so which jar wins a class name
		// collision is not fixed.
		File[] jars = pluginDir.listFiles(filter);
		
		// listFiles returns null if the path exists but is not a directory, and this loop would
		// then throw.
		for (File jar : jars) {
			try {
				URL url = jar.toURL();
				// Each jar is searched twice, once per lookup file, with a new class loader each
				// time.
				addURL(url, this.customValidationRules, VALIDATION_RULES_CFG);
				addURL(url, this.customNormalizationRules, NORMALIZATION_RULES_CFG);
			} catch (Exception e) {
				logger.error("Error while loading custom rules for jar: " + jar.getName(), e);
			}
		}
	}

	/**
	 * Loads the classes listed in the lookup file of the jar with reflection, and keeps an instance for all that implement CustomRule
	 * @param u
	 * the URL of the jar we are searching through
	 * @param cache
	 * the collection to store the rule instances in
	 * @param lookupFile
	 * where the internal path where the magic file with classes in it is for import by the classloader
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void addURL(URL u, List<CustomRule> cache, String lookupFile) throws IOException {
		URL[] urls = { u };
		// The context class loader is the parent, so a rule class also found there is loaded from
		// it instead of the jar.
		URLClassLoader aUrlCL = new URLClassLoader(urls, Thread.currentThread()
				.getContextClassLoader());
		
		try {
			// load the classes listed in the RULES-INF file at the top level of the jar
			URL lookupUrl = aUrlCL.getResource(lookupFile);
			// A jar without this lookup file is normal, because one jar may hold only one of the
			// two kinds of rules.
			if (lookupUrl == null) {
				logger.warn("Lookup file not provided: " + lookupFile);
				return;
			}
			InputStream validationStream = lookupUrl
					.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					validationStream));
			String currLine = br.readLine();

			// Each line must be exactly a class name; blank lines or extra spaces make loading
			// fail, and only that line is skipped.
			while (currLine != null) {
				try {
					Class<CustomRule> c = (Class<CustomRule>) aUrlCL
							.loadClass(currLine);
					
					// The first jar to register a class name keeps it, and later copies are logged
					// and dropped.
					if (customRules.containsKey(currLine)) {
						logger.error("ENCOUTERED A CUSTOM RULE COLLISION FOR CUSTOM RULE: " + currLine);
					} else {
						// The cast is unchecked, so a class that does not implement CustomRule
						// fails here or later at use, not at loadClass.
						CustomRule cr = c.newInstance();

						cache.add(cr);
						customRules.put(currLine, cr);
					}
				} catch (Exception e) {
					logger.error("Error while loading custom rule: " + currLine, e);
				}
				currLine = br.readLine();
			}
			br.close();
		} catch (IOException e) {
			// lookup file could not be read
			logger.warn("Lookup file not provided: " + lookupFile, e);
		}
	}
}
