/*
 * Replaces every small_light(p=s…) size token in an image URL with the given ScaleClass path.
 */
package jp.raltetro.dokonokoapp.api.util

import jp.raltetro.dokonokoapp.api.model.ScaleClass

/**
 * サーバから照会してくる画像のサイズをスケールした画像に置換します
 */
fun String.scaleUrlBy(sc: ScaleClass): String {
    return this.replace(Regex("""(small_light\(p=s[0-9]*\))"""), sc.path())
}
