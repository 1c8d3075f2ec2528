/*
 * start() runs a daemon thread that calls onStart, then repeatedly sleeps one tick, adds it to the
 * elapsed count and reports onTick, and reports onTimeout once the count reaches the timeout. The
 * volatile running flag, set by start() and cleared by stop(), is the only signal shared with that
 * thread. onStart, onTick and onTimeout run on the timer thread; onStop runs on whichever thread
 * calls stop().
 */
package com.sendbird.android;

/**
 * Counts to a timeout in ticks on its own thread. A looping timer starts counting again after each
 * timeout; a plain one ends there. stop() ends either at once and always reports onStop.
 */
class CountDownTimer {
    private final int timeout;
    private final int tick;
    private final boolean loop;

    private volatile boolean running;
    private Thread thread;
    private CountDownTimerEventHandler handler;

    interface CountDownTimerEventHandler {
        void onStart();

        void onStop();

        void onTimeout();

        void onTick(int timeout, int elapsed);
    }

    CountDownTimer(int timeout, int tick) {
        this(timeout, tick, false);
    }

    CountDownTimer(int timeout, int tick, boolean loop) {
        this.timeout = timeout;
        this.tick = tick;
        this.loop = loop;
    }

    void setEventHandler(CountDownTimerEventHandler handler) {
        this.handler = handler;
    }

    void start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) handler.onStart();
                int elapsed = 0;
                try {
                    while (running) {
                        Thread.sleep(tick);
                        // stop() may clear the flag just as the sleep ends, before its interrupt
                        // lands; this check keeps a tick from being reported after stop.
                        if (!running) break;
                        elapsed += tick;
                        if (handler != null) handler.onTick(timeout, elapsed);
                        // The timeout fires on the first tick that reaches or passes it. With
                        // timeout 1000 and tick 300, ticks come at 300, 600, 900 and 1200, and the
                        // timeout at 1200; a looping timer then restarts from 0 and drops the 200
                        // over.
                        if (elapsed >= timeout) {
                            if (handler != null) handler.onTimeout();
                            if (!loop) break;
                            elapsed = 0;
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }, "sb-timer");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
        if (handler != null) handler.onStop();
    }
}
