/*
 * Loads string resources by id, optionally filling format arguments into them.
 */
package jp.raltetro.dokonokoapp.model.string

interface StringRepository {
    fun loadString(id: Int): String
    fun loadString(id: Int, vararg arg: Any): String
}
