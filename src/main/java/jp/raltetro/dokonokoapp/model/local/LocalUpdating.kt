/*
 * Contract for receivers that accept any LocalEvent and answer with a Boolean.
 */
package jp.raltetro.dokonokoapp.model.local

interface LocalUpdating {
    fun update(event: LocalEvent): Boolean
}
