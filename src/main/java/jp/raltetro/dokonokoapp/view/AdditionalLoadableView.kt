/*
 * Interface for views that track a last query Q and take item batches M.
 */
package jp.raltetro.dokonokoapp.view

interface AdditionalLoadableView<Q, M> {

    val lastQuery: Q?

    fun reset()

    fun reload()

    fun addItems(items: M)

    fun setItems(items: M)

    fun refreshDidEnd()

    fun setIsEnded(isEnded: Boolean)

}
