/*
 * Lists image sizes and turns each into a path segment for requesting scaled images.
 */
package jp.raltetro.dokonokoapp.api.model

enum class ScaleClass {
    S120,
    S240,
    S360,
    S480,
    S720,
    ORIGINAL;

    fun path(): String {
        // S240 yields small_light(p=s240); ORIGINAL yields an empty string.
        return if (this == ORIGINAL) ""
        else "small_light(p=" +
                "s" + (if (this == S120) "120"
        else if (this == S240) "240"
        else if (this == S360) "360"
        else if (this == S480) "480"
        else if (this == S720) "720"
        else "720") +
                ")"
    }
}
