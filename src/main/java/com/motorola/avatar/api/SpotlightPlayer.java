package com.motorola.avatar.api;

/**
 * SpotlightPlayer class for implementing the Spotlight player.
 * 
 */
public interface SpotlightPlayer {
}
