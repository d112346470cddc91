/*
 * Plain holder that ProbeTask fills; any field is null when the track lacks that tag.
 */
package com.mivorio.dev842139.app999799;

/**
 * Tags of one track, handed to a MetadataListener.
 */
class TrackInfo {
   String artist;
   String album;
   String year;
   String genre;
}
