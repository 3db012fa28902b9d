package com.pelvitix.mariliamendoncaffline;

/**
 * The tags read from a track; a field is null when the track does not hold that tag.
 */
final class TrackInfo {
    final String artist;
    final String album;
    /**
     * The year is kept as the tag's text, not parsed as a number.
     */
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
