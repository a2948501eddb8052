/*
 * Declares the callbacks an edit-screen presenter receives from its view. Free-text fields report
 * each change as a nullable string, and picker-backed fields come in pairs: one call to open the
 * picker and a finishing call with a typed value. Image triggers, a commit call and framework
 * result forwarding complete the contract.
 */
package jp.raltetro.dokonokoapp.book.presenter

import android.content.Intent
import java.util.Date

interface BookEditViewPresenter {
    // 入力系
    fun onEditingName(value: String?)
    fun onEditKind()
    fun onFinishEditingKind(value: kotlin.String)
    fun onEditGender()
    fun onFinishEditingGender(value: kotlin.String)
    fun onEditAge()
    fun onFinishEditingAge(value: Date)
    fun onEditWeight()
    fun onFinishEditingWeight(value: kotlin.Float)
    fun onEditLength()
    fun onFinishEditingLength(value: kotlin.Int)
    fun onEditingLicenseNumber(value: String?)
    fun onEditingMicrochip(value: String?)
    fun onEditingFeature(value: String?)
    fun onEditingProfile(value: String?)
    fun onEditingCollarFeature(value: String?)
    fun onEditingMemorialComment(value: String?)

    // 写真系
    fun onEditSideImage()
    fun onEditHeaderImage()
    fun onEditSizeImage()
    fun onEditCharaImage()
    fun onEditIcon()

    // 反映系
    fun onCommitEdit()

    // フレームワーク系
    fun onReceivePermissionResult(requestCode: Int, result: IntArray)
    /**
     * The request code, result code and optional Intent arrive exactly as the activity received
     * them.
     */
    fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?)
}
