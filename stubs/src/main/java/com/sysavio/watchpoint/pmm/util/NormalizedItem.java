// Stand-in for the platform's normalization result: a title, whether normalization modified it, and the changes made.
package com.sysavio.watchpoint.pmm.util;

import com.sysavio.watchpoint.pmm.entities.Title;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NormalizedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Title title;
	private final boolean modified;
	private final List<NormalizationChange> changes = new ArrayList<NormalizationChange>();

	public NormalizedItem(Title title, boolean modified) {
		this.title = title;
		this.modified = modified;
	}

	public void addChange(NormalizationChange change) {
		changes.add(change);
	}

	public Title getTitle() {
		return title;
	}

	public boolean isModified() {
		return modified;
	}

	public List<NormalizationChange> getChanges() {
		return changes;
	}
}
