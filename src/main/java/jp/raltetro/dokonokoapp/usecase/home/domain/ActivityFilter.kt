/*
 * Contract for a resettable filter that narrows lists of activities.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.model.Activity

interface ActivityFilter {
    val hasFilter: Boolean
    fun reset()
    fun execute(activities: List<Activity>): List<Activity>
}
