package com.dramenia.model;

/**
 * state of a feedback record, derived from the states of its items
 */
public enum FeedbackState {
	Normal, // all items sent
	PureSending, // all items sending or resending
	Sending, // some items sent, the others sending or resending
	Fail; // any item failed
}
