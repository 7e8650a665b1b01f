/*
 * Names the phases a playlist goes through (loading, expanding and saving), each with its own
 * in-progress, success, error and cancelled states.
 */
package com.ixlerel.dev21822.app872507;

/**
 * State of a PlaylistManager. The names are persisted in preferences and sent in broadcasts, so
 * they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
