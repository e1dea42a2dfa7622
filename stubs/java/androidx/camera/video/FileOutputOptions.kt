// Stand-in for androidx.camera.video.FileOutputOptions (CameraX, which no Maven registry here
// serves): where a recording is written. Only the members the app calls.
package androidx.camera.video

import java.io.File

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build(): FileOutputOptions = FileOutputOptions(file)
    }
}
