/*
 * Subclasses do the lookup in doInBackground and record a failure with fail. onPostExecute then
 * routes the result by the listener's type, in a fixed order: DialogCallback first, then
 * InfoTaskListener, then LoadCallback followed by Callback.
 */
package com.ixlerel.dev21822.app872507;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The lookup runs off the main thread, and its result reaches the
 * screen's listener on the main thread: a Callback gets an AudioResult, an InfoTaskListener gets
 * it through onDone or onError, and a DialogCallback gets a TrackInfo. A failed lookup still
 * delivers AudioResult.empty() or a null TrackInfo, after InfoTask.LoadCallback.onError, so the
 * screen always swaps its progress dialog. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    public interface Callback {
        void onResult(AudioResult result);
    }

    /**
     * Typed as Object so one task class serves every listener kind. It must be one of the four
     * kinds, or the final cast in onPostExecute throws ClassCastException.
     */
    private final Object listener;
    /** The argument given to execute, handed back with an error. */
    String source;
    /** 0, or the error code of a failed lookup. */
    int errorCode;
    String errorMessage;

    TrackInfoTask(Object listener) {
        this.listener = listener;
    }

    void fail(int code, Exception e) {
        errorCode = code;
        // String.valueOf turns a null message into the text "null", so errorMessage is never null
        // after fail.
        errorMessage = String.valueOf(e.getMessage());
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener instanceof DialogCallback) {
            ((DialogCallback) listener).onTrackInfo((TrackInfo) result);
            return;
        }
        // A file's metadata is no stream status, so AudioResult listeners get the empty result.
        AudioResult audioResult = result instanceof AudioResult ? (AudioResult) result : AudioResult.empty();
        if (listener instanceof InfoTaskListener) {
            // InfoTaskListener receives null as its first argument, and gets the error message
            // rather than the code.
            if (errorCode != 0) {
                ((InfoTaskListener) listener).onError(null, audioResult, errorMessage);
            } else {
                ((InfoTaskListener) listener).onDone(null, audioResult);
            }
            return;
        }
        // A LoadCallback is told of the error first and still gets onResult afterwards, so such a
        // listener must also implement Callback.
        if (errorCode != 0 && listener instanceof InfoTask.LoadCallback) {
            ((InfoTask.LoadCallback) listener).onError(source, errorCode);
        }
        ((Callback) listener).onResult(audioResult);
    }
}
