/*
 * A path layer that draws nothing and holds no resources to release.
 */
package com.torrolio.path;

import com.torrolio.scene.Scene;

/**
 * Пустой путь
 */
public class NullPath extends BasePath {


    @Override
    public void draw(Scene scene) {

    }

    @Override
    public void release() {

    }


}
