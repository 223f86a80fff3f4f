/*
 * Stand-in for the AR engine's game loop (com.alibaba.aivex, not rebuilt here): it keeps its
 * state and tells the engine's listener when it has started.
 */
package com.alibaba.aivex;

import android.content.Context;

public class Game {
    private final Context context;
    private int width, height;
    private boolean running;
    private long frames;

    public Game(Context context) {
        this.context = context;
    }

    public void init() {
        running = true;
        MagicAR.notifyListener("MagicAR.Application.Init");
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void update() {
        if (running) {
            frames++;
        }
    }

    public void pause() {
        running = false;
    }

    public void resume() {
        running = true;
    }

    /** Ends the engine: its scene is freed. */
    public void destroy() {
        running = false;
        frames = 0;
        MagicAR.resetScene();
    }
}
