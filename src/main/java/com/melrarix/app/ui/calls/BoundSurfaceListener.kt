package com.melrarix.app.ui.calls

import android.view.Surface

/**
 * Wraps the TextureView's surface texture in a [Surface] and reports it through [onBindSurface];
 * reports null once the texture is destroyed.
 */
class BoundSurfaceListener internal constructor(
    private val onBindSurface: (Surface?) -> Unit,
) : android.view.TextureView.SurfaceTextureListener {
    /**
     * Holds the Surface this listener created, so only this listener releases it.
     */
    private var boundSurface: Surface? = null
    override fun onSurfaceTextureAvailable(
        surface: android.graphics.SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // Release the previous surface before binding a new one.
        boundSurface?.release()
        val newSurface = Surface(surface)
        boundSurface = newSurface
        onBindSurface(newSurface)
    }

    override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
        // Consumers get null before the surface is released, so they stop drawing to it first.
        onBindSurface(null)
        boundSurface?.release()
        boundSurface = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(
        surface: android.graphics.SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // Re-bind the current surface so the consumer picks up the new size.
        boundSurface?.let { onBindSurface(it) }
    }

    override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) = Unit
}
