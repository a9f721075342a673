package com.pelnotra.audioplayer.chromecastaudio.free;

import android.os.AsyncTask;

/**
 * Runs {@link MusicRetriever#prepare(MuzigridApplication, boolean)} off the main thread and tells
 * the listener when it is done.
 */
public class PrepareMusicRetrieverTask extends AsyncTask<Void, Void, Void> {
    MusicRetriever mRetriever;
    MusicRetrieverPreparedListener mListener;
    MuzigridApplication mApp;
    boolean mForceScan;

    public PrepareMusicRetrieverTask(MusicRetriever retriever, MusicRetrieverPreparedListener listener,
                                     MuzigridApplication app, boolean forceScan) {
        mRetriever = retriever;
        mListener = listener;
        mApp = app;
        mForceScan = forceScan;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // prepare runs on the AsyncTask worker thread, so it must not touch views; the listener
        // hears nothing until it returns.
        mRetriever.prepare(mApp, mForceScan);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // onPostExecute runs on the main thread after doInBackground returns, and AsyncTask skips
        // it when the task was cancelled, so the listener may then never be told.
        mListener.onMusicRetrieverPrepared();
    }

    /**
     * Told on the main thread when the retriever has been prepared.
     */
    public interface MusicRetrieverPreparedListener {
        void onMusicRetrieverPrepared();
    }
}
