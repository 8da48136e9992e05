/*
 * Gives captured ImageReader frames a single plane over a zero-filled buffer of width × height × 4
 * bytes, so code that reads pixels gets a buffer of the right shape.
 */
package com.dorvabex.gzfk.plugins;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/** Gives a captured frame one RGBA plane of the reader's size; Robolectric's frames have no planes. */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class PlaneShadow extends ShadowImageReader.ShadowSurfaceImage {

    @Implementation
    protected Image.Plane[] getPlanes() {
        int width = getWidth();
        // A new buffer for each getPlanes call, shared by that plane's getBuffer; a 1080 × 2000
        // frame gets 8,640,000 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(width * getHeight() * 4);
        return new Image.Plane[]{new Image.Plane() {
            @Override
            public int getRowStride() {
                // The row stride is exactly width × 4, so rows carry no padding.
                return width * 4;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        }};
    }
}
