package com.torrolio.path;

import com.torrolio.core.graphics.Stylable;
import com.torrolio.scene.Scene;

/**
 * Drawable path layer with style; release frees drawing resources and deactivate hides it.
 */
public interface PathLayer extends Stylable {

    public void release();

    public void draw(Scene scene);
    public void deactivate();
    public boolean isVisible();


}
