/*
 * Extends LogIndex with a datum string for each end of a depth range. It takes part in equals,
 * hashCode and isEmpty by adding its two datums to the checks made by the parent.
 */
package net.elsaza.liverig.talvitro.objects;

import com.google.common.base.Strings;

import java.util.Objects;

public class LogDepthIndex extends LogIndex {

	private String startIndexDatum;
	private String endIndexDatum;


	public String getStartIndexDatum() {
		return startIndexDatum;
	}

	public void setStartIndexDatum(String startIndexDatum) {
		this.startIndexDatum = startIndexDatum;
	}

	public String getEndIndexDatum() {
		return endIndexDatum;
	}

	public void setEndIndexDatum(String endIndexDatum) {
		this.endIndexDatum = endIndexDatum;
	}

	/**
	 * Needs the exact same class, then the parent's fields through super.equals, then both datums.
	 * A LogIndex never equals a LogDepthIndex.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		LogDepthIndex index = (LogDepthIndex) o;
		return Objects.equals(startIndexDatum, index.startIndexDatum) &&
				Objects.equals(endIndexDatum, index.endIndexDatum);
	}

	@Override
	public int hashCode() {
		// Folds in the parent hash so objects that are equal also hash the same.
		return Objects.hash(super.hashCode(), startIndexDatum, endIndexDatum);
	}

	/**
	 * A null datum and an empty datum count the same. Any non-empty datum, such as "KB", makes the
	 * index non-empty even when the parent is empty.
	 */
	@Override
	public boolean isEmpty() {
		return super.isEmpty()
				&& Strings.isNullOrEmpty(startIndexDatum)
				&& Strings.isNullOrEmpty(endIndexDatum);
	}

}
