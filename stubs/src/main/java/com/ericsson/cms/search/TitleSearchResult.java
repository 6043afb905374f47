// Stand-in for the platform's title search result: one row per matching title, with the values of the requested columns.
package com.ericsson.cms.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TitleSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<SearchRow> rows = new ArrayList<SearchRow>();

	public List<SearchRow> getRows() {
		return rows;
	}

	/**
	 * A matching title: its id and, per requested column (in the order requested), the field's
	 * values as text.
	 */
	public static class SearchRow implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long id;
		private final List<List<String>> values;

		public SearchRow(long id, List<List<String>> values) {
			this.id = id;
			this.values = values;
		}

		public long getId() {
			return id;
		}

		/**
		 * @return the first value of the column, "" when the title has none
		 */
		public String getFirstValueAsString(int column) {
			List<String> columnValues = values.get(column);
			return columnValues.isEmpty() ? "" : columnValues.get(0);
		}
	}
}
