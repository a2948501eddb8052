/*
 * Contract for opening a photo document and receiving the activity result it produces.
 */
package jp.raltetro.dokonokoapp.photo.presenter

import android.content.Intent

interface PhotoDocumentPresenter {

    fun onOpenPhotoDocument()

    /**
     * アクティビティからのActivityResultを受け取る
     */
    fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?)
}
