/*
 * A modal search screen that puts a row of four tabs above a ViewPager of result fragments, with a
 * SearchView as the action bar's custom view. Tab taps and page swipes drive each other through
 * two listeners, and updateTabIcons repaints every tab's icon and label color for the page shown.
 * A submitted query is stored in the query field, posted on the default EventBus as a
 * SearchPresenter.QueryChangeEvent, and added to SearchHistoryRepository; the pager adapter reads
 * the same field when it builds fragments. A SearchSuggestionsView covers the pager while the
 * search field has focus and is removed when focus leaves. onCreate must build the layout before
 * updateTabIcons and showSuggestions run, because both touch lateinit views.
 */
package jp.raltetro.dokonokoapp.search.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.search.model.SearchHistoryRepository
import jp.raltetro.dokonokoapp.search.presenter.SearchPresenter
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.design.tabLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.viewPager
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class SearchActivity : ModalActivity() {

    private lateinit var searchView: SearchView
    /**
     * Read by ResultFragmentsAdapter through its weak reference when a page fragment is created,
     * so fragments built before the first submit receive null.
     */
    var query: CharSequence? = null
    private lateinit var contentLayout: FrameLayout
    private lateinit var pager: ViewPager
    private lateinit var tabLayout: TabLayout
    /**
     * Null means the suggestions overlay is not attached; showSuggestions and hideSuggestions use
     * this as their only attached flag.
     */
    private var suggestionsView: SearchSuggestionsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        verticalLayout {
            backgroundColor = Color.WHITE

            tabLayout = tabLayout {
                backgroundColor = ContextCompat.getColor(this@SearchActivity, R.color.colorPrimary)

                // Tabs are matched to pages only by position: updateTabIcons assumes petbook,
                // notebook, tag, user at indexes 0 to 3, and the adapter assigns pages in the
                // declaration order of SearchPresenter.Target.
                val searchPetBookTab = newTab().apply {
                    // The custom view carries the platform icon and text1 ids, which TabLayout
                    // fills with the tab's icon and the text set on the next line.
                    customView = createTab()
                    setText(Resource.loadString(R.string.search_petbook).toUpperCase())
                }
                addTab(searchPetBookTab)

                val searchBookTab = newTab().apply {
                    customView = createTab()
                    setText(Resource.loadString(R.string.search_book).toUpperCase())
                }
                addTab(searchBookTab)

                val searchTagBookTab = newTab().apply {
                    customView = createTab()
                    setText(Resource.loadString(R.string.search_tagbook).toUpperCase())
                }
                addTab(searchTagBookTab)

                val searchUserTab = newTab().apply {
                    customView = createTab()
                    setText(Resource.loadString(R.string.search_user).toUpperCase())
                }
                addTab(searchUserTab)

                setSelectedTabIndicatorColor(ContextCompat.getColor(this@SearchActivity, R.color.blue))

            }.lparams(width = matchParent, height = wrapContent)

            contentLayout = frameLayout {
                pager = viewPager {
                    // The pager needs a view id because the fragment manager places page fragments
                    // into a container found by id, and views built in code have none.
                    id = 123
                }.lparams(width = matchParent, height = matchParent)

                // Added after the pager, so the frame layout draws this 3dp shadow strip over the
                // top edge of the pages in place of the action bar's elevation.
                view {
                    backgroundDrawable = ContextCompat.getDrawable(this@SearchActivity, R.drawable.raltetro_actionbar_shadow)
                }.lparams(width = matchParent, height = dip(3))

            }.lparams(width = matchParent, height = matchParent)
        }

        // set adapters
        pager.adapter = ResultFragmentsAdapter(supportFragmentManager, WeakReference(this))
        // With four pages, a limit of 4 keeps every fragment alive once created, so all of them
        // are built up front and each reads query only at that moment.
        pager.offscreenPageLimit = 4

        // page swipe
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Moves only the indicator with the finger; false leaves the selected tab
                // unchanged until onPageSelected fires.
                tabLayout.setScrollPosition(position, positionOffset, false)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                // Selecting the tab calls onTabSelected, which sets currentItem to the page
                // already shown, so the two listeners settle instead of bouncing.
                tabLayout.getTabAt(position)?.select()
                updateTabIcons(position)
            }
        })

        // tab select
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // onPageSelected does not fire for the first page, so the initial icon and color state is
        // painted here.
        updateTabIcons(0)

        // Flat action bar so it joins the tab row visually; the shadow comes from the strip inside
        // contentLayout.
        supportActionBar?.elevation = 0f

        // set up base action bar
        searchView = supportActionBar?.themedContext.let {
            SearchView(it)
        }.apply {
            isIconifiedByDefault = false

            (findViewById(resources.getIdentifier("android:id/search_mag_icon", null, null)) as View).apply {
                layoutParams = LinearLayout.LayoutParams(0, 0)
                visibility = View.GONE
            }
            // Focus is requested before the focus listener is installed further down, which is why
            // onCreate ends with an explicit showSuggestions call.
            requestFocus()
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // Each keystroke refreshes the list with the current text; this does nothing
                    // while the overlay is detached.
                    updateSuggestions(newText)
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    this@SearchActivity.query = query

                    // An empty submit posts no event and leaves the keyboard up, but still reaches
                    // the history add and clearFocus below.
                    if (query.isNotEmpty()) {
                        // Send QueryChangeEvent
                        EventBus.getDefault().post(SearchPresenter.QueryChangeEvent(query.toString()))
                        // Hide Keyboard
                        val mgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        mgr.hideSoftInputFromWindow(windowToken, 0)
                    }

                    // Update History Data
                    SearchHistoryRepository().add(query)

                    // Clear Focus
                    clearFocus()

                    // Returning true marks the submit as handled, so SearchView does not run its
                    // default search action.
                    return true
                }
            })

            // The clearFocus after a submit lands here with hasFocus false and removes the
            // overlay, uncovering the results; tapping the field again brings it back.
            setOnQueryTextFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    showSuggestions()
                } else {
                    hideSuggestions()
                }
            }
        }

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            setDisplayUseLogoEnabled(false)
            setDisplayShowHomeEnabled(false)
            // Title, home and logo are turned off so the left-aligned SearchView is the only
            // content across the action bar.
            setCustomView(searchView, ActionBar.LayoutParams(matchParent, wrapContent, Gravity.LEFT))
        }

        showSuggestions()
    }

    private fun showSuggestions() {
        // The null check lets repeated focus events call this safely; the overlay is added last to
        // contentLayout, so it sits above the pager and the shadow.
        if (suggestionsView == null) {
            suggestionsView = SearchSuggestionsView(this)
            contentLayout.addView(suggestionsView)
            suggestionsView?.setOnSelectListener {
                // Submitting through setQuery sends a chosen suggestion down the same
                // onQueryTextSubmit path as a typed query.
                searchView.setQuery(it, true)
            }
            // Seeds a fresh overlay with whatever text is already in the field.
            updateSuggestions(searchView.query.toString())
        }
    }

    internal fun updateSuggestions(query: String?) {
        suggestionsView?.update(query)
    }

    private fun hideSuggestions() {
        if (suggestionsView != null) {
            // The view is dropped rather than hidden, so the next showSuggestions builds a new one
            // from the current query.
            contentLayout.removeView(suggestionsView)
            suggestionsView = null
        }
    }

    /**
     * Icon centered in a RelativeLayout with the label 12dp below it; the label size is in dip, so
     * it ignores the user's font scale.
     */
    private fun createTab(): RelativeLayout {
        val tab = RelativeLayout(this).apply {
            imageView {
                id = android.R.id.icon
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }
            textView {
                id = android.R.id.text1
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    topMargin = dip(12)
                    addRule(RelativeLayout.BELOW, android.R.id.icon)
                }
            }
        }
        tab.layoutParams = ViewGroup.LayoutParams(wrapContent, wrapContent)
        return tab
    }

    /**
     * For position 2, tab 2 gets tag_on and a black label while tabs 0, 1 and 3 get their off
     * icons and colorPrimaryDark labels.
     */
    private fun updateTabIcons(position: Int) {
        for (i in 0..(tabLayout.tabCount - 1)) {
            val tab = tabLayout.getTabAt(i)

            val drawableAndColor = when (i) {
                0 -> {
                    Pair(
                            if (position == i) ContextCompat.getDrawable(this, R.drawable.raltetro_search_petbook_on) else ContextCompat.getDrawable(this, R.drawable.raltetro_search_petbook_off),
                            if (position == i) Color.BLACK else ContextCompat.getColor(this, R.color.colorPrimaryDark)
                    )
                }
                1 -> {
                    Pair(
                            if (position == i) ContextCompat.getDrawable(this, R.drawable.raltetro_search_notebook_on) else ContextCompat.getDrawable(this, R.drawable.raltetro_search_notebook_off),
                            if (position == i) Color.BLACK else ContextCompat.getColor(this, R.color.colorPrimaryDark)
                    )
                }
                2 -> {
                    Pair(
                            if (position == i) ContextCompat.getDrawable(this, R.drawable.raltetro_search_tag_on) else ContextCompat.getDrawable(this, R.drawable.raltetro_search_tag_off),
                            if (position == i) Color.BLACK else ContextCompat.getColor(this, R.color.colorPrimaryDark)

                    )
                }
                3 -> {
                    Pair(
                            if (position == i) ContextCompat.getDrawable(this, R.drawable.raltetro_search_user_on) else ContextCompat.getDrawable(this, R.drawable.raltetro_search_user_off),
                            if (position == i) Color.BLACK else ContextCompat.getColor(this, R.color.colorPrimaryDark)
                    )
                }
                else -> {
                    // Reached only when the tab count exceeds four, so adding a tab needs a new
                    // branch here.
                    throw IllegalStateException("out of bounds")
                }
            }

            val (icon, color) = drawableAndColor
            tab?.setIcon(icon)
            // The label color is set directly on text1 inside the custom view; the icon goes
            // through setIcon, which TabLayout shows in that view's icon slot.
            tab?.customView?.let {
                (it.findViewById(android.R.id.text1) as TextView).setTextColor(color)
            }
        }
    }

    /**
     * Holds the activity weakly because the adapter, and the fragment state it saves, can outlive
     * a single activity instance.
     */
    private class ResultFragmentsAdapter(fm: FragmentManager, val ref: WeakReference<SearchActivity>) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return SearchPresenter.Target.values().size
        }

        override fun getItem(position: Int): Fragment {
            // Position is used directly as the Target ordinal; the three book targets share the
            // Book fragment type and USER uses User.
            val target = SearchPresenter.Target.values()[position]
            return when (target) {
                SearchPresenter.Target.BOOK, SearchPresenter.Target.PETBOOK, SearchPresenter.Target.TAG -> {
                    SearchResultFragment.instance<Book>(
                            target,
                            ref.get()!!.query?.toString()
                    )
                }
                SearchPresenter.Target.USER -> {
                    SearchResultFragment.instance<User>(
                            target,
                            ref.get()!!.query?.toString()
                    )
                }
                else -> throw IllegalStateException("undefined target.")
            }
        }
    }

}
