/*
 * Listener for BaseServiceHandler answers that records either the result with its error code or a
 * failure message. get() and until() run the main looper, where the answers are delivered, until
 * one has come or ten seconds of wall time have passed.
 */
package data;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import misc.BaseServiceHandler;

/**
 * Listener that keeps what a handler gives; get() runs the main looper until it came.
 */
public class Await<T> extends BaseServiceHandler.OnResultReadyListener<T> {
    public T result;
    /**
     * Stays -1 until onResultReady stores a code.
     */
    public int errorCode = -1;
    private String failure;
    private boolean done;

    @Override
    public void onResultReady(T result, int statusCode, int errorCode) {
        this.result = result;
        this.errorCode = errorCode;
        done = true;
    }

    @Override
    public boolean onFailure(String request, String error, int statusCode) {
        failure = statusCode + " " + error;
        done = true;
        return false;
    }

    public T get() {
        until(() -> done);
        // A failure reported through onFailure fails the caller with its status and error.
        if (failure != null) throw new AssertionError("failed: " + failure);
        return result;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void until(BooleanSupplier condition) {
        // Wall clock time, not the looper's simulated time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer");
            // Runs the tasks queued on the main looper, then sleeps briefly so background threads
            // can queue their answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
