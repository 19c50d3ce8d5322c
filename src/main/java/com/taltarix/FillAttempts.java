package com.taltarix;

import java.util.Arrays;

/**
 * Bounds a board's random fill from the word book: it is used up once every entry has been picked
 * since the last pick that added tiles.
 */
class FillAttempts {
	private final boolean[] tried;
	private int untried;

	FillAttempts(int entries) {
		tried = new boolean[entries];
		untried = entries;
	}

	/** Records a pick of the entry at index; a pick that added tiles starts the count again. */
	void record(int index, boolean added) {
		if (added) {
			Arrays.fill(tried, false);
			untried = tried.length;
		} else if (!tried[index]) {
			tried[index] = true;
			untried--;
		}
	}

	boolean usedUp() {
		return untried == 0;
	}
}
