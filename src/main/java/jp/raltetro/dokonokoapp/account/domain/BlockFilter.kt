/*
 * Drops items whose user id, taken by the caller's expression, belongs to a user the signed-in
 * account blocks; when signed out or when the block list is empty, the input comes back unchanged.
 */
package jp.raltetro.dokonokoapp.account.domain

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.account.model.AccountRepository

/**
 * ブロックフィルター。
 */
class BlockFilter {
  private val repository: AccountRepository = RaltetroApp.accountRepository

  private fun getPreCondition(): Boolean {
    return repository.isSignIn && repository.blockingUserList.isNotEmpty()
  }

  /**
   * フィルター処理を実行します。
   */
  fun <E> exec(input: List<E>, expression: (E) -> Long): List<E> {
    if (getPreCondition()) {
      val list = repository.blockingUserList.map { it.userId }
      return input.filter { !list.contains(expression(it)) }
    }
    return input
  }
}
