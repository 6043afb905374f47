/*
 * Answers emptiness and parsability questions about either one field or a whole asset, and rejects
 * every comparison operator with IllegalOperationException. The constructor used decides which of
 * field and asset is set; the other stays null, and the predicate passed in is not kept. isEmpty,
 * isNotEmpty and containsUnparsable each look at the field when it is set and otherwise at the
 * asset.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.IField;

public class ComplexDeterminating implements IDeterminating {

	/**
	 * Set only by the field constructor; when non-null it alone decides the emptiness and
	 * parsability answers.
	 */
	private IField field;
	/**
	 * Set only by the asset constructor, and consulted only while field is null.
	 */
	private Asset asset;

	public ComplexDeterminating(Predicate predicate, IField field) {
		this.field = field;
	}

	public ComplexDeterminating(Predicate predicate, Asset asset) {
		this.asset = asset;
	}

	/**
	 * This type defines no value comparison, so this and each other throwing operator report
	 * IllegalOperationException.
	 */
	@Override
	public boolean contains() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean endsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean equal() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean greaterThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean greaterThanEqual() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean in() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * Example: built with a null field, asset is also null, so assetIsEmpty is true and this
	 * returns true. Built with an asset holding two direct fields, it returns false.
	 */
	@Override
	public boolean isEmpty() throws IllegalOperationException {
		return field == null && assetIsEmpty();
	}

	@Override
	public boolean isNotEmpty() {
		// The De Morgan negation of isEmpty, so the two always disagree, but this one declares no
		// exception.
		return field != null || !assetIsEmpty();
	}

	/**
	 * An asset counts as empty when it has no direct fields, or no field list; descendant asset
	 * fields are not counted here, though containsUnparsable does check them.
	 */
	private boolean assetIsEmpty() {
		if (asset == null || asset.getFields() == null || asset.getFields().size() == 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean lengthEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lengthGreaterThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lengthLessThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lessThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lessThanEqual() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean notEqual() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean notIn() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean regex() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean isValidTimeCode() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean startsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean containsUnparsable() {
		// Field mode answers from the field alone and never looks at the asset.
		if (field != null)
			return !field.getParsable();
		if (asset != null) {
			// Asset mode checks descendant asset fields first, then direct fields, and stops at
			// the first unparsable one. Either list is skipped when null, and an asset with no
			// fields at all gives false.
			if (asset.getAllDescendantAssetFields() != null) {
				for (Field f : asset.getAllDescendantAssetFields()) {
					if (!f.getParsable()) {
						return true;
                    }
                }
			}
			if (asset.getFields() != null) {
				for (Field f : asset.getFields()) {
					if (!f.getParsable()) {
						return true;
                    }
                }
			}
		}
		return false;
	}

	@Override
	public boolean greaterThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lessThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean doesNotContain() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean tierEquals(int tier) throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean timeEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean timeGreaterThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean timeLessThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean equalToToday() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean validateCategory() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean listContains() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean doesNotListContain() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
}
