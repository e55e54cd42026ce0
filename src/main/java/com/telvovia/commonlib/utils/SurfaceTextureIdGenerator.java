package com.telvovia.commonlib.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out texture names for SurfaceTextures that are created outside any OpenGL context, such
 * as preview targets that are never drawn. Each call returns a new name, starting from 1, so no
 * two such textures share one.
 */
public class SurfaceTextureIdGenerator {

    private static final AtomicInteger LAST_ID = new AtomicInteger(0);

    public static int generate() {
        return LAST_ID.incrementAndGet();
    }
}
