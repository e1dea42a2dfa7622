/*
 * Groups one-line platform calls behind @JvmStatic functions so Java callers can use them without
 * the object instance. Each function builds one platform object, casts a value, reads a dialog's
 * dispatcher or sets one layout field. They share no state, so they can be called in any order.
 */
package androidx.activity

import android.content.Context
import android.graphics.RenderNode
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogApiHelper {
    @JvmStatic
    fun createRenderNode(name: String?): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun createMultiResolutionStreamInfo(width: Int, height: Int, physicalCameraId: String): MultiResolutionStreamInfo {
        // Arguments pass straight to the constructor with no checks of their own.
        return MultiResolutionStreamInfo(width, height, physicalCameraId)
    }

    @JvmStatic
    fun createMediaSession(context: Context, tag: String, sessionInfo: Bundle?): MediaSession {
        return MediaSession(context, tag, sessionInfo)
    }

    @JvmStatic
    fun asWindowInsetsAnimationControlListener(value: Any?): WindowInsetsAnimationControlListener? {
        // The cast is nullable, so null returns null, but a non-null value of another type throws
        // ClassCastException.
        return value as WindowInsetsAnimationControlListener?
    }

    @JvmStatic
    fun createEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    @JvmStatic
    fun createUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun asOnBackInvokedCallback(value: Any?): OnBackInvokedCallback? {
        // As above, null passes through and a non-null value of the wrong type throws.
        return value as OnBackInvokedCallback?
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        // Delegates to the dialog's own getter on every call and caches nothing here.
        return dialog.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun doNothing() {
        // intentionally empty
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Mutates the caller's params object in place and returns nothing.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
