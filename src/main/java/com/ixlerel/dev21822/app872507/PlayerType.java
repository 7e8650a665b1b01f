/*
 * Plain enum with no data; only its constant name selects the player.
 */
package com.ixlerel.dev21822.app872507;

/**
 * The player an episode screen uses: STREAM plays from the network, CACHE downloads the file
 * first and plays it when saved.
 */
public enum PlayerType {
	STREAM,
	CACHE
}
