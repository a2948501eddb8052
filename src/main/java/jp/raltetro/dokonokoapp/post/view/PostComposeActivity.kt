/*
 * Builds a post-composing screen entirely in code with Anko and passes every user action to
 * PostComposePresenter, which answers by calling this activity's public setters such as
 * setPetBooks, setLocality, updateFacebookState and setTagSuggestions. Inputs come from intent
 * extras that are read again on each property access, and each lifecycle callback is forwarded to
 * a matching presenter method. The comment box drives hashtag help: every text or cursor change
 * scans back from the cursor for a '#'. When one is found, a suggestion list is built on demand
 * above a bottom input toolbar, and a chosen tag is written back into the text. All view fields
 * are assigned inside onCreate before presenter.viewCreated runs, so presenter callbacks that
 * touch views must not arrive earlier.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import java.text.Normalizer

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.book.view.BookCoverIconView
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.post.model.EditingPost
import jp.raltetro.dokonokoapp.post.presenter.PostComposePresenter
import jp.raltetro.dokonokoapp.view.EditTextWithSelectionListener
import jp.raltetro.dokonokoapp.view.ListDialog
import jp.raltetro.dokonokoapp.view.MenuCellView
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.toPixel

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.appcompat.v7.toolbar
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.parceler.Parcels

/**
 * 投稿画面
 *
 * @property presenter 投稿画面用のプレゼンター
 * @property mediaPath 渡された画像のPath
 * @property videoPath 渡された動画のPath
 * @property editingPost 編集対象となる渡された投稿の情報
 * @property shouldFinishOnCompletion 投稿が成功したら画面を終了するか
 */
class PostComposeActivity : AppCompatActivity() {
    /**
     * Must stay declared before the two BooksAdapter fields. Kotlin runs property initializers top
     * to bottom, so the adapters below receive an already constructed presenter.
     */
    internal val presenter = PostComposePresenter()
    /**
     * Each extra is read from the intent on every access rather than stored, and a path is null
     * when its extra was not supplied.
     */
    val mediaPath: String?
        get() = intent.getStringExtra(EXTRA_MEDIA_PATH)
    val videoPath: String?
        get() = intent.getStringExtra(EXTRA_VIDEO_PATH)
    /**
     * Unwraps the Parceler-wrapped EditingPost each time this property is read.
     */
    val editingPost: EditingPost?
        get() = Parcels.unwrap<EditingPost>(intent.getParcelableExtra<Parcelable>(EXTRA_EDITING_POST))
    /**
     * False when the extra was not supplied.
     */
    val shouldFinishOnCompletion: Boolean
        get() = intent.getBooleanExtra(EXTRA_BEHAVIOR_SHOULD_FINISH, false)

    private val strings = Resource

    /**
     * Also the parent that the hashtag suggestion list is added to and removed from at run time,
     * and the view that takes focus when the keyboard is closed.
     */
    private lateinit var rootLayout: ViewGroup
    /**
     * These lateinit views are assigned only inside onCreate's layout block; reading any of them
     * before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var commentEditText: EditTextWithSelectionListener
    internal lateinit var mediaImageView: URLImageView
    private lateinit var postButton: RoundedButton
    internal lateinit var placeImageButton: ImageButton
    private lateinit var placeTextView: TextView
    private lateinit var facebookTextView: TextView
    private lateinit var twitterTextView: TextView
    private lateinit var commentCountTextView: TextView
    internal lateinit var inputToolbar: Toolbar
    private lateinit var shareConteiner: ViewGroup
    /**
     * Two separate adapters share the same presenter: one lists pet books, the other note books,
     * and each is refreshed through its own set/update method pair below.
     */
    private val petbooksAdapter: BooksAdapter = BooksAdapter(presenter)
    private val booksAdapter: BooksAdapter = BooksAdapter(presenter)
    /**
     * These exist only while tag suggestions are shown. setTagSuggestionsHidden creates both
     * together and sets both back to null, and setTagSuggestions does nothing while the adapter is
     * null.
     */
    private var hashTagsListView: RecyclerView? = null
    private var hashTagsAdapter: HashTagsAdapter? = null

    /**
     * Decides which presenter call the post button makes; changed only through setEditingMode.
     */
    private var isEditingMode = false

    companion object {
        val EXTRA_MEDIA_PATH = "mediaPath"
        val EXTRA_VIDEO_PATH = "videoPath"
        val EXTRA_EDITING_POST = "editingPost"
        val EXTRA_BEHAVIOR_SHOULD_FINISH = "behaviorShouldFinish"
        /**
         * Cap on the suggestion list height: 110 passed through toPixel. It is used as the initial
         * height and whenever three or more tags are listed.
         */
        private val MAX_TAGLIST_HEIGHT = 110.toPixel()
    }

    /**
     * Builds the whole view tree, then attaches text and selection listeners to the comment box,
     * and only then calls presenter.viewCreated so the presenter finds every lateinit view
     * assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ステータスバーの色設定
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            // Window.statusBarColor exists only from API 21 (Lollipop), hence the version check.
            window.statusBarColor = ContextCompat.getColor(this, R.color.cameraBackground)
        }
        // 全体レイアウト
        rootLayout = relativeLayout {
            backgroundColor = ContextCompat.getColor(context, R.color.cameraBackground)
            // Making the root focusable lets the close-keyboard button move focus off the comment
            // box onto it, which the global layout listener below reads to hide the input toolbar.
            isFocusable = true
            isFocusableInTouchMode = true


            // ツールバー
            val toolbarParams = toolbar {
                id = R.id.post_compose_toolbar

                // ツールバーの色
                backgroundColor = ContextCompat.getColor(context, R.color.cameraBackground)

                // 戻るボタン
                navigationIcon = ContextCompat.getDrawable(context, R.drawable.raltetro_back_white)
                setNavigationOnClickListener {
                    // The toolbar arrow finishes directly and does not consult presenter.canBack,
                    // unlike the hardware back button handled in onBackPressed.
                    this@PostComposeActivity.finish()
                }
            }.lparams(width = matchParent, height = wrapContent)

            // スクロール可能エリア
            scrollView {
                // レイアウト初期化
                verticalLayout {
                    // コメント
                    relativeLayout {
                        // 背景
                        backgroundColor = Color.WHITE

                        // 画像
                        val imageSize = (ScreenInfo.width * 0.4f).toInt()
                        // Square preview whose side is 40% of ScreenInfo.width, truncated to Int;
                        // for example, 1080 px wide gives 432 x 432.
                        mediaImageView = ankoView({ URLImageView(it) }) {
                            id = R.id.post_compose_image_view
                        }.lparams(width = imageSize, height = imageSize) {
                            centerHorizontally()
                        }

                        // コメント入力
                        commentEditText = ankoView({ EditTextWithSelectionListener(it) }) {
                            // The id is required because the remaining-count label below anchors
                            // itself to this view by id.
                            id = R.id.post_compose_edit_text
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            hint = strings.loadString(R.string.post_compose_comment_hint)
                            backgroundColor = Color.TRANSPARENT
                            gravity = Gravity.TOP
                        }.lparams(width = matchParent, height = matchParent) {
                            below(mediaImageView)
                            margin = dip(24)
                        }

                        // 残り文字数
                        commentCountTextView = textView {
                            textColor = Color.GRAY
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            // Starting value shown before any typing; afterTextChanged overwrites
                            // it with the computed remaining count on the first edit.
                            text = "40"
                        }.lparams(width = wrapContent, height = wrapContent) {
                            below(R.id.post_compose_edit_text)
                            alignParentEnd()
                            margin = dip(24)
                        }
                    }.lparams(width = matchParent, height = dip(180))

                    // ペットブック選択
                    relativeLayout {
                        // 背景
                        backgroundColor = Color.WHITE

                        // ペットブックタイトルラベル
                        val petbookTitleParams = textView {
                            id = R.id.post_compose_pet_book_text_view
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            setText(R.string.post_compose_petbook)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            margin = dip(24)
                        }

                        // ペットブック選択
                        recyclerView {
                            // Horizontal strip of book covers. clipToPadding false lets items
                            // scroll through the 10 dp side padding instead of being clipped at
                            // it.
                            layoutManager = LinearLayoutManager(this@PostComposeActivity, LinearLayoutManager.HORIZONTAL, false)
                            adapter = petbooksAdapter

                            setPadding(dip(10), 0, dip(10), 0)
                            clipToPadding = false
                        }.lparams(width = matchParent, height = wrapContent) {
                            alignParentBottom()
                            below(petbookTitleParams)
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        margin = dip(2)
                    }

                    // ブック選択
                    relativeLayout {
                        // 背景
                        backgroundColor = Color.WHITE

                        // ブックタイトルラベル
                        val bookTitleParams = textView {
                            id = R.id.post_compose_book_text_view
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            setText(R.string.post_compose_book)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            margin = dip(24)
                        }

                        // ブック選択
                        recyclerView {
                            // Same horizontal strip setup as the pet book list, backed by
                            // booksAdapter instead.
                            layoutManager = LinearLayoutManager(this@PostComposeActivity, LinearLayoutManager.HORIZONTAL, false)
                            adapter = booksAdapter

                            setPadding(dip(10), 0, dip(10), 0)
                            clipToPadding = false
                        }.lparams(width = matchParent, height = wrapContent) {
                            alignParentBottom()
                            below(bookTitleParams)
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        margin = dip(2)
                    }

                    // 場所選択
                    relativeLayout {
                        // 背景
                        backgroundColor = Color.WHITE

                        // 場所タイトルラベル
                        val placeTitleParams = textView {
                            id = R.id.post_compose_place_title
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_post_place, 0, 0, 0)
                            compoundDrawablePadding = dip(8)
                            setText(R.string.post_compose_place)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            margin = dip(24)
                        }

                        // 場所選択ボタン
                        placeImageButton = imageButton {
                            id = R.id.post_compose_place_button
                            // On API 21+ the icon is wrapped in a RippleDrawable tinted
                            // colorPrimaryDark for touch feedback, and older versions get the
                            // plain image. setLocality rebuilds the same kind of drawable when the
                            // location state changes.
                            if (21 <= Build.VERSION.SDK_INT) {
                                setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark)),
                                        ContextCompat.getDrawable(applicationContext, R.drawable.raltetro_post_place_select),
                                        null))
                            } else {
                                imageResource = R.drawable.raltetro_post_place_select
                            }
                            backgroundColor = Color.TRANSPARENT
                            setOnClickListener {
                                // The button and the place label both call
                                // presenter.onPressLocation, so a tap on either starts location
                                // handling.
                                presenter.onPressLocation()
                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            marginEnd = dip(16)
                            alignParentEnd()
                        }

                        // 場所ラベル
                        placeTextView = textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            singleLine = true
                            gravity = Gravity.RIGHT
                            ellipsize = TextUtils.TruncateAt.END

                            addRipple()
                            setOnClickListener {
                                presenter.onPressLocation()
                            }

                            setText(R.string.post_compose_add_place)
                        }.lparams(width = matchParent, height = wrapContent) {
                            margin = dip(24)
                            below(placeTitleParams)
                            alignParentBottom()
                            // startOf keeps the label at the start side of the button. With
                            // singleLine and END ellipsizing, a long place name is cut with an
                            // ellipsis instead of running under the button.
                            startOf(placeImageButton)
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        margin = dip(2)
                    }

                    // シェア
                    shareConteiner = linearLayout {
                        frameLayout {
                            backgroundColor = Color.WHITE
                            // facebook共有
                            facebookTextView = textView {
                                setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_post_facebook_button_drawables, 0, 0, 0)
                                compoundDrawablePadding = dip(8)
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                                // The color state list lets the text color follow isSelected,
                                // which updateFacebookState sets.
                                setTextColor(ContextCompat.getColorStateList(this@PostComposeActivity, R.color.raltetro_post_button_color))
                                setOnClickListener {
                                    // Passes the state the tap asks for. The presenter decides the
                                    // new state and reports it back through updateFacebookState.
                                    presenter.onClickFacebook(!isSelected)
                                }
                                setText(R.string.facebook)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                margin = dip(8)
                                gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
                            }
                        }.lparams(width = 0, height = wrapContent) {
                            weight = 1f
                            margin = dip(2)
                            gravity = Gravity.CENTER_VERTICAL
                        }
                        frameLayout {
                            backgroundColor = Color.WHITE
                            // twitter共有
                            twitterTextView = textView {
                                setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_post_twitter_button_drawables, 0, 0, 0)
                                compoundDrawablePadding = dip(8)
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                                setTextColor(ContextCompat.getColorStateList(this@PostComposeActivity, R.color.raltetro_post_button_color))
                                setOnClickListener {
                                    // Same pattern as Facebook: the state the tap asks for goes to
                                    // the presenter, and updateTwitterState applies the result.
                                    presenter.onClickTwitter(!isSelected)
                                }
                                setText(R.string.twitter)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                margin = dip(8)
                                gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
                            }
                        }.lparams(width = 0, height = wrapContent) {
                            weight = 1f
                            margin = dip(2)
                            gravity = Gravity.CENTER_VERTICAL
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        margin = dip(2)
                    }

                    // 投稿 or 決定ボタン
                    postButton = ankoView({ RoundedButton(it) }) {
                        // 編集中なら編集完了、それ以外は投稿
                        setOnClickListener {
                            // The flag is read at click time, so a setEditingMode call made after
                            // layout still changes what the button does.
                            if (isEditingMode) {
                                presenter.onPressEditDone()
                            } else {
                                presenter.onPressPostButton()
                            }
                        }
                        setText(R.string.post)
                    }.lparams(width = dip(180), height = wrapContent) {
                        // マージン
                        margin = dip(24)
                        // 中央配置
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    margin = dip(8)
                }
            }.lparams(width = matchParent, height = matchParent) {
                below(toolbarParams)
            }

            // ハッシュタグ入力ツールバー
            inputToolbar = toolbar {
                // The suggestion list's ABOVE rule refers to this id, so it must be set.
                id = R.id.post_compose_input_toolbar

                backgroundColor = ContextCompat.getColor(applicationContext, R.color.separator)
                gravity = Gravity.CENTER_VERTICAL

                // ハッシュタグ挿入
                imageButton {
                    addRipple()
                    setOnClickListener {
                        // Inserts at selectionStart without replacing any selected range. The
                        // resulting edit fires afterTextChanged, which then runs tag detection for
                        // the new '#'.
                        commentEditText.text.insert(commentEditText.selectionStart, "#")
                    }
                    setImageResource(R.drawable.raltetro_hash)
                }.lparams(width = dip(24), height = dip(24)) {
                    gravity = Gravity.START
                }

                // キーボードを閉じる
                imageButton {
                    addRipple()
                    setOnClickListener {
                        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                .hideSoftInputFromWindow(this@relativeLayout.windowToken, 0)
                        this@relativeLayout.requestFocus()
                    }
                    setImageResource(R.drawable.raltetro_close)
                }.lparams(width = dip(24), height = dip(24)) {
                    gravity = Gravity.END
                    marginEnd = dip(16)
                }

                visibility = View.GONE
            }.lparams(width = matchParent, height = dip(40)) {
                alignParentBottom()
            }

            // キーボード表示の有無による表示の切り替え
            viewTreeObserver.addOnGlobalLayoutListener {
                // Runs on every global layout pass of the root. The toolbar shows only while the
                // comment box holds focus, whether or not the keyboard is actually on screen.
                inputToolbar.visibility = if (findFocus() === commentEditText) View.VISIBLE else View.GONE
            }
        }

        this@PostComposeActivity.commentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Remaining count is Validator.Target.Comment.max minus countCodePoints of the
                // text. For a max of 40 and a count of 12 it shows 28, and a count above the max
                // shows a negative number.
                this@PostComposeActivity.commentCountTextView.text = (Validator.Target.Comment.max - s.toString().countCodePoints()).toString()
                // Detection runs after every edit and also on cursor moves below, since either can
                // put the cursor inside or outside a tag.
                checkTagInput()
            }
        })
        this@PostComposeActivity.commentEditText.setOnSelectionChangeListener { s, e ->
            checkTagInput()
        }

        // プレゼンター初期化
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        // The presenter receives the activity again on every start, not only at creation.
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.viewDisposed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of activities started for a result are handled entirely by the presenter.
        presenter.onActivityResult(requestCode, resultCode ,data)
    }

    override fun onBackPressed() {
        // Hardware back closes the screen only when presenter.canBack() returns true. Otherwise
        // the press is consumed here and nothing else happens.
        if (presenter.canBack()) {
            super.onBackPressed()
        }
    }

    fun setEditingMode(flag: Boolean) {
        // Passing true relabels the button to Done and hides the share row. Passing false only
        // clears the flag and leaves the label and share row as they are.
        isEditingMode = flag
        if (isEditingMode) {
            this@PostComposeActivity.postButton.text =  strings.loadString(R.string.done)
            shareConteiner.visibility = View.GONE
        }
    }

    fun setImage(uri: Uri?) {
        // A local URI goes straight to the view; setImageURL instead hands a remote URL to
        // URLImageView's loader.
        mediaImageView.setImageURI(uri)
    }

    fun setImageURL(url: String?) {
        mediaImageView.loadUrl(url)
    }

    /**
     * Lists suggestions as '#'-prefixed cells. The stored tags carry no '#', which is added only
     * at bind time, and a tap passes the bare tag to presenter.onTagSelect.
     */
    private class HashTagsAdapter(val presenter: PostComposePresenter) : RecyclerView.Adapter<HashTagsAdapter.ViewHolder>() {

        var tags: List<String> = listOf()

        override fun getItemCount(): Int = tags.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? {
            val cell = MenuCellView(parent.context).apply {
                backgroundColor = Color.WHITE
                layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            }
            return ViewHolder(cell).apply {
                cell.setOnClickListener {
                    // adapterPosition is read at tap time, so the tag matches the list as it is
                    // now, not the position when the holder was created.
                    presenter.onTagSelect(tags[this@apply.adapterPosition])
                }
            }
        }

        class ViewHolder(val cell: MenuCellView) : RecyclerView.ViewHolder(cell)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tag = tags[position]
            holder.cell.setText("#" + tag)
        }
    }

    /**
     * Shows book covers with a check mark whose visibility comes from presenter.isBookSelected on
     * each bind. After a selection changes, updatePetBooks or updateBooks must be called to rebind
     * and refresh the marks.
     */
    private class BooksAdapter(val presenter: PostComposePresenter) : RecyclerView.Adapter<BooksAdapter.ViewHolder>() {

        var books: List<Book> = listOf()

        override fun getItemCount(): Int = books.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val cell = BookCoverIconView(context, BookCoverIconView.STYLE_TITLE)
            val holder = ViewHolder(cell)
            cell.setOnClickListener {
                // getOrNull ignores taps whose adapterPosition is NO_POSITION (-1) or past the end
                // of a replaced list, which RecyclerView can report during layout changes.
                books.getOrNull(holder.adapterPosition)?.let { presenter.onSelectBook(it) }
            }
            return holder
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
        }

        class ViewHolder(val cell: BookCoverIconView): RecyclerView.ViewHolder(cell)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val book = books[position]
            holder.cell.apply {
                setBook(book)

                // 選択状態の更新
                setCheckVisible(presenter.isBookSelected(book))
            }
        }
    }

    ////////// 入力補助

    /**
     * ハッシュタグ用セレクションレンジを取得する。
     *
     * @param target 対象Editable文字列
     * @param selStart 選択開始位置
     * @param selEnd 選択終了位置
     *
     * @return セレクションレンジのペア、タグでない場合null
     */
    private fun detectTagSelectionBackward(target: Editable, selStart: Int, selEnd: Int): Pair<Int, Int>? {
        // 空の場合
        if (target.isEmpty()) return null

        // 先頭の場合
        if (selStart <= 0) return null

        // 開始位置から検出
        var itemIndex = selStart
        // Walks backwards from the cursor one char at a time, with itemIndex marking the position
        // just after the current char. For "hi #ca" with the cursor at 6, 'a' and 'c' bring
        // itemIndex to 4, then '#' returns (3, 6). A space or newline met first, or reaching the
        // start without a '#', gives null, so a tag never spans those breaks.
        target.subSequence(0, itemIndex).reversed().forEach {
            // NFKC folds compatibility forms, so a full-width '＃' counts as '#' and the
            // ideographic space U+3000 as a break. Other whitespace, such as a tab, is not a
            // break.
            when (Normalizer.normalize(it.toString(), Normalizer.Form.NFKC)) {
                // タグ以外の場合
                ("\n") -> return null
                (" ") -> return null
                // タグ入力部の場合
                ("#") -> {
                    // The start is the index of the '#' itself, so the span includes the '#'. The
                    // end is the cursor, not the end of the word.
                    return Pair(itemIndex - 1, selStart)
                }
            }
            itemIndex--
        }
        return null
    }

    /**
     * タグの入力をチェックする。
     */
    private fun checkTagInput() {
        // 現在の選択状態を確認
        val editable = commentEditText.text
        val selStart = commentEditText.selectionStart
        val selEnd = commentEditText.selectionEnd

        // 現在の選択状態からタグ入力部分を検出
        val selection = detectTagSelectionBackward(editable, selStart, selEnd)
        // No tag at the cursor removes the suggestion list entirely. Otherwise the list is shown
        // first, so the adapter exists if setTagSuggestions is called in response. The partial
        // tag, with its '#', for example "#ca", then goes to presenter.onTagInput.
        if (selection == null) {
            setTagSuggestionsHidden(true)
        } else {
            setTagSuggestionsHidden(false)
            val currTag = commentEditText.text.subSequence(selection.first, selection.second)
            presenter.onTagInput(currTag.toString())
        }
    }

    /**
     * Replaces the suggestion contents and sizes the list to fit. Fewer than three tags get cell
     * height times count plus vertical padding: two tags with a 48 px cell and 2 px top padding
     * give 98 px. Three or more are capped at MAX_TAGLIST_HEIGHT and scroll. An empty list is only
     * as tall as its padding. The call is ignored while suggestions are hidden.
     */
    fun setTagSuggestions(tags: List<String>) {
        hashTagsAdapter?.let { adapter ->
            adapter.tags = tags
            adapter.notifyDataSetChanged()

            hashTagsListView?.let { recycler ->
                val params = recycler.layoutParams?.also {
                    if (tags.size < 3) {
                        it.height = recycler.dimen(R.dimen.menu_cell_height) * tags.size + recycler.paddingTop + recycler.paddingBottom
                    } else {
                        it.height = MAX_TAGLIST_HEIGHT
                    }
                }
                // Reassigning layoutParams requests a new layout, so the height change takes
                // effect.
                recycler.layoutParams = params
            }
        }
    }

    /**
     * Hiding removes the list from the root and drops both references, so the next show builds a
     * fresh adapter with no tags. Showing while already shown keeps the existing view and its
     * contents.
     */
    fun setTagSuggestionsHidden(hidden: Boolean) {
        if (hidden) {
            hashTagsListView?.let {
                rootLayout.removeView(it)
            }
            hashTagsListView = null
            hashTagsAdapter = null
        } else {
            if (hashTagsListView == null) {
                hashTagsAdapter = HashTagsAdapter(presenter)

                val view = RecyclerView(this).apply {
                    backgroundColor = ContextCompat.getColor(this@PostComposeActivity, R.color.separator)
                    setPadding(dip(2), dip(2), dip(2), 0)
                    layoutManager = LinearLayoutManager(this@PostComposeActivity)
                    adapter = hashTagsAdapter
                    // 入力ツールバーの上に配置
                    layoutParams = RelativeLayout.LayoutParams(matchParent, MAX_TAGLIST_HEIGHT).apply {
                        addRule(RelativeLayout.ABOVE, inputToolbar.id)
                    }
                }
                hashTagsListView = view
                // As the last child of the RelativeLayout, the list is drawn over the scroll area
                // rather than pushing it aside.
                rootLayout.addView(hashTagsListView)
            }
        }
    }

    /**
     * Replaces the partial tag, from its '#' up to the cursor, with the full tag and a trailing
     * space: "hi #ca" with tag "cat" becomes "hi #cat ". Nothing happens if the cursor is no
     * longer inside a tag. A backward scan starting right after the space stops at it and finds no
     * tag.
     */
    fun insertTag(tag: String) {
        val editable = commentEditText.text
        val selStart = commentEditText.selectionStart
        val selEnd = commentEditText.selectionEnd
        val selection = detectTagSelectionBackward(editable, selStart, selEnd)
        selection?.also {
            commentEditText.text.replace(selection.first, selection.second, "#" + tag + " ")
        }
    }

    fun setPetBooks(list: List<Book>) {
        petbooksAdapter.books = list
        petbooksAdapter.notifyDataSetChanged()
    }
    /**
     * Only rebinds the current items, for example to refresh check marks after a selection change.
     * setPetBooks above replaces the list itself.
     */
    fun updatePetBooks() {
        petbooksAdapter.notifyDataSetChanged()
    }

    fun setNoteBooks(list: List<Book>) {
        booksAdapter.books = list
        booksAdapter.notifyDataSetChanged()
    }
    /**
     * Rebinds the note books for the same reason; setNoteBooks replaces the list.
     */
    fun updateBooks() {
        booksAdapter.notifyDataSetChanged()
    }

    fun getCommentText(): String = commentEditText.text.toString()
    fun setCommentText(txt: String?) {
        commentEditText.setText(txt)
    }

    fun setLocality(value: String?) {
        // A null value restores the "add place" label.
        placeTextView.text = value ?: strings.loadString(R.string.post_compose_add_place)
        // The icon follows presenter.hasLocation(), not the value passed in, so the clear icon
        // appears whenever the presenter holds a location, even if value is null.
        val resourceId = if (presenter.hasLocation()) {
            R.drawable.raltetro_post_place_clear
        } else {
            R.drawable.raltetro_post_place_select
        }
        if (21 <= Build.VERSION.SDK_INT) {
            placeImageButton.setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark)),
                    ContextCompat.getDrawable(applicationContext, resourceId),
                    null))
        } else {
            placeImageButton.imageResource = resourceId
        }
    }

    fun updateFacebookState(enabled: Boolean) {
        // The selected state drives the text color list set in onCreate. The click handler sends
        // the negation of this state to the presenter.
        facebookTextView.isSelected = enabled
    }

    fun updateTwitterState(enable: Boolean) {
        twitterTextView.isSelected = enable
    }

    fun showFacebookShareOption() {
        // Offers three audiences. Their order here must match the position mapping in the callback
        // below.
        ListDialog.instance(
                listOf(
                        Resource.loadString(R.string.share_facebook_option_everyone),
                        Resource.loadString(R.string.share_facebook_option_friends),
                        Resource.loadString(R.string.share_facebook_option_me)),
                Resource.loadString(R.string.share_facebook_option_title),
                Resource.loadString(R.string.share_facebook_option))
                .apply {
                    callback = { position ->
                        presenter.onSelectFacebookOption(when (position) {
                            0 -> FacebookInteractive.PublishAudience.EVERYONE
                            1 -> FacebookInteractive.PublishAudience.FRIENDS
                            2 -> FacebookInteractive.PublishAudience.ME
                            else -> FacebookInteractive.PublishAudience.DEFAULT
                        })
                    }
                }
                .show(supportFragmentManager, "")
    }

    fun showProgress(show: Boolean) {
        progress(show)
    }

    fun showError(msg: String) {
        // Shows the message as a short Anko toast.
        toast(msg)
    }
}
