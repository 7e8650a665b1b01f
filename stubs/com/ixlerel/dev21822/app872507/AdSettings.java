package com.ixlerel.dev21822.app872507;

/**
 * Stand-in for the ad service's settings, which is not rebuilt here: only the placements the app
 * names.
 */
public class AdSettings {
	public enum PlacementType {
		CONTENT
	}
}
