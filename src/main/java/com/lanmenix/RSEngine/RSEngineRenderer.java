/*
 * Forwards GLSurfaceView's render-thread callbacks to native code. The constructor loads the
 * shared library, so it must exist before any native call. On each surface creation the renderer
 * sends one -1 container call, then registers the given containers in array order. Sizes go to
 * native code divided by the scale factor.
 */
package com.lanmenix.RSEngine;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RSEngineRenderer implements GLSurfaceView.Renderer {
    private static String TAG = RSEngineRenderer.class.getSimpleName();

    private ResourceContainerInfo[] mResourceContainerInfoArray = null;
    private int mScaleFactor = 1;

	public RSEngineRenderer(ResourceContainerInfo[] containerInfoArray, int scaleFactor)
    {
        mResourceContainerInfoArray = containerInfoArray;
        mScaleFactor = scaleFactor;

        System.loadLibrary("RSEngineShared");
    }

	public void onDrawFrame(GL10 gl)
    {
        NativeInterface.nativeRender();
    }

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        // With factor 2, a 1080x1920 surface is reported as 540x960 plus the factor itself;
        // integer division drops the remainder of odd sizes.
        NativeInterface.nativeResize(w / mScaleFactor, h / mScaleFactor, mScaleFactor);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        NativeInterface.nativeOGLCreated();

        // Sent before the indexed containers every time the surface is created.
        NativeInterface.nativeAddResourceContainer(-1, null, 0, 0);

        if (mResourceContainerInfoArray == null) {
            Log.e(TAG, "ResourceContainerInfoArray is null!");
        }

        // Indices match array positions, 0 to n-1, in the order the caller built the array.
        int index = 0;
        for (ResourceContainerInfo item : mResourceContainerInfoArray) {

            NativeInterface.nativeAddResourceContainer(index, item.getContainerFileName(), item.getContainerStartOffset(), item.getContainerSize());
            index++;
        }
    }    
};
