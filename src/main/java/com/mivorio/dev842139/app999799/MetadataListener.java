/*
 * A single-method callback through which track information, as a TrackInfo, reaches whoever
 * registered it.
 */
package com.mivorio.dev842139.app999799;

interface MetadataListener {
   void onInfo(TrackInfo info);
}
