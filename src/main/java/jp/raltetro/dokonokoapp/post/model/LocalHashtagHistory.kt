/*
 * Suggests tags from the stored tag history in RaltetroPref, matching by substring after NFKC
 * normalization and stripping one leading "#"; result is called once, before returning.
 */
package jp.raltetro.dokonokoapp.post.model

import java.text.Normalizer
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref

class LocalHashtagHistory: HashtagRepository {
    override fun loadTagSuggestionsForWord(word: String, result: (List<String>) -> Unit) {
        val w = Normalizer.normalize(word, Normalizer.Form.NFKC).let {
            if (it.startsWith("#")) it.substring(1) else it
        }

        var tags: List<String> = RaltetroPref.tagHistory
        // An empty word, including a bare "#", returns the whole history. Otherwise unmatched
        // input falls back to itself, so "＃ｃａｔ" gives ["cat"] when no stored tag contains "cat".
        if (w.isNotEmpty()) {
            tags = tags.filter { it.contains(w) }
                    .takeIf { it.isNotEmpty() }
                    ?: listOf(w)
        }

        result(tags)
    }
}
