package com.telderen.djbukankalengkalengoffline;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. The activities keep the running loader as their pending task so
 * that cancel(true) stops it; a cancelled loader calls no listener.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
