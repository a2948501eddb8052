/*
 * Builds an Android form for editing a book in code with Anko, wires each input to a
 * BookEditPresenter callback, and fills the form from an EditingBook. The constructor decides
 * which widgets exist: a NOTEBOOK context gets only the header, icon, name and profile fields,
 * while pet contexts also get gender, kind, weight, length, age, memorial comment, feature,
 * collar, microchip, license and three photo slots. The presenter is told about every keystroke in
 * the text fields and every tap on a picker field. It pushes data back through bind for the first
 * full fill and update for partial refreshes after a picker or image selection. validateLength
 * runs the length rules over the fields that exist and reports a failure with a toast. Pet state
 * decides whether age and the memorial button, or the memorial comment, are shown.
 */
package jp.raltetro.dokonokoapp.book.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.ageFromBirthDate
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.api.util.isFile
import jp.raltetro.dokonokoapp.book.model.BookContext
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.presenter.BookEditPresenter
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.ClassificationKind
import jp.raltetro.dokonokoapp.model.PetGender
import jp.raltetro.dokonokoapp.model.PetState
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.view.KeyValueTextView
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * A FrameLayout that holds the whole scrolling edit form. It has no (Context, AttributeSet)
 * constructor, which is why the lint check is suppressed, so it can only be created from code with
 * a presenter and a BookContext. isEditingInMissingBoard hides the header image and swaps the
 * memorial button for a preview button.
 */
@SuppressLint("ViewConstructor")
class BookEditView(context: Context,
                   val presenter: BookEditPresenter,
                   val bookContext: BookContext,
                   val isEditingInMissingBoard: Boolean = false) : FrameLayout(context) {

    /**
     * Shared string loader, used for titles, placeholders and formatted values.
     */
    private val strings = Resource
    /**
     * The lateinit views below are assigned while init builds the layout. The pet-only ones are
     * never assigned in a NOTEBOOK context, so every access to them sits behind a bookContext
     * check.
     */
    private lateinit var headerImageView: URLImageView
    private lateinit var iconImageView: URLImageView
    private lateinit var nameEditText: KeyValueTextView
    private lateinit var nameCountTextView: TextView
    private lateinit var genderEditText: KeyValueTextView
    private lateinit var kindEditText: KeyValueTextView
    private lateinit var weightEditText: KeyValueTextView
    private lateinit var lengthEditText: KeyValueTextView
    private lateinit var ageEditText: KeyValueTextView
    private lateinit var memorialCommentEditText: KeyValueTextView
    /**
     * Internal rather than private, unlike the other count labels, so code outside this class in
     * the same module can reach it.
     */
    internal lateinit var memorialCommentCountTextView: TextView
    private lateinit var profileEditText: KeyValueTextView
    private lateinit var profileCountTextView: TextView
    private lateinit var featureEditText: KeyValueTextView
    private lateinit var featureCountTextView: TextView
    private lateinit var collarFeatureEditText: KeyValueTextView
    private lateinit var collarFeatureCountTextView: TextView
    private lateinit var microchipEditText: KeyValueTextView
    private lateinit var microchipCountTextView: TextView
    private lateinit var licenseEditText: KeyValueTextView
    private lateinit var licenseCountTextView: TextView
    private lateinit var sizeImageView: URLImageView
    private lateinit var sideImageView: URLImageView
    private lateinit var charaImageView: URLImageView
    private lateinit var scrollView: ScrollView
    /**
     * Nullable because it is created only for PETBOOK when not editing in the missing board.
     * updateVisibilityByPetState touches it with a safe call.
     */
    private var memorialButton: RoundedButton? = null

    /**
     * Builds the whole view tree in one pass. The pet-state visibility call at the end needs the
     * lateinit views, so it must stay after the layout code.
     */
    init {
        val screenW = ScreenInfo.width
        backgroundColor = Color.WHITE
        // One vertical column inside a ScrollView, so the long pet form can scroll on small
        // screens.
        scrollView = scrollView {
            verticalLayout {
                // Making the container focusable and asking for focus lets it take the first focus
                // itself, so no text field starts focused with the keyboard up.
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
                // The intro header text is shown only for pet books, with different wording for
                // the missing-board variant.
                if (bookContext != BookContext.NOTEBOOK) {
                    textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        padding = dip(8)
                        setText(if (isEditingInMissingBoard) R.string.missing_book_edit_header else R.string.book_edit_header)
                    }.lparams(matchParent, wrapContent) {
                        margin = dip(8)
                    }
                }
                // Header block: an image, a small "edit" label in the bottom-right corner, and a
                // transparent full-size overlay. The overlay is added last so it sits on top, and
                // tapping anywhere on the header calls onEditHeaderImage.
                frameLayout {
                    headerImageView = ankoView({ URLImageView(it) }) {
                    }.lparams(matchParent, matchParent) {
                    }
                    textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        textColor = ContextCompat.getColor(context, R.color.blue)
                        addRipple(false)
                        setOnClickListener { presenter.onEditHeaderImage() }
                        setText(R.string.edit)
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.END or Gravity.BOTTOM
                        rightMargin = dip(17)
                        bottomMargin = dip(11)
                    }
                    // Clickable overlay that carries the ripple for the whole header area.
                    frameLayout {
                        addRipple()
                        setOnClickListener { presenter.onEditHeaderImage() }
                    }.lparams(matchParent, matchParent)
                    // The receiver here is the header FrameLayout, so in the missing board the
                    // whole header block is hidden. For the same reason bind skips loading a
                    // header image there.
                    if (isEditingInMissingBoard)
                        visibility = View.GONE
                }.lparams(screenW, Math.ceil(screenW / 32.0 * 15.0).toInt()) {
                    setMargins(dip(8), dip(8), dip(8), dip(8))
                }
                // 64dp round-trip icon; tapping either the icon or the label under it calls
                // onEditIcon.
                iconImageView = ankoView({ URLImageView(it) }) {
                    addRipple()
                    setOnClickListener { presenter.onEditIcon() }
                }.lparams(dip(64), dip(64)) {
                    margin = dip(8)
                }
                textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    textColor = ContextCompat.getColor(context, R.color.blue)
                    addRipple(false)
                    setOnClickListener { presenter.onEditIcon() }
                    setText(R.string.edit)
                }.lparams(wrapContent, wrapContent) {
                    // Shifts the label by the icon's left margin, plus its width, plus its right
                    // margin (8 + 64 + 8 dp).
                    leftMargin = dip(8 + 64 + 8)
                    bottomMargin = dip(8)
                }
                // Shared horizontal inset for the field rows, in pixels converted from 8dp.
                val smallMargin = dip(8)
                frameLayout {
                    // The name field is labelled as a book name for notebooks and as a pet name
                    // otherwise. Its length limit comes from nameMaxLength.
                    nameEditText = ankoView({ KeyValueTextView(it, true) }) {
                        setTitle(strings.loadString(if (bookContext == BookContext.NOTEBOOK) R.string.book_edit_book_name else R.string.book_edit_name))
                        setIsSingleLine(true)
                        // On each change, the bottom-right counter shows how many characters are
                        // left, as nameMaxLength minus the code point count. Example: a limit of
                        // 20 and the text "ab" shows 18. The value is not clamped, so it goes
                        // negative once the limit is passed. The raw text is then forwarded to the
                        // presenter.
                        setOnTextChangeListener {
                            nameCountTextView.text = "${nameMaxLength() - it.toString().countCodePoints()}"
                            presenter.onEditingName(it.toString())
                        }
                    }.lparams(matchParent, wrapContent) {
                    }
                    // Starts at the full limit, which matches an empty field before bind runs.
                    nameCountTextView = textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        textColor = Color.GRAY
                        text = "${nameMaxLength()}"
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.END or Gravity.BOTTOM
                        rightMargin = dip(8 + 4)
                        bottomMargin = dip(4)
                    }
                }.lparams(matchParent, wrapContent) {
                    setMargins(smallMargin, 0, smallMargin, 0)
                }
                // Pet-only fields. None of these views exist for notebooks.
                if (bookContext != BookContext.NOTEBOOK) {
                    genderEditText = ankoView({ KeyValueTextView(it, true) }) {
                        setTitle(strings.loadString(R.string.book_edit_gender))
                        // The picker fields are not typed into. A tap asks the presenter to open
                        // its own editor, and the chosen value comes back through update.
                        setIsEditable(false)
                        setOnClickListener { presenter.onEditGender() }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, smallMargin, smallMargin, 0)
                    }
                    kindEditText = ankoView({ KeyValueTextView(it, true) }) {
                        setTitle(strings.loadString(R.string.book_edit_kind))
                        setIsEditable(false)
                        setOnClickListener { presenter.onEditKind() }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, smallMargin, smallMargin, 0)
                    }
                    weightEditText = ankoView({ KeyValueTextView(it, true) }) {
                        setTitle(strings.loadString(R.string.book_edit_weight))
                        setIsEditable(false)
                        setOnClickListener { presenter.onEditWeight() }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, smallMargin, smallMargin, 0)
                    }
                    lengthEditText = ankoView({ KeyValueTextView(it, true) }) {
                        setTitle(strings.loadString(R.string.book_edit_length))
                        setIsEditable(false)
                        setOnClickListener { presenter.onEditLength() }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, smallMargin, smallMargin, 0)
                    }
                    // Age and memorial comment share one container. updateVisibilityByPetState
                    // shows only one of them at a time, depending on whether the pet is dead.
                    frameLayout {
                        ageEditText = ankoView({ KeyValueTextView(it, true) }) {
                            setTitle(strings.loadString(R.string.book_edit_age))
                            setIsEditable(false)
                            setOnClickListener { presenter.onEditAge() }
                        }.lparams(matchParent, wrapContent) {
                            setMargins(8, 8, 8, 8)
                        }
                        frameLayout {
                            memorialCommentEditText = ankoView({ KeyValueTextView(it, true) }) {
                                setTitle(strings.loadString(R.string.book_edit_memorial_comment))
                                setPlaceholder(strings.loadString(R.string.book_edit_memorial_comment_placeholder))
                                setIsSingleLine(true)
                                // Same remaining-count pattern as the name field, using the
                                // memorial comment's fixed maximum.
                                setOnTextChangeListener {
                                    memorialCommentCountTextView.text = "${Validator.Target.MemorialComment.max - it.toString().countCodePoints()}"
                                    presenter.onEditingMemorialComment(it.toString())
                                }
                            }.lparams(matchParent, wrapContent)
                            memorialCommentCountTextView = textView {
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                                textColor = Color.GRAY
                                text = "${Validator.Target.MemorialComment.max}"
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.END or Gravity.BOTTOM
                                rightMargin = dip(8 + 4)
                                bottomMargin = dip(4)
                            }
                        }.lparams(matchParent, wrapContent) {
                            setMargins(8, 8, 8, 8)
                        }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, 0, smallMargin, 0)
                    }
                }

                // The profile field is present in every context. For notebooks it is titled as a
                // book introduction with no placeholder, and its limit comes from
                // profileMaxLength.
                frameLayout {
                    profileEditText = ankoView({ KeyValueTextView(it, true) }) {
                        if (bookContext == BookContext.NOTEBOOK) {
                            setTitle(strings.loadString(R.string.book_edit_book_introduction))
                        } else {
                            setTitle(strings.loadString(R.string.book_edit_profile))
                            setPlaceholder(strings.loadString(R.string.book_edit_profile_placeholder))
                        }
                        setOnTextChangeListener {
                            profileCountTextView.text = "${profileMaxLength() - it.toString().countCodePoints()}"
                            presenter.onEditingProfile(it.toString())
                        }
                    }.lparams(matchParent, wrapContent)
                    profileCountTextView = textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        textColor = Color.GRAY
                        text = "${profileMaxLength()}"
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.END or Gravity.BOTTOM
                        rightMargin = dip(8 + 4)
                        bottomMargin = dip(4)
                    }
                }.lparams(matchParent, wrapContent) {
                    setMargins(smallMargin, 0, smallMargin, 0)
                }

                // Free-text pet descriptors follow. Each has a fixed Validator maximum and a
                // counter that uses the same subtraction as the name field.
                if (bookContext != BookContext.NOTEBOOK) {
                    frameLayout {
                        featureEditText = ankoView({ KeyValueTextView(it, true) }) {
                            setTitle(strings.loadString(R.string.book_edit_feature))
                            setPlaceholder(strings.loadString(R.string.book_edit_feature_placeholder))
                            setOnTextChangeListener {
                                featureCountTextView.text = "${Validator.Target.Feature.max - it.toString().countCodePoints()}"
                                presenter.onEditingFeature(it.toString())
                            }
                        }.lparams(matchParent, wrapContent)
                        featureCountTextView = textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                            textColor = Color.GRAY
                            text = "${Validator.Target.Feature.max}"
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.END or Gravity.BOTTOM
                            rightMargin = dip(8 + 4)
                            bottomMargin = dip(4)
                        }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, 0, smallMargin, 0)
                    }
                    frameLayout {
                        collarFeatureEditText = ankoView({ KeyValueTextView(it, true) }) {
                            setTitle(strings.loadString(R.string.book_edit_collar_feature))
                            setPlaceholder(strings.loadString(R.string.book_edit_collar_feature_placeholder))
                            setOnTextChangeListener {
                                collarFeatureCountTextView.text = "${Validator.Target.CollarFeature.max - it.toString().countCodePoints()}"
                                presenter.onEditingCollarFeature(it.toString())
                            }
                        }.lparams(matchParent, wrapContent)
                        collarFeatureCountTextView = textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                            textColor = Color.GRAY
                            text = "${Validator.Target.CollarFeature.max}"
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.END or Gravity.BOTTOM
                            rightMargin = dip(8 + 4)
                            bottomMargin = dip(4)
                        }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, 0, smallMargin, 0)
                    }

                    frameLayout {
                        microchipEditText = ankoView({ KeyValueTextView(it, true) }) {
                            setTitle(strings.loadString(R.string.book_edit_microchip))
                            setPlaceholder(strings.loadString(R.string.book_edit_microchip_placeholder))
                            setIsSingleLine(true)
                            setOnTextChangeListener {
                                microchipCountTextView.text = "${Validator.Target.Microchip.max - it.toString().countCodePoints()}"
                                presenter.onEditingMicrochip(it.toString())
                            }
                        }.lparams(matchParent, wrapContent)
                        microchipCountTextView = textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                            textColor = Color.GRAY
                            text = "${Validator.Target.Microchip.max}"
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.END or Gravity.BOTTOM
                            rightMargin = dip(8 + 4)
                            bottomMargin = dip(4)
                        }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, 0, smallMargin, 0)
                    }

                    frameLayout {
                        licenseEditText = ankoView({ KeyValueTextView(it, true) }) {
                            setTitle(strings.loadString(R.string.book_edit_license))
                            setPlaceholder(strings.loadString(R.string.book_edit_license_placeholder))
                            setIsSingleLine(true)
                            // Long license numbers are cut off with an ellipsis at the end rather
                            // than wrapped, since the field is single-line.
                            setEllipsize(TextUtils.TruncateAt.END)
                            setOnTextChangeListener {
                                licenseCountTextView.text = "${Validator.Target.License.max - it.toString().countCodePoints()}"
                                presenter.onEditingLicenseNumber(it.toString())
                            }
                        }.lparams(matchParent, wrapContent)
                        licenseCountTextView = textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                            textColor = Color.GRAY
                            text = "${Validator.Target.License.max}"
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.END or Gravity.BOTTOM
                            rightMargin = dip(8 + 4)
                            bottomMargin = dip(4)
                        }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(smallMargin, 0, smallMargin, 0)
                    }

                    // Each photo slot is a square whose side comes from a dimension resource.
                    val imageViewWidth = dimen(R.dimen.book_edit_images_size)

                    textView {
                        textColor = ContextCompat.getColor(context, R.color.blue)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        padding = dip(8)
                        setText(R.string.book_edit_size_image)
                    }.lparams(wrapContent, wrapContent) { setMargins(smallMargin, smallMargin, smallMargin, 0) }
                    // The photo slots show an add-image placeholder until bind or update supplies
                    // a picture. A tap asks the presenter to choose a new one.
                    sizeImageView = ankoView({ URLImageView(it) }) {
                        setPlaceholder(R.drawable.raltetro_image_add)
                        addRipple()
                        setOnClickListener { presenter.onEditSizeImage() }
                    }.lparams(imageViewWidth, imageViewWidth) { setMargins(dip(8), 0, 0, 0) }

                    textView {
                        textColor = ContextCompat.getColor(context, R.color.blue)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        padding = dip(8)
                        setText(R.string.book_edit_side_image)
                    }.lparams(wrapContent, wrapContent) { setMargins(smallMargin, smallMargin, smallMargin, 0) }
                    sideImageView = ankoView({ URLImageView(it) }) {
                        setPlaceholder(R.drawable.raltetro_image_add)
                        addRipple()
                        setOnClickListener { presenter.onEditSideImage() }
                    }.lparams(imageViewWidth, imageViewWidth) { setMargins(dip(8), 0, 0, 0) }

                    textView {
                        textColor = ContextCompat.getColor(context, R.color.blue)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        padding = dip(8)
                        setText(R.string.book_edit_chara_image)
                    }.lparams(wrapContent, wrapContent) { setMargins(smallMargin, smallMargin, smallMargin, 0) }
                    charaImageView = ankoView({ URLImageView(it) }) {
                        setPlaceholder(R.drawable.raltetro_image_add)
                        addRipple()
                        setOnClickListener { presenter.onEditCharaImage() }
                    }.lparams(imageViewWidth, imageViewWidth) { setMargins(dip(8), 0, 0, 0) }

                    // Buttons exist only for PETBOOK. In the missing board a preview button is
                    // shown. Elsewhere a memorial-book button is stored in memorialButton so its
                    // visibility can follow pet state.
                    if (bookContext == BookContext.PETBOOK) {
                        if (isEditingInMissingBoard) {
                            ankoView({ RoundedButton(it) }) {
                                textColor = ContextCompat.getColor(context, R.color.blue)
                                setPadding(dip(8 + 16 + 8), 0, dip(8 + 16 + 8), 0)
                                setOnClickListener { presenter.onPreview() }
                                setText(R.string.missing_board_edit_preview)
                            }.lparams(wrapContent, wrapContent) { setMargins(dip(8), dip(8), dip(8), dip(8)) }
                        } else {
                            // Only this branch assigns memorialButton, so it stays null in every
                            // other context.
                            memorialButton = ankoView({ RoundedButton(it) }) {
                                textColor = ContextCompat.getColor(context, R.color.blue)
                                setPadding(dip(8 + 16 + 8), 0, dip(8 + 16 + 8), 0)
                                setOnClickListener { presenter.onMemorialBook() }
                                setText(R.string.book_edit_memorial_book)
                            }.lparams(wrapContent, wrapContent) { setMargins(dip(8), dip(8), dip(8), dip(8)) }
                        }
                    }
                }
            }
        }
        // Initial visibility before any book is bound: a memorial pet book starts in the dead
        // layout, and other pet books start in the alive layout.
        if (bookContext != BookContext.NOTEBOOK)
            updateVisibilityByPetState(if (bookContext == BookContext.MEMORIAL_PETBOOK) PetState.DEAD else PetState.ALIVE)
    }

    /**
     * Fills every widget from a book, normally once when editing starts. Unlike update, it writes
     * the text fields even when their values are null, and it loads images with loadUrl.
     */
    fun bind(book: EditingBook) {
        // The header block is hidden in the missing board, so nothing is loaded into it there.
        if (!isEditingInMissingBoard) {
            headerImageView.run {
                // A stored cover path wins. Without one, a pet book gets a dog or cat placeholder
                // by classification, other classifications get no placeholder, and any non-pet
                // book gets the notebook cover.
                if (!book.coverImagePath.isNullOrEmpty()) {
                    loadUrl(book.coverImagePath)
                } else {
                    if (book.type == BookType.PET) {
                        when (book.classification) {
                            ClassificationKind.DOG ->
                                setPlaceholder(R.drawable.raltetro_book_cover_dog)
                            ClassificationKind.CAT ->
                                setPlaceholder(R.drawable.raltetro_book_cover_cat)
                        }
                    } else
                        setPlaceholder(R.drawable.raltetro_book_cover_notebook)
                }
            }
        }
        // The icon, name and profile exist in every context, so they are bound before the pet-only
        // check.
        iconImageView.loadUrl(book.iconImagePath)
        nameEditText.setValue(book.name)
        profileEditText.setValue(book.profile)

        // Guards every pet-only lateinit view. These views are never assigned for notebooks.
        if (bookContext != BookContext.NOTEBOOK) {
            genderEditText.setValue(PetGender.readable(book.gender))
            kindEditText.setValue(ClassificationKind.readable(book.classification))
            book.weight?.let {
                // The stored weight is divided by 1000 before formatting. Example: 4500 becomes
                // 4.5. A null weight leaves the field untouched.
                weightEditText.setValue(strings.loadString(R.string.book_edit_weight_format, it / 1000.0))
            }
            book.length?.let {
                // Length is truncated to an Int for the format, so 12.7 shows as 12.
                lengthEditText.setValue(strings.loadString(R.string.book_edit_length_format, it.toInt()))
            }
            book.birthDate?.let {
                // The age field shows a value derived from the birth date, not the date itself.
                ageEditText.setValue(it.ageFromBirthDate())
            }
            memorialCommentEditText.setValue(book.memorialComment)
            featureEditText.setValue(book.feature)
            collarFeatureEditText.setValue(book.collarFeature)
            microchipEditText.setValue(book.microchip)
            licenseEditText.setValue(book.license)
            sizeImageView.loadUrl(book.sizeImagePath)
            sideImageView.loadUrl(book.sideImagePath)
            charaImageView.loadUrl(book.charaImagePath)
            // Re-applies the show/hide rules, since the bound book's state may differ from the one
            // assumed in init.
            updateVisibilityByPetState(book.state)
        }
    }

    /**
     * Partial refresh after the presenter changes the book, for example after a picker or image
     * selection. Images are replaced only when their path points to an existing local file, and
     * are loaded through a file Uri. Pet values are rewritten only when they are non-null. Name,
     * profile, feature, collar, microchip and license are not rewritten here, so text already
     * typed into them is left as it is.
     */
    fun update(book: EditingBook) {
        // The header is updated even in the missing board, where it is hidden, because this path
        // does not check isEditingInMissingBoard.
        if (book.coverImagePath != null && book.coverImagePath!!.isFile())
            headerImageView.setImageURI(Uri.fromFile(File(book.coverImagePath)))
        if (book.iconImagePath != null && book.iconImagePath!!.isFile())
            iconImageView.setImageURI(Uri.fromFile(File(book.iconImagePath)))

        // Pet-only widgets; the same NOTEBOOK guard as in bind.
        if (bookContext != BookContext.NOTEBOOK) {
            // Each picker value is written only when present, so a partial change does not blank
            // the other fields.
            book.gender?.let {
                genderEditText.setValue(PetGender.readable(book.gender))
            }
            book.classification?.let {
                kindEditText.setValue(ClassificationKind.readable(book.classification))
            }
            book.weight?.let {
                weightEditText.setValue(strings.loadString(R.string.book_edit_weight_format, it / 1000.0))
            }
            book.length?.let {
                lengthEditText.setValue(strings.loadString(R.string.book_edit_length_format, it.toInt()))
            }
            book.birthDate?.let {
                ageEditText.setValue(it.ageFromBirthDate())
            }
            // Only local files are shown here. A remote path set by bind stays in place until a
            // file is chosen.
            if (book.sizeImagePath != null && book.sizeImagePath!!.isFile())
                sizeImageView.setImageURI(Uri.fromFile(File(book.sizeImagePath)))
            if (book.sideImagePath != null && book.sideImagePath!!.isFile())
                sideImageView.setImageURI(Uri.fromFile(File(book.sideImagePath)))
            if (book.charaImagePath != null && book.charaImagePath!!.isFile())
                charaImageView.setImageURI(Uri.fromFile(File(book.charaImagePath)))

            // The counter is refreshed directly with the same subtraction used by the text
            // listener, so the label matches the new value.
            book.memorialComment?.let {
                memorialCommentEditText.setValue(it)
                memorialCommentCountTextView.text = "${Validator.Target.MemorialComment.max - it.countCodePoints()}"
            }
            // State may have changed, for example to DEAD, so the show/hide rules are run again.
            updateVisibilityByPetState(book.state)
        }
    }

    /**
     * Shows the age field and the memorial button for any state other than DEAD, including null.
     * For DEAD it shows the memorial comment and its counter instead. It does nothing for
     * notebooks, whose views were never created.
     */
    private fun updateVisibilityByPetState(state: String?) {
        if (bookContext != BookContext.NOTEBOOK) {
            // Two opposite values, so exactly one of the two groups is visible.
            val visibilityOfAlive = if (state == PetState.DEAD) View.GONE else View.VISIBLE
            val visibilityOfDead = if (state == PetState.DEAD) View.VISIBLE else View.GONE

            ageEditText.visibility = visibilityOfAlive

            memorialCommentEditText.visibility = visibilityOfDead
            memorialCommentCountTextView.visibility = visibilityOfDead

            // A safe call, because the button exists only in the PETBOOK, non-missing-board
            // layout.
            memorialButton?.apply {
                visibility = visibilityOfAlive
            }
        }
    }

    /**
     * The name length limit for the current context: the notebook limit for NOTEBOOK, the pet-book
     * limit for every other context. It sets the initial counter and each update of it.
     */
    fun nameMaxLength(): Int {
        return if (bookContext == BookContext.NOTEBOOK) {
            Validator.Target.NotebookName.max
        } else {
            Validator.Target.PetBookName.max
        }
    }

    /**
     * The profile length limit, chosen the same way as nameMaxLength. The initial counter and the
     * change listener both read it.
     */
    fun profileMaxLength(): Int {
        return if (bookContext == BookContext.NOTEBOOK) {
            Validator.Target.NotebookDescription.max
        } else {
            Validator.Target.PetBookDescription.max
        }
    }

    /**
     * Runs a length check on each field that exists in this context. Every failing check marks its
     * field with setError and overwrites errorMessage. When any check fails, it shows a toast with
     * the last recorded message and returns false. When no check fails, it returns true.
     */
    fun validateLength(): Boolean {
        var errorMessage: String? = null
        if (bookContext == BookContext.NOTEBOOK) {
            // Notebooks check only the description and the name. The name is checked last, so its
            // message wins the toast if both fail.
            Validator.isValidLength(profileEditText.toString(), Validator.Target.NotebookDescription) {
                profileEditText.setError(it)
                errorMessage = it
            }
            Validator.isValidLength(nameEditText.toString(), Validator.Target.NotebookName) {
                nameEditText.setError(it)
                errorMessage = it
            }
        } else {
            // ペットブックの場合
            if (presenter.modifiedBook.state == PetState.DEAD) {
                // The memorial comment is checked only when the presenter's modified book is DEAD,
                // the same state in which the field is visible.
                Validator.isValidLength(memorialCommentEditText.toString(), Validator.Target.MemorialComment) {
                    memorialCommentEditText.setError(it)
                    errorMessage = it
                }
            }
            // The pet checks run from bottom to top of the form. Because each failure overwrites
            // errorMessage, the toast shows the failure highest on the form, which is the name if
            // it fails.
            Validator.isValidLength(licenseEditText.toString(), Validator.Target.License) {
                licenseEditText.setError(it)
                errorMessage = it
            }
            Validator.isValidLength(microchipEditText.toString(), Validator.Target.Microchip) {
                microchipEditText.setError(it)
                errorMessage = it
            }
            Validator.isValidLength(collarFeatureEditText.toString(), Validator.Target.CollarFeature) {
                collarFeatureEditText.setError(it)
                errorMessage = it
            }
            Validator.isValidLength(featureEditText.toString(), Validator.Target.Feature) {
                featureEditText.setError(it)
                errorMessage = it
            }
            Validator.isValidLength(profileEditText.toString(), Validator.Target.PetBookDescription) {
                profileEditText.setError(it)
                errorMessage = it
            }
            // Last check, so a name error is the message that gets toasted whenever the name
            // fails.
            Validator.isValidLength(nameEditText.toString(), Validator.Target.PetBookName) {
                nameEditText.setError(it)
                errorMessage = it
            }
        }
        // When a message was recorded, the toast is shown and execution falls through to return
        // false. The elvis branch returns true only when no check reported an error.
        errorMessage?.let {
            context.toast(it)
        } ?: return true
        return false
    }
}
