package com.melmeza.anuelaa;

import android.os.AsyncTask;

/** A background read of a track's information, which the screen can cancel. */
public abstract class ItemLoadTask<P> extends AsyncTask<P, Void, Object> {
}
