/*
 * Callbacks for taps on a user header's name, avatar, place and followed books.
 */
package jp.raltetro.dokonokoapp.user.presenter

interface UserHeaderPresenter {
    fun onNamePressed()

    fun onAvatarPressed()

    fun onPlacePressed()

    fun onFollowingBooksPressed()

}
