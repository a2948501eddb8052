package jp.raltetro.dokonokoapp.model.string

import jp.raltetro.dokonokoapp.RaltetroApp

object Resource : StringRepository {
    /**
     * 文字列リソースをロード
     * @param id string id
     * @return 文字列
     */
    override fun loadString(id: Int) = RaltetroApp.context.getString(id)

    /**
     * リソースファイル内のフォーマット文字列にパラメータを指定して表示する文字列を取得
     * @param id string id
     * @return 文字列
     */
    override fun loadString(id: Int, vararg arg: Any) = String.format(loadString(id), *arg)


    /**
     * リソースファイル内の数量文字列にパラメータを指定して表示する文字列を取得
     * @param id string id
     * @param quantity: 数量
     * @return 文字列
     */
    fun loadQuantityString(id: Int, quantity: Int, vararg arg: Any) = RaltetroApp.context.resources.getQuantityString(id, quantity, *arg)
}
