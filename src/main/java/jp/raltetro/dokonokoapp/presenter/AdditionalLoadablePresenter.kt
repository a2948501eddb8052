/*
 * Contract with two callbacks, refresh and additional load, implemented by each presenter.
 */
package jp.raltetro.dokonokoapp.presenter

interface AdditionalLoadablePresenter {
    fun onRefresh()
    fun onAdditionalLoad()
}
