// Stand-in for androidx.camera.video.OutputResults (CameraX, not served here): where a finished
// recording was written. Only the members the app calls.
package androidx.camera.video

import android.net.Uri

class OutputResults internal constructor(val outputUri: Uri)
