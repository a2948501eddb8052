/*
 * Shows a full-screen grid where the user picks media. The activity forwards lifecycle events,
 * permission results and activity results to MediaPickerPresenter. The presenter sends items back
 * through setItems, and the nested adapter draws one MediaPickerCell per item. Taps on a cell go
 * straight to presenter.onSelect. The close icon goes to presenter.onClose, and the menu item
 * opens the system content chooser for images; its result also reaches the presenter through
 * onActivityResult.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.presenter.MediaPickerPresenter
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.*
import org.jetbrains.anko.appcompat.v7.toolbar
import org.jetbrains.anko.recyclerview.v7.recyclerView

class MediaPickerActivity : ModalActivity() {
    /**
     * Read from the launching intent on each access, and false when the extra is missing.
     */
    val containsVideo: Boolean
        get() = this.intent.getBooleanExtra(EXTRA_CONTAINS_VIDEO, false)

    private val presenter = MediaPickerPresenter()
    /**
     * The adapter holds the same presenter, so cell taps reach it without passing through the
     * activity.
     */
    private val adapter = MediaPickerAdapter(presenter)
    companion object {
        val EXTRA_CONTAINS_VIDEO = "containsVideo"
        val RESULT_EXTRA_MEDIA = "media"
        // Request code for the content chooser; it comes back in onActivityResult, which passes it
        // unchanged to the presenter.
        private val REQUEST_OPEN_DOCUMENT = 954
        // Used both by the grid layout manager and by the adapter's cell width, so the two stay in
        // step.
        private val numberOfColumn = 3
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        verticalLayout {
            backgroundColor = ContextCompat.getColor(context, R.color.cameraBackground)
            toolbar {
                backgroundColor = ContextCompat.getColor(context, R.color.cameraBackground)
                navigationIcon = ContextCompat.getDrawable(context, R.drawable.raltetro_close_white)
                setNavigationOnClickListener { presenter.onClose() }
                menuInflater.inflate(R.menu.menu_picker, this.menu)
                menu.findItem(R.id.open_document).setOnMenuItemClickListener {
                    openDocument()
                    true
                }
            }.lparams(width = matchParent, height = wrapContent)
            recyclerView {
                layoutManager = GridLayoutManager(this@MediaPickerActivity, numberOfColumn)
                adapter = this@MediaPickerActivity.adapter
            }.lparams(width = matchParent, height = matchParent)
        }
        // The presenter gets the view only after the layout and adapter exist, so it can call
        // setItems at once.
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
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
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onReceivePermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onReceiveActivityResult(requestCode, resultCode, data)
    }

    /**
     * Replaces the whole list and redraws every cell; nothing is compared against the previous
     * items.
     */
    fun setItems(items: List<Media>) {
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    private fun openDocument() {
        startActivityForResult(Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT), REQUEST_OPEN_DOCUMENT)
    }

    class MediaPickerAdapter(val presenter: MediaPickerPresenter)
        : RecyclerView.Adapter<MediaPickerAdapter.ViewHolder>() {
        var items: List<Media> = emptyList()
        /**
         * Computed once when the adapter is built; a screen width of 1080 gives 360 px square
         * cells, and integer division drops any remainder.
         */
        private val cellSize = ScreenInfo.width / numberOfColumn

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val cell = MediaPickerCell(context)
            cell.layoutParams = ViewGroup.LayoutParams(cellSize, cellSize)
            val holder = ViewHolder(cell)
            // The position is read at click time, not when the holder is created, because the
            // holder is reused for other rows. getOrNull ignores a tap when the position is -1
            // (NO_POSITION) or beyond the list.
            cell.setOnClickListener { items.getOrNull(holder.adapterPosition)?.let { presenter.onSelect(it) } }
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val media = items[position]
            media.loadThumbnail { bitmap ->
                holder.imageCell.imageView.setImageBitmap(bitmap)
            }
            if (media.isVideo) {
                // Divides by 1000 and shows the result as m:ss; a duration of 125000 becomes 125,
                // printed as "2:05".
                val duration = media.duration()!!.toLong() / 1000
                holder.imageCell.label.visibility = View.VISIBLE
                holder.imageCell.label.text = String.format("%d:%02d", duration / 60, duration % 60)
            }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            // Binding sets the label only for videos, so this reset stops a reused holder from
            // showing an old bitmap or video label on an image.
            holder.imageCell.imageView.setImageBitmap(null)
            holder.imageCell.label.visibility = View.INVISIBLE
            holder.imageCell.label.text = null
        }

        class ViewHolder(val imageCell: MediaPickerCell) : RecyclerView.ViewHolder(imageCell)
    }
}
