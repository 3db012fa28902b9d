package com.pelvitix.mariliamendoncaffline;

/**
 * How the player reaches remote tracks; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /** Remote files and live streams are played from their URLs as they arrive. */
    STREAM
}
