package jp.raltetro.dokonokoapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import java.io.File
import android.os.Parcelable
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import android.location.Location
import android.hardware.Camera
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import jp.raltetro.dokonokoapp.photo.view.PhotoCropActivity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import android.widget.TextView
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.missing.domain.MissingBoardInteractor
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import java.util.Date
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.view.KeyValueTextView
import jp.raltetro.dokonokoapp.usecase.home.view.HomeFragment
import android.support.v4.view.ViewPager
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.location.LocationProvider
import java.lang.reflect.Modifier
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.Backend
import sun.misc.Unsafe

/** Starts the stand-in backend on the port api_base_url names, with no account stored and the terms agreed. */
abstract class BackendTest {
    protected lateinit var backend: Backend
    protected val repository get() = RaltetroApp.accountRepository

    @Before
    fun startBackend() {
        backend = Backend(System.getProperty("raltetro.const.0")).start(18765)
        repository.clearUserAccount()
        repository.clearVisitorAccount()
        repository.isAgreedWithTerms = true
    }

    /** The activities a test started; they end with it, so none hears the next test's events. */
    private val started = mutableListOf<ActivityController<*>>()

    @After
    fun stopBackend() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // later tests' devices have no camera again
        if (withCamera) plant(RaltetroCamera, "hasRearCamera", false).also { plant(RaltetroCamera, "_cameraDevices", null) }
        backend.stop()
    }

    /** Runs an asynchronous call and waits for its callback, letting the main looper run. */
    protected fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        check(waitUntil { result !== NONE }) { "no answer" }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Waits for a call with success and failure callbacks; a failure fails the test. */
    protected fun <T> ok(call: ((T) -> Unit, (RaltetroError) -> Unit) -> Unit): T {
        val result = await<Any?> { done -> call({ done(it) }, { done(it) }) }
        if (result is RaltetroError) throw AssertionError("failed with ${result.code} ${result.errorCode}")
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Signs up by mail or, with signUp false, signs in; the error, or null on success. */
    protected fun signUpOrIn(signUp: Boolean, email: String, password: String, name: String = "hanako"): RaltetroError? = await { done ->
        val context = AccountInteractor.MailContext(name, email, password)
        if (signUp) AccountInteractor.signup(context, { done(null) }, { done(it) })
        else AccountInteractor.signin(context, { done(null) }, { done(it) })
    }

    /** Signs a new user up as a new visitor would, and leaves it signed in. */
    protected fun newUser(name: String): Long {
        repository.clearUserAccount()
        repository.clearVisitorAccount()
        check(signUpOrIn(true, "$name@example.jp", "secret1", name) == null)
        return repository.userAccount!!.user.id
    }

    /** Lets the main looper (its clock too) run until the condition holds (10 s at most). */
    protected fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) settle(10)
        return condition()
    }

    /** Starts an activity as the system would and lets it load. */
    protected fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A = start(type, intent).get()

    /** Starts an activity as the system would, lets it load, and hands its lifecycle to the test. */
    protected fun <A : Activity> start(type: Class<A>, intent: Intent? = null): ActivityController<A> {
        val controller = Robolectric.buildActivity(type, intent ?: Intent(RaltetroApp.context, type)).setup()
        started.add(controller)
        settle()
        return controller
    }

    /** Lets the main looper (its clock too) and the answers of the backend run for a while. */
    protected fun settle(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Starts the activity the given one asked for last, as the system would. */
    protected fun follow(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The request for a result the screen made last that matches. */
    protected fun requested(activity: Activity, match: (Intent) -> Boolean) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().last { match(it.intent) }

    /** A picture file as a gallery holds one. */
    protected fun picture(): File = File(RaltetroApp.context.cacheDir, "dog.png").apply {
        outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the gallery the screen opened with a picture and the crop screen it then asks for with its OK. */
    protected fun pickAndCrop(screen: Activity) {
        val gallery = requested(screen) { it.action == Intent.ACTION_PICK }
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picture())))
        settle()
        val cropRequest = requested(screen) { it.component?.className == PhotoCropActivity::class.java.name }
        val crop = launch(PhotoCropActivity::class.java, cropRequest.intent)
        tap(crop, crop.getString(R.string.ok))
        check(waitUntil { crop.isFinishing }) { "the crop screen did not finish" }
        shadowOf(screen).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /** Picks the item of the sheet the main screen's camera button opens. */
    protected fun cameraSheet(main: MainActivity, item: Int) {
        main.findViewById<View>(R.id.camera_fab)!!.performClick()
        settle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(item))
    }

    /** The texts the screen shows, in order. */
    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Whether a text in the view holds the given words. */
    protected fun shows(view: View, words: String) = texts(view).any { words in it }

    protected fun shows(activity: Activity, words: String) = shows(activity.window.decorView, words)

    /** The view and every view inside it, in order, shown or not. */
    protected fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The value of the form's cell with the given title. */
    protected fun cell(activity: Activity, title: Int) = views(activity.window.decorView).filterIsInstance<KeyValueTextView>()
        .first { (it.getChildAt(0) as TextView).text == activity.getString(title) }.getChildAt(1) as TextView

    /** The text view on the screen whose text holds the given words, the topmost where views stack. */
    protected fun find(view: View, words: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && words in view.text.toString() -> view
        view is ViewGroup -> (view.childCount - 1 downTo 0).asSequence().mapNotNull { find(view.getChildAt(it), words) }.firstOrNull()
        else -> null
    }

    /** Touches the text on the screen as a finger would (scrolled into sight first), and lets the app answer. */
    protected fun tap(activity: Activity, words: String) = tap(activity.window.decorView, words)

    protected fun tap(root: View, words: String) = touch(find(root, words) ?: throw AssertionError("no \"$words\" in ${texts(root)}"))

    /** Touches the middle of the view as a finger would (scrolled into sight first), and lets the app answer. */
    protected fun touch(view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        settle(100)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        settle()
    }

    /** Types into the screen's last text fields in order (the topmost ones where views stack). */
    protected fun type(activity: Activity, vararg values: String) {
        fun fields(view: View): List<EditText> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is EditText -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
            else -> emptyList()
        }
        fields(activity.window.decorView).takeLast(values.size).zip(values).forEach { (field, value) -> field.setText(value) }
    }

    /** The main screen showing Home, and Home's own view. */
    protected fun home(): Pair<MainActivity, View> {
        val main = launch(MainActivity::class.java)
        main.findViewById<ViewPager>(R.id.main_pager)!!.setCurrentItem(TabId.HOME.ordinal, false)
        settle()
        return main to main.supportFragmentManager.fragments.first { it is HomeFragment }.view!!
    }

    /** Home's settings screen. */
    protected fun settings(): Activity {
        val (main, home) = home()
        tap(home, "User settings")
        return follow(main)
    }

    /** Answers the Facebook login screen the SDK started as it does after a login, or after a cancel with no user. */
    protected fun facebookAnswers(activity: Activity, userId: String?, vararg permissions: String = arrayOf("email", "public_profile")) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
        val answer = if (userId == null) {
            result.getDeclaredMethod("createCancelResult", request.javaClass, String::class.java).apply { isAccessible = true }.invoke(null, request, "cancel")
        } else {
            val token = AccessToken("token-$userId", RaltetroApp.context.getString(R.string.facebook_app_id), userId,
                permissions.toList(), null, AccessTokenSource.WEB_VIEW, null, null, null)
            result.getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java).apply { isAccessible = true }.invoke(null, request, token)
        }
        shadowOf(activity).receiveResult(started.intent, if (userId == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", answer as Parcelable))
        settle()
    }

    /** Taro, signed up, whose pet Pochi went missing at the place, with its open board. */
    protected fun missingPetOfTaroAt(latitude: Double, longitude: Double) {
        newUser("taro")
        val pet = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        val info = EditingMissingInfo.instance(pet.id).also {
            it.missingDate = Date(); it.place = "Ueno park"; it.latitude = latitude; it.longitude = longitude
            it.situation = "ran off"; it.correspondence = "call"; it.contact = "090"
        }
        ok<Missing> { s, f -> MissingBoardInteractor().createMissing(info, s, f) }
    }

    /** A pet book and a post in it by the signed-in user. */
    protected fun bookAndPost(comment: String, bookName: String = "Pochi"): Pair<Book, Post> {
        val image = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        val book = ok<Book> { s, f -> ServerBook().createBook(bookName, BookType.PET, 1, null, image, onSuccess = s, onFailure = f) }
        val post = ok<Post> { s, f ->
            ServerPosts().createPost(listOf(book.id), image, "image/jpeg", null, null, comment, 35.68, 139.76, "Tokyo", null, null, s, f)
        }
        return book to post
    }

    /** Play services' location service is not on this machine: this stand-in gives the device's position instead. */
    protected fun deviceAt(latitude: Double, longitude: Double) = object : LocationProvider {
        override fun startUpdateLocation(callback: (Location) -> Unit) = requestSingleLocation(callback)
        override fun stopUpdateLocation() {}
        override fun requestSingleLocation(callback: (Location) -> Unit) =
            callback(Location("device").also { it.latitude = latitude; it.longitude = longitude })
    }

    private var withCamera = false

    /** A device with a rear camera; the app looks for cameras once, when it first uses one, so it is told again. */
    protected fun rearCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        plant(RaltetroCamera, "_cameraDevices", null)
        plant(RaltetroCamera, "hasRearCamera", true)
        withCamera = true
    }

    /** Puts the value in the owner's private field, where the code keeps it (a Kotlin object's too). */
    protected fun plant(owner: Any, name: String, value: Any?) {
        val field = owner.javaClass.getDeclaredField(name)
        if (Modifier.isStatic(field.modifiers)) {
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            if (field.type == java.lang.Boolean.TYPE) unsafe.putBoolean(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value as Boolean)
            else unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
        } else {
            field.isAccessible = true
            field.set(owner, value)
        }
    }

    private companion object {
        val NONE = Any()
    }
}
