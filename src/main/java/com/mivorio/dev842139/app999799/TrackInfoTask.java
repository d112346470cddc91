package com.mivorio.dev842139.app999799;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background for the track info dialog, which keeps it to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
