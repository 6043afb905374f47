/*
 * Discovers rule action methods by reflection and runs them against a title. The constructor,
 * built by getActionator on first use, loads each class name IndexGetter lists from the actions
 * package. It keeps classes annotated with ActionAnnotations and indexes their
 * ActionAnnotations.Action methods by a signature string. actionate resolves each TreAction by
 * that string, builds arguments from its parameter values and the evaluation context, invokes the
 * method on a new instance and folds the result into RuleResults. While each action runs, a
 * listener on the title's asset turns reported changes into NormalizationActionChange entries.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.FieldType;
import com.sysavio.marvin.actions.Action;
import com.sysavio.marvin.actions.IndexGetter;
import com.sysavio.marvin.actions.NormalizationActions;
import com.sysavio.marvin.actions.ProcessingActionResult;
import com.sysavio.marvin.metadata.ActionAnnotations;
import com.sysavio.marvin.udt.ActionMessage;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.Priority;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreActionParameterValue;
import com.sysavio.metadatamanager.model.ChangeListener;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Actionator {

	private static final Logger logger = Logger.getLogger(Actionator.class);

	private static String PACKAGE = "com.sysavio.marvin.actions";
	/**
	 * Keyed by a signature string such as "com.sysavio.marvin.actions.X.m(String, int)";
	 * TreAction.getMethod() must match this form exactly or the lookup returns null.
	 */
	private Map<String, ActionMethod> methodLookup = new HashMap<String, ActionMethod>();

	/**
	 * Per-class view of the same methods: class binary name, then signature, then Method, handed
	 * out by getMethods.
	 */
	private Map<String, Map<String, Method>> methods = new HashMap<String, Map<String, Method>>();

	private static Actionator actionator;

	/**
	 * Pairs the class to instantiate with the method to call and the name from its Action
	 * annotation, which labels recorded changes.
	 */
	private class ActionMethod {
		Class<?> clazz;
		Method method;
		protected String actionDisplayNameKey;

		public ActionMethod(Class<?> clazz, Method method, String actionDisplayNameKey) {
			this.clazz = clazz;
			this.method = method;
			this.actionDisplayNameKey = actionDisplayNameKey;
		}
	}

	/**
	 * If any listed name has no class in the actions package, Class.forName throws and
	 * construction fails. getActionator then leaves the instance null, so its next call scans
	 * again.
	 */
	private Actionator() throws ClassNotFoundException {
		ArrayList<Class<Object>> classes = new ArrayList<Class<Object>>();

		for (String className : IndexGetter.getInstance().getClassList()) {

			@SuppressWarnings("unchecked")
			Class<Object> clazz = (Class<Object>) Class.forName(PACKAGE + '.' + className);
			if (isAnnotatedClass(clazz))
				classes.add(clazz);
		}

		for (Class<Object> clazz : classes) {
			List<Method> methodList = getAnnotatedMethods(clazz);
			Map<String, Method> methodMap = new HashMap<String, Method>();

			for (Method method : methodList) {
				String methodSignature = method.getDeclaringClass().getCanonicalName() + "." + method.getName() + "(";

				for (Class<?> parameter : method.getParameterTypes()) {
					methodSignature += parameter.getSimpleName() + ", ";
				}

				// Example: m(String a, int b) on com.sysavio.marvin.actions.X first builds
				// "...X.m(String, int, ", and the first replace swaps the trailing comma for ")".
				// A method with no parameters ends in a bare "(", which the second replace turns
				// into "()".
				methodSignature = methodSignature.replaceFirst(", $", ")").replaceFirst("\\($", "()");

				// Get the action display name
				String actionDisplayNameKey = null;
				for (Annotation annotation : method.getAnnotations()) {
					if (annotation instanceof ActionAnnotations.Action) {
						actionDisplayNameKey = ((ActionAnnotations.Action) annotation).name();
						break;
					}
				}

				// Keys use simple parameter type names, so two methods whose types differ only by
				// package get the same key and the later put wins.
				methodMap.put(methodSignature, method);
				methodLookup.put(methodSignature, new ActionMethod(clazz, method, actionDisplayNameKey));
			}
			methods.put(clazz.getName(), methodMap);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build the scan only once.
	 */
	public static synchronized Actionator getActionator() throws ClassNotFoundException {
		if (actionator == null) {
			actionator = new Actionator();
		}
		return actionator;
	}

	private static List<Method> getAnnotatedMethods(Class<Object> c) {
		List<Method> list = new ArrayList<Method>();

		Method[] methods = c.getDeclaredMethods();

		for (Method method : methods) {
			if (isAnnotatedMethod(method))
				list.add(method);
		}

		return list;
	}

	private static boolean isAnnotatedMethod(Method m) {
		Annotation[] annotations = m.getAnnotations();
		for (Annotation annotation : annotations) {
			if (annotation instanceof ActionAnnotations.Action) {
				return true;
			}
		}
		return false;

	}

	private static boolean isAnnotatedClass(Class<Object> c) {
		Annotation[] annotations = c.getAnnotations();
		for (Annotation annotation : annotations) {
			if (annotation instanceof ActionAnnotations) {
				return true;
			}
		}
		return false;
	}

	public Map<String, Map<String, Method>> getMethods() {
		return methods;
	}

	/**
	 * Each action's getMethod string must be a key of methodLookup, or the lookups throw
	 * NullPointerException. Its parameter values must be one per method parameter and in the
	 * method's order, since value i is converted by declared type i.
	 */
	public void actionate(List<TreAction> actions, final TitleExt titleExt, EvaluatorResults evalResults,
			final RuleResults ruleResults, final int ruleId, final int ruleSetId, final String ruleSetName) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException {
		logger.debug("running actionator: " + titleExt.getTitle());
		long t0 = System.currentTimeMillis();

		for (final TreAction action : actions) {
			// A fresh listener per action ties each asset change reported while this action runs
			// to its rule, rule set and action name.
			ChangeListener changeListener = new ChangeListener() {

				@Override
				public void handleChange(String xpath, String assetPath, String previousValue, String newValue) {
					String actionDisplayNameKey = methodLookup.get(action.getMethod()).actionDisplayNameKey;
					ruleResults.addChange(new NormalizationActionChange(ruleSetId, ruleSetName, ruleId, actionDisplayNameKey, action.getMethod(),
							assetPath, xpath, previousValue, newValue));
				}
			};

			titleExt.getTitle().getAsset().registerListener(changeListener);

			logger.debug("ACTION:" + action.getMethod());
			Method method = methodLookup.get(action.getMethod()).method;
			Object params[] = action.getParams().toArray();
			Object outParams[] = new Object[params.length];

			Class<?> paramTypes[] = method.getParameterTypes();

			// The names title, matchedItems, titleExt and ruleResults take the live context
			// objects whatever their stored value. Any other value is converted by declared type:
			// "5" for int gives 5, "yes" for boolean gives false, a null String gives "", and an
			// unparsable number throws NumberFormatException out of actionate. A declared type
			// outside this list leaves the argument null.
			for (int i = 0; i < params.length; i++) {
				TreActionParameterValue tapv = (TreActionParameterValue) params[i];
				if (tapv.getName().equals("title")) {
					logger.debug("MODIFIED TITLE:" + titleExt.getTitle());
					outParams[i] = titleExt.getTitle();
					continue;
				}
				if (tapv.getName().equals("matchedItems")) {
					logger.debug("ITEMS HAVE BEEN MATCHED:" + evalResults);
					outParams[i] = evalResults;
					continue;
				}
				if (tapv.getName().equals("titleExt")) {
					outParams[i] = titleExt;
					continue;
				}
				if (tapv.getName().equals("ruleResults")) {
					outParams[i] = ruleResults;
					continue;
				}
				logger.debug("NO MODIFICATIONS");

				if (paramTypes[i].equals(String.class)) {
					outParams[i] =  tapv.getValue() == null ? "" : tapv.getValue();
				}

				else if (paramTypes[i].equals(Boolean.class) || paramTypes[i].equals(boolean.class)) {
					outParams[i] = Boolean.parseBoolean(tapv.getValue());
				}

				else if (paramTypes[i].equals(Integer.class) || paramTypes[i].equals(int.class)) {
					outParams[i] = Integer.parseInt(tapv.getValue());
				}

				else if (paramTypes[i].equals(Float.class) || paramTypes[i].equals(float.class)) {
					outParams[i] = Float.parseFloat(tapv.getValue());
				}
				else if (paramTypes[i].equals(Long.class) || paramTypes[i].equals(long.class)) {
					outParams[i] = Long.parseLong(tapv.getValue());
				} else if(paramTypes[i].equals(FieldType.class)){
					outParams[i] = FieldType.valueOf(tapv.getValue());
				}
			}

			// A new instance per action, made through the class's no-argument constructor, so no
			// state carries between actions; the class must implement Action or the cast fails.
			Action actionClass = (Action) methodLookup.get(action.getMethod()).clazz.newInstance();

			Object result = method.invoke(actionClass, outParams);
			// ActionMessage results get the rule set id stamped before being queued. A
			// ProcessingActionResult adds its message only when present but always adds its
			// template names. A Priority replaces the current one, and any other result is
			// ignored.
			if (result != null) {
				if (result instanceof ActionMessage) {
					ActionMessage am = (ActionMessage) result;
					am.setRuleSetId(ruleSetId);
					ruleResults.getMessages().add(am);
				} else if (result instanceof ProcessingActionResult) {
					ProcessingActionResult par = (ProcessingActionResult) result;
					if (par.getMessage() != null) {
						ruleResults.getMessages().add(par.getMessage());
					}
					ruleResults.getTemplateNames().add(par.getTemplateNames());
				} else if (result instanceof Priority) {
					Priority priority = (Priority)result;
					ruleResults.setPriority(priority);
				}
			}

			// Any method declared on NormalizationActions marks the results modified whether or
			// not it changed something, and one whose name contains "addAsset" also flags added
			// assets.
			if (method.getDeclaringClass().equals(NormalizationActions.class))
			{
				ruleResults.setModified(true);

				if(method.getName().contains("addAsset"))
				{
					ruleResults.setAddedAssets(true);
				}
			}

			logger.debug("ACTIONATED:" + result);

			// Removing the listener here keeps later actions' changes from being credited to this
			// one.
			titleExt.getTitle().getAsset().unregisterListener(changeListener);

			// t0 is taken once before the loop, so each log line shows time elapsed since
			// actionate began, not the cost of this action alone.
			long t1 = System.currentTimeMillis();
			logger.debug("********** actionate = " + (t1-t0) + " ms RuleId = " + ruleSetName);
		}
	}
}
