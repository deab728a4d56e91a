/*
 * Orders history entries by date with the newest first, by frequency with the highest first and
 * ties broken by the newer date, or by email text case-insensitively. The flags are checked in
 * that order, and it throws if none is set.
 */
package dk.melvania.dme.email.history;

import dk.melvania.dme.exceptions.DmeNotImplementedException;

import java.util.Comparator;

public class EmailHistoryComparator implements Comparator<EmailHistory> {
	private final EmailHistorySortType sortType;

	public EmailHistoryComparator(EmailHistorySortType sortType) {
		this.sortType = sortType;
	}

	@Override
	public int compare(EmailHistory lhs, EmailHistory rhs) {
		if (sortType.date) {
			return compareLong(lhs.date, rhs.date);
		} else if (sortType.frequency) {
			if (lhs.frequency == rhs.frequency) {
				return compareLong(lhs.date, rhs.date);
			} else {
				return lhs.frequency < rhs.frequency ? 1 : -1;
			}
		} else if (sortType.text) {
			return lhs.email.compareToIgnoreCase(rhs.email);
		} else {
			throw new DmeNotImplementedException("Unknown sort type used in TextHistoryComparator");
		}
	}

	/**
	 * Reversed, so the larger value sorts first: 200 against 100 gives -1.
	 */
	private static int compareLong(long lValue, long rValue) {
		if (lValue == rValue) {
			return 0;
		} else {
			return lValue < rValue ? 1 : -1;
		}
	}
}
