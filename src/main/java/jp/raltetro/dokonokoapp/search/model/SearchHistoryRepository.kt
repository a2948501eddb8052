/*
 * Stores search history in its own Realm and runs each operation asynchronously through
 * DefaultDispatch, opening and closing a Realm instance for each call. add keeps one entry per
 * word by refreshing its timestamp, find returns words newest first, filtered by prefix, and
 * delete removes a word's entry.
 */
package jp.raltetro.dokonokoapp.search.model

import io.realm.Realm
import io.realm.Sort
import jp.raltetro.dokonokoapp.model.cache.RealmConfig
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import java.util.Date

class SearchHistoryRepository {
  internal fun getStore(): Realm = Realm.getInstance(RealmConfig.searchHistoryConfig)

  fun find(word: String, callback: (List<String>) -> Unit) {
    DefaultDispatch.async<List<String>>({
      return@async getStore().use { realm ->
        val searchHistories = realm
          .where(SearchHistory::class.java)
          .let {
            // An empty word skips the filter, so every stored word is returned.
            if (word.isNotEmpty()) {
              return@let it.beginsWith("word", word)
            }
            it
          }
          .findAllSorted("timestamp", Sort.DESCENDING)

        return@use searchHistories.map { it.word }
      }
    }, {
      // A null result is turned into an empty list.
      callback(it ?: listOf())
    })
  }

  fun add(word: String) {
    DefaultDispatch.async<Unit>({
      return@async getStore().use { realm ->
        realm.executeTransaction {
          var history = it
            .where(SearchHistory::class.java)
            .equalTo("word", word)
            .findFirst()
          // Reusing an existing match means a repeated search updates one entry instead of adding
          // a duplicate.
          history = history ?: it.createObject(SearchHistory::class.java)
          history.word = word
          history.timestamp = Date().time
        }
      }
    }, {

    })

  }

  fun delete(word: String) {
    DefaultDispatch.async<Unit>({
      return@async getStore().use { realm ->
        realm.executeTransaction {
          val history = it
            .where(SearchHistory::class.java)
            .equalTo("word", word)
            .findAllSorted("timestamp", Sort.DESCENDING)
            .firstOrNull()
          history?.deleteFromRealm()
        }
      }
    }, {

    })

  }
}
