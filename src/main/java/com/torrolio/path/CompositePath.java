package com.torrolio.path;

import com.torrolio.scene.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * Составной путь из нескольких слоев
 */
public class CompositePath extends BasePath {

    List<PathLayer> children = new ArrayList<>();

    /**
     * Layers are copied here, so later changes to the passed list are not seen.
     */
    public CompositePath(List<PathLayer> layers){
        children.addAll(layers);
    }

    @Override
    public void draw(Scene scene){

        // Children draw in list order, whatever this path's own flags are.
        for (PathLayer pl: children) {
            pl.draw(scene);
        }

    }

    /// <summary>
    /// Releases the resources of all children
    /// </summary>
    @Override
    public void release(){
        for (PathLayer pl: children) {
            pl.release();
        }
    }
}
