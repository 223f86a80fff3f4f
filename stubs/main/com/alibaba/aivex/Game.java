/*
 * Stand-in for the AR engine's game loop (com.alibaba.aivex, not rebuilt here): it draws nothing;
 * it tells the engine's listener when it has started, and frees the scene when it is destroyed.
 */
package com.alibaba.aivex;

import android.content.Context;

public class Game {
    public Game(Context context) {
    }

    public void init() {
        MagicAR.notifyListener("MagicAR.Application.Init");
    }

    public void resize(int width, int height) {
    }

    public void update() {
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Ends the engine: its scene is freed. */
    public void destroy() {
        MagicAR.resetScene();
    }
}
