/*
 * Presenter lifecycle hooks; only creation and start receive the view instance.
 */
package jp.raltetro.dokonokoapp.presenter

interface PresenterLifecycle<T> {
    fun viewCreated(v: T)
    fun viewStarted(v: T)
    fun viewResumed()
    fun viewPaused()
    fun viewStopped()
}
