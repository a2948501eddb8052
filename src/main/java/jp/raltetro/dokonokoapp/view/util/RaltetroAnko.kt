/*
 * Lets the app's custom views be declared inside any Anko ViewManager block, the same way built-in
 * widgets are. Every builder passes a constructor lambda to ankoView. ankoView creates the view
 * from the parent's context, runs the caller's init block on it, adds it to the parent and returns
 * it. Most views get an overload that takes an init block and a shorthand that passes an empty
 * block. Overloads that take text apply it only after init has run. A few builders also forward a
 * presenter, mode, scale or flag to the view's constructor.
 */
package jp.raltetro.dokonokoapp.view.util

import android.view.ViewManager

import jp.raltetro.dokonokoapp.book.view.BookCoverIconImageView
import jp.raltetro.dokonokoapp.missing.view.MissingBoardView
import jp.raltetro.dokonokoapp.photo.view.GridGuideView
import jp.raltetro.dokonokoapp.photo.view.PhotoScaleView
import jp.raltetro.dokonokoapp.photo.view.RangeSeekBar
import jp.raltetro.dokonokoapp.post.view.GalleryImageView
import jp.raltetro.dokonokoapp.post.view.PostHeaderView
import jp.raltetro.dokonokoapp.post.view.PostImageView
import jp.raltetro.dokonokoapp.post.view.RoundedCornerFrameView
import jp.raltetro.dokonokoapp.usecase.area.view.AreaComponentHeaderView
import jp.raltetro.dokonokoapp.usecase.area.view.AreaMissingsView
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookCenterBackgroundView
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookCenterHeaderView
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookCoversScrollView
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.HotPostsPageView
import jp.raltetro.dokonokoapp.usecase.home.view.SettingValueCell
import jp.raltetro.dokonokoapp.usecase.report.presenter.ReportPresenter
import jp.raltetro.dokonokoapp.usecase.report.view.FeaturedBookView
import jp.raltetro.dokonokoapp.usecase.report.view.HotPostsView
import jp.raltetro.dokonokoapp.usecase.report.view.HotVideoImageView
import jp.raltetro.dokonokoapp.usecase.report.view.HotVideoView
import jp.raltetro.dokonokoapp.usecase.report.view.PoemView
import jp.raltetro.dokonokoapp.usecase.report.view.SummaryHeaderView
import jp.raltetro.dokonokoapp.usecase.report.view.TriviaView
import jp.raltetro.dokonokoapp.user.presenter.UserHeaderPresenter
import jp.raltetro.dokonokoapp.user.view.BooksGridView
import jp.raltetro.dokonokoapp.user.view.UserHeaderView
import jp.raltetro.dokonokoapp.view.ActionFrameLayout
import jp.raltetro.dokonokoapp.view.EditTextWithSelectionListener
import jp.raltetro.dokonokoapp.view.IndicatorView
import jp.raltetro.dokonokoapp.view.KeyValueTextView
import jp.raltetro.dokonokoapp.view.MenuCellView
import jp.raltetro.dokonokoapp.view.MenuHeaderView
import jp.raltetro.dokonokoapp.view.MenuSwitchCellView
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.vertical.VerticalTextView

import org.jetbrains.anko.custom.ankoView

/**
 * The empty trailing lambda is what selects the init-taking overload below; without it, the call
 * would resolve to this same function. The same pattern backs every no-argument shorthand in this
 * file.
 */
inline fun ViewManager.urlImageView() = urlImageView() {}
/**
 * The URLImageView is built from the context that ankoView hands to the factory lambda, so callers
 * never supply a context themselves.
 */
inline fun ViewManager.urlImageView(init : URLImageView.() -> Unit) : URLImageView {
    return ankoView( { URLImageView(it) }, init)
}

/**
 * This shorthand builds a RoundedButton with the default one-argument constructor and no extra
 * configuration.
 */
inline fun ViewManager.roundedButton() = roundedButton() {}
inline fun ViewManager.roundedButton(init : RoundedButton.() -> Unit) : RoundedButton {
    return ankoView( { RoundedButton(it) }, init)
}
/**
 * init runs first and setText(text) runs second, so any text set inside init is overwritten. For
 * example, roundedButton(a) { setText(b) } ends up with a, not b.
 */
inline fun ViewManager.roundedButton(text: Int, init : RoundedButton.() -> Unit) : RoundedButton {
    return ankoView( { RoundedButton(it) }) { init(); setText(text) }
}
/**
 * Forwards to the (text, init) overload with an empty block, so only the text is applied.
 */
inline fun ViewManager.roundedButton(text: Int) : RoundedButton {
    return roundedButton(text) {}
}
/**
 * Keeps the same init-then-setText order as roundedButton(text, init), but passes
 * RoundedButton.TYPE_BORDERLESS as the second constructor argument. This variant has no form
 * without text and no form without init.
 */
inline fun ViewManager.borderlessRoundedButton(text: Int, init : RoundedButton.() -> Unit) : RoundedButton {
    return ankoView( { RoundedButton(it, RoundedButton.TYPE_BORDERLESS) }) { init(); setText(text) }
}

inline fun ViewManager.menuCell() = menuCell() {}
/**
 * Builds a MenuCellView from the parent's context and applies init before the view is returned to
 * the caller.
 */
inline fun ViewManager.menuCell(init : MenuCellView.() -> Unit) : MenuCellView {
    return ankoView( { MenuCellView(it) }, init)
}
/**
 * setText(text) runs after init, so text always wins over any text assigned inside the block.
 */
inline fun ViewManager.menuCell(text: Int, init : MenuCellView.() -> Unit) : MenuCellView {
    return ankoView( { MenuCellView(it) }) { init(); setText(text) }
}
inline fun ViewManager.menuCell(text: Int) : MenuCellView {
    return menuCell(text) {}
}

inline fun ViewManager.menuSwitchCell() = menuSwitchCell() {}
/**
 * Builds a MenuSwitchCellView; init runs on it before it is returned.
 */
inline fun ViewManager.menuSwitchCell(init : MenuSwitchCellView.() -> Unit) : MenuSwitchCellView {
    return ankoView( { MenuSwitchCellView(it) }, init)
}
/**
 * Follows the same order as menuCell: init first, then setText(text), which overrides earlier
 * text.
 */
inline fun ViewManager.menuSwitchCell(text: Int, init : MenuSwitchCellView.() -> Unit) : MenuSwitchCellView {
    return ankoView( { MenuSwitchCellView(it) }) { init(); setText(text) }
}
inline fun ViewManager.menuSwitchCell(text: Int) : MenuSwitchCellView {
    return menuSwitchCell(text) {}
}

inline fun ViewManager.menuHeader() = menuHeader() {}
inline fun ViewManager.menuHeader(init : MenuHeaderView.() -> Unit) : MenuHeaderView {
    return ankoView( { MenuHeaderView(it) }, init)
}
/**
 * The header text is applied after init, so it replaces any text set within the block.
 */
inline fun ViewManager.menuHeader(text: Int, init : MenuHeaderView.() -> Unit) : MenuHeaderView {
    return ankoView( { MenuHeaderView(it) }) { init(); setText(text) }
}
inline fun ViewManager.menuHeader(text: Int) : MenuHeaderView {
    return menuHeader(text) {}
}

inline fun ViewManager.settingValueCell() = settingValueCell() {}
/**
 * Builds a SettingValueCell from the parent's context and runs init on it.
 */
inline fun ViewManager.settingValueCell(init : SettingValueCell.() -> Unit) : SettingValueCell {
    return ankoView( { SettingValueCell(it) }, init)
}
/**
 * Unlike the other text overloads, this one calls setTitle rather than setText after init. A title
 * assigned in init is therefore replaced by text.
 */
inline fun ViewManager.settingValueCell(text: Int, init : SettingValueCell.() -> Unit) : SettingValueCell {
    return ankoView( { SettingValueCell(it) }) { init(); setTitle(text) }
}
inline fun ViewManager.settingValueCell(text:Int) : SettingValueCell {
    return settingValueCell(text) {}
}

inline fun ViewManager.booksGridView() = booksGridView() {}
/**
 * Builds a BooksGridView with its one-argument constructor and runs init on it.
 */
inline fun ViewManager.booksGridView(init : BooksGridView.() -> Unit) : BooksGridView {
    return ankoView( { BooksGridView(it) }, init)
}

inline fun ViewManager.bookCenterBackground() = bookCenterBackground() {}
inline fun ViewManager.bookCenterBackground(init : BookCenterBackgroundView.() -> Unit) : BookCenterBackgroundView {
    return ankoView( { BookCenterBackgroundView(it) }, init)
}

inline fun ViewManager.bookCoversPageView() = bookCoversPageView() {}
/**
 * Despite the name bookCoversPageView, this builds and returns a HotPostsPageView, so init
 * receives that type as its receiver.
 */
inline fun ViewManager.bookCoversPageView(init : HotPostsPageView.() -> Unit) : HotPostsPageView {
    return ankoView( { HotPostsPageView(it) }, init)
}

inline fun ViewManager.bookCenterHeader() = bookCenterHeader() {}
inline fun ViewManager.bookCenterHeader(init : BookCenterHeaderView.() -> Unit) : BookCenterHeaderView {
    return ankoView( { BookCenterHeaderView(it) }, init)
}
/**
 * The header text is set after init, so text takes precedence over text assigned in the block.
 */
inline fun ViewManager.bookCenterHeader(text: Int, init : BookCenterHeaderView.() -> Unit) : BookCenterHeaderView {
    return ankoView( { BookCenterHeaderView(it) }) { init(); setText(text) }
}
inline fun ViewManager.bookCenterHeader(text: Int) : BookCenterHeaderView {
    return bookCenterHeader(text) {}
}

inline fun ViewManager.booksScrollView() = booksScrollView() {}
/**
 * The DSL name booksScrollView returns a BookCoversScrollView; init configures that instance.
 */
inline fun ViewManager.booksScrollView(init : BookCoversScrollView.() -> Unit) : BookCoversScrollView {
    return ankoView( { BookCoversScrollView(it) }, init)
}

inline fun ViewManager.bookCoverIconImageView() = bookCoverIconImageView() {}
inline fun ViewManager.bookCoverIconImageView(init : BookCoverIconImageView.() -> Unit) : BookCoverIconImageView {
    return ankoView( { BookCoverIconImageView(it) }, init)
}
/**
 * scale is forwarded to the two-argument constructor, while the overloads without scale use the
 * one-argument constructor. The scaled form has no shorthand without init.
 */
inline fun ViewManager.bookCoverIconImageView(scale:Int, init : BookCoverIconImageView.() -> Unit) : BookCoverIconImageView {
    return ankoView( { BookCoverIconImageView(it, scale) }, init)
}

/**
 * The empty block selects the (p, init) overload, so this shorthand builds UserHeaderView(it, p)
 * and never passes a mode.
 */
inline fun ViewManager.userHeaderView(p: UserHeaderPresenter) = userHeaderView(p) {}
/**
 * mode goes straight to the three-argument constructor. The presenter p is captured by the factory
 * lambda, so the view receives it before init runs.
 */
inline fun ViewManager.userHeaderView(p: UserHeaderPresenter, mode: Int, init : UserHeaderView.() -> Unit) : UserHeaderView {
    return ankoView( { UserHeaderView(it, p, mode) }, init)
}
inline fun ViewManager.userHeaderView(p: UserHeaderPresenter, init : UserHeaderView.() -> Unit) : UserHeaderView {
    return ankoView( { UserHeaderView(it, p) }, init)
}
/**
 * Routes to the (p, mode, init) overload with an empty block. This differs from userHeaderView(p),
 * which uses the constructor without mode.
 */
inline fun ViewManager.userHeaderView(p: UserHeaderPresenter, mode: Int) : UserHeaderView {
    return userHeaderView(p, mode) {}
}

inline fun ViewManager.areaHeader() = areaHeader() {}
inline fun ViewManager.areaHeader(init : AreaComponentHeaderView.() -> Unit) : AreaComponentHeaderView {
    return ankoView( { AreaComponentHeaderView(it) }, init)
}
/**
 * init runs before setText(text), so text overrides any header text set inside the block.
 */
inline fun ViewManager.areaHeader(text: Int, init : AreaComponentHeaderView.() -> Unit) : AreaComponentHeaderView {
    return ankoView( { AreaComponentHeaderView(it) }) { init(); setText(text) }
}
inline fun ViewManager.areaHeader(text: Int) : AreaComponentHeaderView {
    return areaHeader(text) {}
}

inline fun ViewManager.areaMissingsView() = areaMissingsView() {}
/**
 * Builds an AreaMissingsView; it takes no extra constructor arguments.
 */
inline fun ViewManager.areaMissingsView(init : AreaMissingsView.() -> Unit) : AreaMissingsView {
    return ankoView( { AreaMissingsView(it) }, init)
}

inline fun ViewManager.photoScaleView() = photoScaleView() {}
inline fun ViewManager.photoScaleView(init : PhotoScaleView.() -> Unit) : PhotoScaleView {
    return ankoView( { PhotoScaleView(it) }, init)
}

inline fun ViewManager.gridGuideView() = gridGuideView() {}
inline fun ViewManager.gridGuideView(init : GridGuideView.() -> Unit) : GridGuideView {
    return ankoView( { GridGuideView(it) }, init)
}

inline fun ViewManager.missingBoardView() = missingBoardView() {}
inline fun ViewManager.missingBoardView(init : MissingBoardView.() -> Unit) : MissingBoardView {
    return ankoView( { MissingBoardView(it) }, init)
}

inline fun ViewManager.keyValueTextView() = keyValueTextView() {}
inline fun ViewManager.keyValueTextView(init : KeyValueTextView.() -> Unit) : KeyValueTextView {
    return ankoView( { KeyValueTextView(it) }, init)
}
inline fun ViewManager.editableKeyValueTextView() = editableKeyValueTextView() {}
/**
 * Differs from keyValueTextView only by passing true as the constructor's second argument; init
 * and attachment behave the same.
 */
inline fun ViewManager.editableKeyValueTextView(init : KeyValueTextView.() -> Unit) : KeyValueTextView {
    return ankoView( { KeyValueTextView(it, true) }, init)
}

/**
 * From here on, the init overload comes first and the shorthand calls it with trailing-lambda
 * syntax. The result matches the earlier pairs.
 */
inline fun ViewManager.actionFrameLayout(init : ActionFrameLayout.() -> Unit) : ActionFrameLayout {
    return ankoView( { ActionFrameLayout(it) }, init)
}
inline fun ViewManager.actionFrameLayout() : ActionFrameLayout {
    return actionFrameLayout { }
}

inline fun ViewManager.rangeSeekBar(init : RangeSeekBar.() -> Unit) : RangeSeekBar {
    return ankoView( { RangeSeekBar(it) }, init)
}
inline fun ViewManager.rangeSeekBar() : RangeSeekBar {
    return rangeSeekBar { }
}

inline fun ViewManager.editTextWithSelectionListener(init : EditTextWithSelectionListener.() -> Unit) : EditTextWithSelectionListener {
    return ankoView( { EditTextWithSelectionListener(it) }, init)
}
inline fun ViewManager.editTextWithSelectionListener() : EditTextWithSelectionListener {
    return editTextWithSelectionListener { }
}

inline fun ViewManager.galleryImageView(init : GalleryImageView.() -> Unit) : GalleryImageView {
    return ankoView( { GalleryImageView(it) }, init)
}
inline fun ViewManager.galleryImageView() : GalleryImageView {
    return galleryImageView { }
}

/**
 * The presenter is captured by the factory lambda and passed to the HotPostsView constructor, so
 * it is available before init runs.
 */
inline fun ViewManager.hotPostsView(presenter: ReportPresenter, init : HotPostsView.() -> Unit) : HotPostsView {
    return ankoView( { HotPostsView(it, presenter) }, init)
}
/**
 * Shorthand that still requires the presenter, because HotPostsView is only ever built with one
 * here.
 */
inline fun ViewManager.hotPostsView(presenter: ReportPresenter) : HotPostsView {
    return hotPostsView(presenter) {}
}

inline fun ViewManager.indicator(init : IndicatorView.() -> Unit) : IndicatorView {
    return ankoView( { IndicatorView(it) }, init)
}
inline fun ViewManager.indicator() : IndicatorView {
    return indicator {}
}

/**
 * Same pattern as hotPostsView: the ReportPresenter reaches the FeaturedBookView constructor
 * before init is applied.
 */
inline fun ViewManager.featuredBookView(presenter: ReportPresenter, init : FeaturedBookView.() -> Unit) : FeaturedBookView {
    return ankoView( { FeaturedBookView(it, presenter) }, init)
}
inline fun ViewManager.featuredBookView(presenter: ReportPresenter) : FeaturedBookView {
    return featuredBookView(presenter) {}
}

/**
 * Builds a SummaryHeaderView with only the parent's context and runs init on it.
 */
inline fun ViewManager.summaryHeader(init : SummaryHeaderView.() -> Unit) : SummaryHeaderView {
    return ankoView( { SummaryHeaderView(it) }, init)
}
inline fun ViewManager.summaryHeader() : SummaryHeaderView {
    return summaryHeader {}
}

inline fun ViewManager.hotVideoView(init : HotVideoView.() -> Unit) : HotVideoView {
    return ankoView( { HotVideoView(it) }, init)
}
inline fun ViewManager.hotVideoView() : HotVideoView {
    return hotVideoView {}
}

inline fun ViewManager.postHeader(init : PostHeaderView.() -> Unit) : PostHeaderView {
    return ankoView( { PostHeaderView(it) }, init)
}
inline fun ViewManager.postHeader() : PostHeaderView {
    return postHeader {}
}

inline fun ViewManager.poemView(init : PoemView.() -> Unit) : PoemView {
    return ankoView( { PoemView(it) }, init)
}
inline fun ViewManager.poemView() : PoemView {
    return poemView {}
}

/**
 * The shortened DSL name vertTextView builds a VerticalTextView, so init sees that type as its
 * receiver.
 */
inline fun ViewManager.vertTextView(init : VerticalTextView.() -> Unit) : VerticalTextView {
    return ankoView( { VerticalTextView(it) }, init)
}
inline fun ViewManager.vertTextView() : VerticalTextView {
    return vertTextView {}
}

inline fun ViewManager.triviaView(init : TriviaView.() -> Unit) : TriviaView {
    return ankoView( { TriviaView(it) }, init)
}
inline fun ViewManager.triviaView() : TriviaView {
    return triviaView {}
}

/**
 * Builds a PostImageView from the parent's context; any setup belongs in init.
 */
inline fun ViewManager.postImageView(init : PostImageView.() -> Unit) : PostImageView {
    return ankoView( { PostImageView(it) }, init)
}
inline fun ViewManager.postImageView() : PostImageView {
    return postImageView {}
}

inline fun ViewManager.hotVideoImageView(init : HotVideoImageView.() -> Unit) : HotVideoImageView {
    return ankoView( { HotVideoImageView(it) }, init)
}
inline fun ViewManager.hotVideoImageView() : HotVideoImageView {
    return hotVideoImageView {}
}

/**
 * The DSL name roundedCorner returns a RoundedCornerFrameView, and init is applied to that
 * instance before it is returned.
 */
inline fun ViewManager.roundedCorner(init : RoundedCornerFrameView.() -> Unit) : RoundedCornerFrameView {
    return ankoView( { RoundedCornerFrameView(it) }, init)
}
inline fun ViewManager.roundedCorner() : RoundedCornerFrameView {
    return roundedCorner {}
}
