/*
 * Runs the video edit screen's next step: it optionally trims the source movie, grabs a cover
 * frame, crops it to a square and saves it as JPEG. It then re-encodes the movie with the same
 * crop offsets and opens the post composer with both paths. Every setting is read from the
 * activity through a weak reference, so each step re-reads the view. Trimming and encoding run
 * through DefaultDispatch.async, whose second block runs after the first.
 */
package jp.raltetro.dokonokoapp.photo.presenter

import android.content.Intent
import android.graphics.Rect

import java.io.File
import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import jp.raltetro.dokonokoapp.photo.model.MovieTrimmer
import jp.raltetro.dokonokoapp.photo.model.PhotoEditor
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.codec.MovieEncoder
import jp.raltetro.dokonokoapp.photo.view.VideoEditActivity
import jp.raltetro.dokonokoapp.post.view.PostComposeActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.view.util.progress

import org.jetbrains.anko.toast

class VideoEditPresenter : PresenterLifecycle<VideoEditActivity> {

    fun viewDisposed() {

    }

    /**
     * The lifecycle hooks here do nothing; all work starts from onNext.
     */
    override fun viewStarted(v: VideoEditActivity) {

    }

    override fun viewStopped() {

    }

    override fun viewPaused() {

    }

    override fun viewResumed() {

    }

    private var ref: WeakReference<VideoEditActivity>? = null

    /**
     * Yields null once the activity has been collected, so calls made through view? then do
     * nothing.
     */
    private val view: VideoEditActivity? get() = ref?.get()

    private var exportGallery = false

    override fun viewCreated(v: VideoEditActivity) {
        ref = WeakReference(v)
        // This is a copy taken at creation, so later changes on the activity are not seen.
        exportGallery = v.exportGallery
    }

    fun onNext() {
        view?.progress(true)

        val inputFile = File(view?.sourceFilePath)

        // Receives either the original file or the trimmed copy, and allocates fresh cache files
        // on every call.
        val exec = {
            srcFile: File ->

            encodedVideoFile = PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.VIDEO)
            coverFrameFile = PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.IMAGE)

            val mdRetriever = android.media.MediaMetadataRetriever()
            mdRetriever.setDataSource(srcFile.toString())
            val cover = mdRetriever.getFrameAtTime(view!!.coverFrameMilliSecond.toLong() * 1000)
            mdRetriever.release()

            if (cover == null) {
                // getFrameAtTime takes microseconds, hence the multiplication by 1000: 1500 ms
                // becomes 1500000. With no frame, the spinner is cleared and nothing is encoded.
                view?.toast(R.string.error_create_coverframe)
                view?.progress(false)
            } else {

                //クロップ
                val cropR = Rect()
                // The crop is a square the size of the shorter side, placed by offsets that are
                // fractions of each dimension.
                val mediaLength = Math.min(cover.width, cover.height)
                val cropOffsetX = view?.cropOffsetX ?: 0f
                val cropOffsetY = view?.cropOffsetY ?: 0f

                // For a 1920x1080 frame with offsets 0.2 and 0, the crop is left 384, right 1464,
                // top 0, bottom 1080.
                cropR.left = (cover.width * cropOffsetX).toInt()
                cropR.right = cropR.left + mediaLength
                cropR.top = (cover.height * cropOffsetY).toInt()
                cropR.bottom = cropR.top + mediaLength

                PhotoEditor()
                        .source(cover!!)
                        .cropRect(cropR)
                        .run {
                            //カバーフレームを書き出し
                            PhotoFileStore.exportAsJpeg(it!!, coverFrameFile!!)

                            //クロップ式作って実行

                            DefaultDispatch.async({
                                // Any exception during encoding, including one from a view that is
                                // gone, turns into false.
                                try {
                                    val movieEncoder = MovieEncoder(srcFile.toString(), encodedVideoFile.toString())
                                    movieEncoder.editAndEncode(view!!.includesAudio, cropOffsetX, cropOffsetY)
                                    true
                                } catch (e: Exception) {
                                    false
                                }
                            }, {

                                view?.progress(false)

                                // On success the composer gets the encoded movie and the JPEG
                                // cover.
                                if (it!!) {
                                    view?.apply {
                                        showComposeView(
                                                Intent(view, PostComposeActivity::class.java)
                                                        .putExtra(PostComposeActivity.EXTRA_VIDEO_PATH, encodedVideoFile.toString())
                                                        .putExtra(PostComposeActivity.EXTRA_MEDIA_PATH, coverFrameFile.toString())
                                        )
                                    }
                                } else {
                                    view?.toast(R.string.error_export_video)
                                }

                            })

                        }


            }
        }

        // Trimming writes to a new cache file in the background, and exec then runs on that
        // output.
        if (view?.doTrimming == true) {
            trimVideo(inputFile) {
                exec(it)
                trimmedVideoFile = it
            }
        } else {
            exec(inputFile)
        }

    }

    private fun trimVideo(input: File, callback: (File) -> Unit) {
        val output = PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.VIDEO)
        DefaultDispatch.async({
            // The start and end milliseconds are read from the view on the background side.
            MovieTrimmer(input, output).trim(view!!.trimmingStartMilliSecond,
                    view!!.trimmingEndMilliSecond)
        }, {
            callback(output)
        })
    }

    /**
     * Holds the trimmed copy from the last run that trimmed.
     */
    private var trimmedVideoFile: File? = null

    private var encodedVideoFile: File? = null

    private var coverFrameFile: File? = null

}
