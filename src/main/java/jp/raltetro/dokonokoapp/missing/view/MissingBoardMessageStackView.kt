/*
 * Builds one chat-style row of a missing-person board from a single MissingMessage, entirely
 * inside the constructor. Every child is placed by RelativeLayout rules that point at sibling ids.
 * The date view is always present. The avatar and name views exist only for other users' messages.
 * The content then depends on message.kind: a text balloon, a lite map, or a photo, with the map
 * and photo each covered by a balloon frame image. Own messages hang right-aligned under the date,
 * while others sit right of the avatar and under the name.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout

import com.google.android.gms.maps.model.LatLng

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.formatRelative
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.map.view.RaltetroMapView
import jp.raltetro.dokonokoapp.model.MissingMessage
import jp.raltetro.dokonokoapp.model.MissingMessageKind
import jp.raltetro.dokonokoapp.view.URLImageView

import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.internals.AnkoInternals

/**
 * The layout is built once in init from the message given here, and nothing rebuilds it, so
 * showing a different message means creating a new instance.
 */
class MissingBoardMessageStackView(
        context: Context,
        val message: MissingMessage
) : RelativeLayout(context) {
  init {

    // The date view is added in every case, and its id is the only anchor that the content of the
    // user's own messages can use.
    val dateView = textView {
      id = R.id.missing_board_message_date_text_view
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
      text = message.createdAt.formatRelative()
    }
    dateView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
      addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
      setMargins(dip(0), dip(8), dip(24), 0)
    }

    // The avatar and name ids exist only in this branch, so every rule that refers to them sits in
    // the non-mine branches below.
    if (!message.isMine) {
      // URLImageView is constructed directly and then attached with AnkoInternals.addView, so it
      // joins this layout alongside the DSL-built views.
      val avatarView = URLImageView(AnkoInternals.getContext(this)).apply {
        id = R.id.missing_board_message_avatar_image_view

        setPlaceholder(R.drawable.raltetro_user_avatar_placeholder_mini)
        // user is nullable, so loadUrl may receive null here.
        loadUrl(message.user?.avatarUrl)
      }
      avatarView.layoutParams = RelativeLayout.LayoutParams(dip(48), dip(48)).apply {
        setMargins(dip(8), dip(8), dip(4), 0)
      }
      AnkoInternals.addView(this, avatarView)

      val nameView = textView {
        id = R.id.missing_board_message_name_text_view
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
        // singleLine with END ellipsizing keeps a long name to one line, truncated at its end.
        singleLine = true
        ellipsize = TextUtils.TruncateAt.END
        text = message.user?.name
      }

      nameView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
        addRule(RelativeLayout.RIGHT_OF, R.id.missing_board_message_avatar_image_view)
        setMargins(dip(4), dip(8), dip(8), 0)
      }
    }

    when (message.kind) {
      MissingMessageKind.COMMENT -> {
        // The two comment balloons mirror each other: own messages get 10dp left and 24dp right
        // padding, others get 24dp left and 10dp right.
        if (message.isMine) {
          val commentView = textView {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
            setBackgroundResource(R.drawable.raltetro_my_message_text_balloon)
            setPadding(dip(10), dip(8), dip(24), dip(8))
            text = message.description
          }
          commentView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            setMargins(dip(2), dip(2), dip(8), dip(8))
            addRule(RelativeLayout.BELOW, R.id.missing_board_message_date_text_view)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
          }
        } else {
          val commentView = textView {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
            setBackgroundResource(R.drawable.raltetro_message_text_balloon)
            setPadding(dip(24), dip(8), dip(10), dip(8))
            text = message.description
          }
          commentView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            // The top margin is 0 because this balloon already sits below the name view, which
            // carries its own 8dp top margin.
            setMargins(dip(2), 0, dip(16), dip(8))
            addRule(RelativeLayout.RIGHT_OF, R.id.missing_board_message_avatar_image_view)
            addRule(RelativeLayout.BELOW, R.id.missing_board_message_name_text_view)
          }
        }
      }
      MissingMessageKind.LOCATION -> {
        val mapView = RaltetroMapView.createLiteMapView(context)

        // The frame's size comes from the image dimens, and the balloon image inside it fills the
        // frame through matchParent.
        val messageView = frameLayout {
          if (message.isMine) {
            imageView {
              setImageResource(R.drawable.raltetro_my_message_image_balloon)
            }.lparams(width = matchParent, height = matchParent)
            // This layoutParams is the frame's own params inside this RelativeLayout, not the
            // params of the balloon image.
            layoutParams = RelativeLayout.LayoutParams(dimen(R.dimen.missing_message_image_width), dimen(R.dimen.missing_message_image_height)).apply {
              setMargins(0, 0, dip(8), 0)
              addRule(RelativeLayout.BELOW, R.id.missing_board_message_date_text_view)
              addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
          } else {
            imageView {
              setImageResource(R.drawable.raltetro_message_image_balloon)
            }.lparams(width = matchParent, height = matchParent)
            layoutParams = RelativeLayout.LayoutParams(dimen(R.dimen.missing_message_image_width), dimen(R.dimen.missing_message_image_height)).apply {
              addRule(RelativeLayout.RIGHT_OF, R.id.missing_board_message_avatar_image_view)
              addRule(RelativeLayout.BELOW, R.id.missing_board_message_name_text_view)
            }
          }
        }

        // The map goes beneath the balloon frame
        messageView.addView(mapView, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        // onCreate is called with no saved state, then onResume, both before start configures the
        // map.
        mapView.onCreate(null)
        mapView.onResume()
        mapView.start {
          // A LOCATION message must carry both latitude and longitude, because the !! operator
          // throws when either is null.
          val lat = message.latitude!!.toDouble()
          val lng = message.longitude!!.toDouble()
          it.setCenter(LatLng(lat, lng))
          it.setAreaDistanceMeter(1000)
          it.setCenterMarker(R.drawable.raltetro_map_pin)
          it.onPause()
        }
      }
      MissingMessageKind.IMAGE -> {
        frameLayout {
          // The photo is added before the balloon image, so the balloon is drawn over it, and
          // CENTER_CROP fills the frame by cropping.
          val photoView = URLImageView(AnkoInternals.getContext(this))
          photoView.scaleType = ImageView.ScaleType.CENTER_CROP
          // A null imageUrl passes null to loadUrl; otherwise the URL is first rewritten by
          // scaleUrlBy with ScaleClass.S480.
          photoView.loadUrl(message.imageUrl?.let { it.scaleUrlBy(ScaleClass.S480) })
          AnkoInternals.addView(this, photoView)
          photoView.lparams(width = matchParent, height = matchParent)
          if (message.isMine) {
            imageView {
              setImageResource(R.drawable.raltetro_my_message_image_balloon)
            }.lparams(width = matchParent, height = matchParent)
            // Own photos use the same placement as own maps: right-aligned below the date with an
            // 8dp right margin.
            layoutParams = RelativeLayout.LayoutParams(dimen(R.dimen.missing_message_image_width), dimen(R.dimen.missing_message_image_height)).apply {
              setMargins(0, 0, dip(8), 0)
              addRule(RelativeLayout.BELOW, R.id.missing_board_message_date_text_view)
              addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
          } else {
            imageView {
              setImageResource(R.drawable.raltetro_message_image_balloon)
            }.lparams(width = matchParent, height = matchParent)
            layoutParams = RelativeLayout.LayoutParams(dimen(R.dimen.missing_message_image_width), dimen(R.dimen.missing_message_image_height)).apply {
              addRule(RelativeLayout.RIGHT_OF, R.id.missing_board_message_avatar_image_view)
              addRule(RelativeLayout.BELOW, R.id.missing_board_message_name_text_view)
            }
          }
        }
      }
    }
  }

}
