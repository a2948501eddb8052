/*
 * Lets a preview view start camera frames on demand.
 */
package jp.raltetro.dokonokoapp.photo.view

interface CameraSurface {

    fun connectToCamera()
}
