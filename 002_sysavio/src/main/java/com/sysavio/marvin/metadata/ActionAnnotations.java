package com.sysavio.marvin.metadata;

import com.ericsson.cms.criteria.FieldType;
import com.sysavio.marvin.udt.DataTypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so the annotation can be read by reflection on the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionAnnotations {
	String name();


	/**
	 * For field Actions where the fieldTypes, assetTypes, purposes, etc might need to be allowd
	 * in the UI.
	 *
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface Action {
		String name();
		/**
		 * Parameter names of the action; parmLabels, when given, are the matching display labels
		 * in the same order.
		 */
		String[] params();
		String[] parmLabels() default{};
		String[] xpathFilter() default{};

		// these three props all talk about what fields and assets the action will work on.
		// fieldTypes allowed/ asset Types Allowed/ assetTypesDisallowed
		FieldType[] fieldTypesAllowed() default {com.ericsson.cms.criteria.FieldType.ASSET};
		String[] assetTypesAllowed() default {};
		/**
		 * By default asset types matching "SERIES.*" are excluded, so an action applies only to
		 * non-series assets unless this is overridden.
		 */
		String[] assetTypesDisallowed() default {"SERIES.*"};


		// should use provided list of suggested values from the xpath instead of constructing a new list.
		boolean useSuggestedValues() default false;	


		// if action can only be applied to nodes matched during title evaluation.
		boolean matchedOnly() default false;

		// if root nodes can be selected for matched tree.
		boolean allowMatchedRootNodes() default true;

		// if abstract nodes in the form of assets can be selected or only terminal fields.
		boolean allowAssets() default true;

	}


	/**
	 * Runtime method annotation listing the data types and value types a generic action maps to.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface GenericTypeMapping{
		@SuppressWarnings("unused")
		DataTypes[] dataType();
		@SuppressWarnings("unused")
		DataTypes[] valueType();
	}



}
