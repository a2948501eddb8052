/*
 * Builds a white, vertical card that shows one missing-pet record, with a list of messages below
 * it, using Anko layout helpers. The init block creates every child view once and stores it in a
 * lateinit field. bind fills those views from a MissingBoardModel and hides rows whose values are
 * null or blank. bindMessages and addMessage fill the message container. Before measuring,
 * onMeasure sizes the three photo views from the width it is given, and each image comes either
 * from a local file path or from a URL scaled to suit its view.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.ageFromBirthDate
import jp.raltetro.dokonokoapp.api.util.formatForMissingBoard
import jp.raltetro.dokonokoapp.api.util.isFile
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.map.view.RaltetroMapView
import jp.raltetro.dokonokoapp.missing.model.MissingBoardModel
import jp.raltetro.dokonokoapp.model.ClassificationKind
import jp.raltetro.dokonokoapp.model.MissingMessage
import jp.raltetro.dokonokoapp.model.PetGender
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.KeyValueTextView
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import java.io.File

/**
 * Children are added in init in top-to-bottom order, since this LinearLayout is vertical and shows
 * them in insertion order.
 */
class MissingBoardView(context: Context) : LinearLayout(context) {

    /**
     * Every label and formatted value in this view is loaded through this Resource object's
     * loadString.
     */
    private val strings = Resource

    private lateinit var iconImageView: URLImageView
    private lateinit var ageTextView: TextView
    private lateinit var kindTextView: TextView
    private lateinit var weightTextView: TextView
    private lateinit var lengthTextView: TextView
    private lateinit var sizeImageView: URLImageView
    private lateinit var sideImageView: URLImageView
    private lateinit var charaImageView: URLImageView
    private lateinit var missingDateTextView: KeyValueTextView
    private lateinit var missingPlaceTextView: KeyValueTextView
    private lateinit var missingMapViewContainer: FrameLayout
    /**
     * This is the only view field not assigned in init; bind sets it when both coordinates are
     * present, and reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var missingMapView: RaltetroMapView
    private lateinit var situationTextView: KeyValueTextView
    private lateinit var featureTextView: KeyValueTextView
    private lateinit var collarFeatureTextView: KeyValueTextView
    private lateinit var microchipTextView: KeyValueTextView
    private lateinit var correspondenceTextView: KeyValueTextView
    private lateinit var contactTextView: KeyValueTextView
    private lateinit var messageContainer: LinearLayout

    init {
        // The screen width is read once here and only used to give the map container a 16:9
        // height.
        val screenW = ScreenInfo.width

        backgroundColor = Color.WHITE
        orientation = VERTICAL

        relativeLayout {

            // The id is required because the text column below is placed with RelativeLayout's
            // rightOf rule, which refers to views by id.
            iconImageView = ankoView({ URLImageView(it) }) { id = R.id.missing_board_icon_image_view }.lparams(
                    width = dip(90),
                    height = dip(90)
            ) { margin = dip(8) }

            verticalLayout {
                // dimen returns the resource in pixels, so the size is applied with
                // COMPLEX_UNIT_PX and is not scaled again as sp.
                ageTextView = textView { setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat()) }.lparams(
                        width = matchParent,
                        height = wrapContent
                ) {
                    // Only the first row gets an 8dp top margin; the following rows use 4dp,
                    // keeping the four lines close together.
                    setMargins(dip(8), dip(8), dip(8), 0)
                }

                kindTextView = textView { setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat()) }.lparams(
                        width = matchParent,
                        height = wrapContent
                ) {
                    setMargins(dip(8), dip(4), dip(8), 0)
                }

                weightTextView = textView { setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat()) }.lparams(
                        width = matchParent,
                        height = wrapContent
                ) {
                    setMargins(dip(8), dip(4), dip(8), 0)
                }

                lengthTextView = textView { setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat()) }.lparams(
                        width = matchParent,
                        height = wrapContent
                ) {
                    setMargins(dip(8), dip(4), dip(8), 0)
                }
            }.lparams(
                    width = matchParent,
                    height = wrapContent
            ) {
                // The column sits to the right of the 90dp icon and is centered vertically against
                // it, whatever the number of wrapped lines.
                rightOf(iconImageView.id)
                centerVertically()
            }

            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        // No layout params are set here, because onMeasure replaces them on every pass with a
        // full-width square.
        sizeImageView = ankoView({ URLImageView(it) }) { backgroundColor = Color.GRAY }

        linearLayout {

            sideImageView = ankoView({ URLImageView(it) }) { backgroundColor = Color.GRAY }
            charaImageView = ankoView({ URLImageView(it) }) { backgroundColor = Color.GRAY }

            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        // Each KeyValueTextView gets its title once here, and bind only sets or hides its value
        // afterwards.
        missingDateTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.missing_date_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        missingPlaceTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.missing_place_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        missingMapViewContainer = frameLayout {
            // Integer division happens before the multiplication, so a 1080px width gives 1080 /
            // 16 = 67, then 67 * 9 = 603px of height rather than 607.5.
            layoutParams = LinearLayout.LayoutParams(matchParent, screenW / 16 * 9)
        }

        situationTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.missing_situation_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        featureTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.pet_feature_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        collarFeatureTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.pet_collar_feature_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        microchipTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.pet_microchip_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        correspondenceTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.missing_correspondence_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        contactTextView = ankoView({ KeyValueTextView(it) }) {
            setTitle(strings.loadString(R.string.missing_contact_title))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        messageContainer = verticalLayout {
            backgroundColor = ContextCompat.getColor(context, R.color.missingMessageBackground)
            setPadding(0, dip(8), 0, dip(80))
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // INVISIBLE rather than GONE, so before any message is added the container still takes
            // its 8dp top and 80dp bottom padding.
            visibility = View.INVISIBLE
        }

    }

    /**
     * Only the size part of the width spec is used, whatever its mode. The photo params are
     * replaced before super so that the same pass measures the photos at these sizes. For example,
     * w = 1080 gives a 1080x1080 size photo, then two 540x540 photos side by side, with 2dp above
     * and 1dp on each inner edge.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val w = View.MeasureSpec.getSize(widthMeasureSpec)

        sizeImageView.layoutParams = LinearLayout.LayoutParams(w, w)

        sideImageView.layoutParams = LinearLayout.LayoutParams(w / 2, w / 2).apply {
            setMargins(0, dip(2), dip(1), 0)
        }

        charaImageView.layoutParams = LinearLayout.LayoutParams(w / 2, w / 2).apply {
            setMargins(dip(1), dip(2), 0, 0)
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Each optional row is set to VISIBLE and filled when its value is present, and set to GONE
     * otherwise, so a row hidden by one call can reappear on a later one.
     */
    fun bind(data: MissingBoardModel) {

        // isFile decides between a local path, shown through a file Uri, and a remote URL loaded
        // unscaled; a null iconUrl leaves the view as it was.
        data.iconUrl?.let {
            if (it.isFile()) iconImageView.setImageURI(Uri.fromFile(File(it)))
            else iconImageView.loadUrl(it)
        }

        // A null birthDate still sets the line, passing an empty string into the age format.
        ageTextView.text = strings.loadString(R.string.missing_age, data.birthDate?.ageFromBirthDate() ?: "")

        data.classification?.let {

            // Only CAT and DOG are handled; any other ClassificationKind throws
            // IllegalStateException and stops the rest of bind.
            val kind = strings.loadString(when (it) {
                ClassificationKind.CAT -> R.string.pet_kind_cat
                ClassificationKind.DOG -> R.string.pet_kind_dog
                else -> throw IllegalStateException("undefined classification kind")
            })

            // A gender other than MALE or FEMALE, including null, gives an empty string, which
            // suppresses the parenthesised part below.
            val gender = when (data.gender) {
                PetGender.MALE -> strings.loadString(R.string.pet_gender_male)
                PetGender.FEMALE -> strings.loadString(R.string.pet_gender_female)
                else -> ""
            }

            // For CAT with FEMALE the argument is the cat label followed by " (" + female label +
            // ")", and with no gender it is just the cat label.
            kindTextView.text = strings.loadString(
                    R.string.missing_kind,
                    kind + if (gender.isNotEmpty()) " ($gender)" else ""
            )

        } ?: let {

            // With no classification, the kind line keeps its label but has an empty value.
            kindTextView.text = strings.loadString(R.string.missing_kind, "")
        }

        data.weight?.let {

            // The value is divided by 1000 before formatting and " kg" is appended, so 4500 is
            // shown as 4.5 kg.
            weightTextView.text = "${strings.loadString(R.string.missing_weight, it.toDouble() / 1000)} kg"

        } ?: let {

            // The null case passes an empty string and adds no unit suffix.
            weightTextView.text = strings.loadString(R.string.missing_weight, "")
        }

        data.length?.let {

            // The value is truncated toward zero, so 32.7 becomes 32 before " cm" is appended.
            lengthTextView.text = "${strings.loadString(R.string.missing_length, it.toDouble().toInt())} cm"

        } ?: let {

            lengthTextView.text = strings.loadString(R.string.missing_length, "")
        }

        // The full-width photo asks for the S720 scale, while the two half-width photos below ask
        // for S480.
        data.sizeImageUrl?.let {
            if (it.isFile()) sizeImageView.setImageURI(Uri.fromFile(File(it)))
            else sizeImageView.loadUrl(it.scaleUrlBy(ScaleClass.S720))
        }

        data.sideImageUrl?.let {
            if (it.isFile()) sideImageView.setImageURI(Uri.fromFile(File(it)))
            else sideImageView.loadUrl(it.scaleUrlBy(ScaleClass.S480))
        }

        data.charaImageUrl?.let {
            if (it.isFile()) charaImageView.setImageURI(Uri.fromFile(File(it)))
            else charaImageView.loadUrl(it.scaleUrlBy(ScaleClass.S480))
        }

        // formatForMissingBoard turns the date into display text; without a date the whole row is
        // removed from layout.
        data.missingDate?.let {

            missingDateTextView.visibility = View.VISIBLE
            missingDateTextView.setValue(it.formatForMissingBoard())

        } ?: let {

            missingDateTextView.visibility = View.GONE

        }

        data.place?.let {

            missingPlaceTextView.visibility = View.VISIBLE
            missingPlaceTextView.setValue(it)

        } ?: let {

            missingPlaceTextView.visibility = View.GONE
        }

        // The map is shown only when both latitude and longitude are non-null; with only one
        // present, the container is GONE.
        if (data.latitude != null && data.longitude != null) {
            missingMapViewContainer.visibility = View.VISIBLE

            // A fresh lite map view is created on each call. onCreate with no saved state and
            // onResume run before start, and inside the start callback the center, a 1000 m area
            // and the pin marker are set, then onPause is called on the callback's argument.
            missingMapView = RaltetroMapView.createLiteMapView(context)
            missingMapView.onCreate(null)
            missingMapView.onResume()
            missingMapView.start {

                it.setCenter(LatLng(data.latitude!!.toDouble(), data.longitude!!.toDouble()))
                it.setAreaDistanceMeter(1000)

                it.setCenterMarker(R.drawable.raltetro_map_pin)

                it.onPause()
            }

            // The map fills the container, so it takes the 16:9 height set in init.
            missingMapViewContainer.addView(
                    missingMapView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ))
        } else {

            missingMapViewContainer.visibility = View.GONE
        }

        // takeIf turns a blank string into null, so "   " hides the row just as a missing value
        // does.
        data.situation?.takeIf { it.isNotBlank() }?.let {

            situationTextView.visibility = View.VISIBLE
            situationTextView.setValue(it)

        } ?: let {

            situationTextView.visibility = View.GONE

        }

        data.feature?.takeIf { it.isNotBlank() }?.let {

            featureTextView.visibility = View.VISIBLE
            featureTextView.setValue(it)

        } ?: let {

            featureTextView.visibility = View.GONE

        }

        data.collarFeature?.takeIf { it.isNotBlank() }?.let {

            collarFeatureTextView.visibility = View.VISIBLE
            collarFeatureTextView.setValue(it)

        } ?: let {

            collarFeatureTextView.visibility = View.GONE
        }

        // A three-way value: true shows the has string, false shows not_has, and null hides the
        // row.
        data.hasMicrochip?.let {

            microchipTextView.visibility = View.VISIBLE
            microchipTextView.setValue(
                    strings.loadString(
                            if (it) R.string.has else R.string.not_has
                    )
            )

        } ?: let {

            microchipTextView.visibility = View.GONE
        }

        data.correspondence?.takeIf { it.isNotBlank() }?.let {

            correspondenceTextView.visibility = View.VISIBLE
            correspondenceTextView.setValue(it)

        } ?: let {

            correspondenceTextView.visibility = View.GONE
        }

        data.contact?.takeIf { it.isNotBlank() }?.let {

            contactTextView.visibility = View.VISIBLE
            contactTextView.setValue(it)

        } ?: let {

            contactTextView.visibility = View.GONE
        }

    }

    /**
     * Replaces the shown messages with this list, in list order; an empty list removes all message
     * views but does not change the container's visibility.
     */
    fun bindMessages(data: List<MissingMessage>) {

        if (data.isNotEmpty()) messageContainer.visibility = View.VISIBLE

        messageContainer.removeAllViews()

        data.forEach {

            // Each message gets its own MissingBoardMessageStackView, full width and as tall as
            // its content.
            val stackView = MissingBoardMessageStackView(context, it)

            messageContainer.addView(stackView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ))

        }

    }

    fun addMessage(data: MissingMessage) {

        // Appends to whatever messages are already shown, and makes the container visible.
        messageContainer.visibility = View.VISIBLE
        val stackView = MissingBoardMessageStackView(context, data)

        messageContainer.addView(stackView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ))

    }

}
