package com.pellevex.smartpaper.testing;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host fix: framework drawables named by class (the progress spinner of ProgressDialog) are loaded
 * through the system class loader, which holds the uninstrumented android-all; load them in the sandbox.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater
{
    @Implementation
    protected Drawable inflateFromClass(String className) throws Exception
    {
        return RuntimeEnvironment.getApplication().getClassLoader().loadClass(className)
                .asSubclass(Drawable.class).getConstructor().newInstance();
    }
}
