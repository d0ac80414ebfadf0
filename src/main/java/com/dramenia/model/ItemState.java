package com.dramenia.model;

/**
 * state of one feedback item, stored in its JSON under the lower-case name
 */
public enum ItemState {
	Sending, Fail, Resending, Ok;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
