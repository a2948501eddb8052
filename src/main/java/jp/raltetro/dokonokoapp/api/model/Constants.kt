package jp.raltetro.dokonokoapp.api.model

import jp.raltetro.dokonokoapp.RaltetroApp

object Constants {
    /**
     * Read from RaltetroApp.const on every call; the value is not cached here.
     */
    fun clientId(): String {
        return RaltetroApp.const.getChar(0 /* client id of api */)
    }

    val POSTS_LOAD_AMOUNT_IN_PAGE = 24
}
