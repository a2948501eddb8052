/*
 * Narrows a list of activities for display: entries from blocked owners are always dropped through
 * BlockFilter, then entries whose resource type matches an excluded Item are removed. add and
 * remove edit the excluded set, hasFilter reports whether it is non-empty, and reset clears it.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.account.domain.BlockFilter
import jp.raltetro.dokonokoapp.model.Activity

class NewsFilter: ActivityFilter {
    enum class Item {
        FAVORITE, COMMENT, COMMENT_REPLY, FOLLOW, OTHER;

        /**
         * Maps each Item to a predicate on a resource type; OTHER accepts any string the other
         * four reject, so "share" gives true and "favorite" gives false.
         */
        val filter : (String) -> Boolean
            get() = {
                when {
                    this === FAVORITE -> {
                        it == "favorite"
                    }
                    this === COMMENT -> {
                        it == "comment"
                    }
                    this === COMMENT_REPLY -> {
                        it == "_undefined"
                    }
                    this === FOLLOW -> {
                        it == "follow"
                    }
                    else -> {
                        // 他のどの項目にも一致しない場合にtrue
                        Item.values().all { item ->
                            when {
                                // Skipping itself keeps OTHER from calling its own filter, which
                                // would recurse without end.
                                item == this-> {
                                    true
                                }
                                item.filter(it) -> {
                                    // 他の項目と一致したのでOTHERではない
                                    return@all false
                                }
                                else-> {
                                    true
                                }
                            }
                        }
                    }
                }
            }

        companion object {
            /**
             * Returns the first matching Item, or null for null input; a non-null string always
             * finds one, since OTHER comes last and catches the rest.
             */
            fun find(value: String?): Item? {
                return value?.let { it ->
                    Item.values().firstOrNull {
                        it.filter(value)
                    }
                }
            }
        }
    }
    private val blockFilter = BlockFilter()
    private var excludedItems = setOf<Item>()
    override val hasFilter: Boolean
        get() = excludedItems.isNotEmpty()
    fun add(filter: Item) {
        excludedItems = excludedItems.plus(filter)
    }
    fun remove(filter: Item) {
        excludedItems = excludedItems.minus(filter)
    }

    private fun filterBlockingUser(list: List<Activity>) : List<Activity> {
        return blockFilter.exec(list) { item ->
            // オーナーIDがない場合は-1を使う
            item.ownerId?.toLong() ?: -1L
        }
    }

    override fun execute(list: List<Activity>): List<Activity> {
        val theList = filterBlockingUser(list)
        if (excludedItems.size != 0) {
            // An activity survives only when no excluded item matches its resource type; with
            // FAVORITE and OTHER excluded, only comment, _undefined and follow entries remain.
            return theList.filter { item ->
                excludedItems.none { it.filter(item.resourceType) }
            }
        }
        return theList
    }

    override fun reset() {
        excludedItems = setOf()
    }
}
