/*
 * Crop screen that passes the cropped photo to PostComposeActivity, and also accepts photos shared
 * in through MediaIntentReceiver. When the receiver accepts the launch intent, the screen enters
 * receiving mode, uses the post photo size and loads the shared photo as its preview. Activity and
 * permission results are passed on to the receiver so it can finish retrieving. In receiving mode
 * the compose screen is started for a result, and its RESULT_OK closes this screen as well.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Intent
import android.os.Bundle

import java.io.File
import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.domain.MediaIntentReceiver
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.post.view.PostComposeActivity

class PostPhotoCropActivity : PhotoCropActivity() {
    companion object{
        private var REQUEST_POST_RECEIVED_DATA = 5900
    }


    /**
     * The activity is held weakly, so the receiver does not keep a finished activity alive.
     */
    private val mediaIntentReceiver = MediaIntentReceiver(MediaIntentReceiver.Type.PHOTO, WeakReference(this))
    private var receivingMode = false
    /** true: start destination receives cropped media as result once it's done **/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mediaIntentReceiver.consumeIntent(intent)){
            receivingMode = true
            presenter.photoSize = PhotoSize.POST
            // Shared media is refused until the account has agreed to the terms.
            if(!RaltetroApp.accountRepository.isAgreedWithTerms){
                finish()
                return
            }
            mediaIntentReceiver.retrieveMedia { media ->
                media?.takeIf{it.uri != null}?.let{
                    photo = it
                    loadPreview()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mediaIntentReceiver.handleActivityResult(requestCode,resultCode,data)
        if(requestCode == REQUEST_POST_RECEIVED_DATA && resultCode == RESULT_OK) finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mediaIntentReceiver.handlePermissionResult(requestCode,grantResults)
    }

    override fun buttonName(): String = Resource.loadString(R.string.next)

    override fun onFinishCrop(dest: File) {
        val intent = Intent(this,PostComposeActivity::class.java)
                .putExtra(PostComposeActivity.EXTRA_MEDIA_PATH,dest.path)

        if(receivingMode){
            intent.putExtra(PostComposeActivity.EXTRA_BEHAVIOR_SHOULD_FINISH,true)
            startActivityForResult(intent,REQUEST_POST_RECEIVED_DATA)
        }
        else {
            startActivity(intent)
        }
    }
}
