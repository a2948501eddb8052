/*
 * Supplies hashtag suggestions for a typed word by passing a list to the result callback.
 */
package jp.raltetro.dokonokoapp.post.model

interface HashtagRepository {
    fun loadTagSuggestionsForWord(word: String, result: (List<String>) -> Unit)
}
