/*
 * Realm record of one searched word and the time it was last searched.
 */
package jp.raltetro.dokonokoapp.search.model

import io.realm.RealmObject
import io.realm.annotations.Required

open class SearchHistory constructor(
  word: String = "", timestamp: Long = 0) : RealmObject() {
  @Required
  var word: String = word

  var timestamp: Long = timestamp

}
