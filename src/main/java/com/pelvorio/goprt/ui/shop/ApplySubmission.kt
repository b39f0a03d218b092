/*
 * Submits the edited shop profile through ApplicationApi, then updates the Compose state the
 * caller owns. A failure shows the server message as a toast and as the only submit error. A
 * success saves the profile, clears the draft, records the submission in ShopStore and navigates
 * back.
 */
package com.pelvorio.goprt.ui.shop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvorio.goprt.data.ShopProfile
import com.pelvorio.goprt.data.ShopState
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.remote.ApplicationApi

/** 通过 [ApplicationApi] 提交审批；成功则保存资料、清草稿并返回。 */
internal suspend fun submitApplication(
    pricedCount: Int,
    context: Context,
    onBack: () -> Unit,
    profile: MutableState<ShopProfile>,
    phoneVerified: MutableState<Boolean>,
    shop: State<ShopState>,
    submitting: MutableState<Boolean>,
    submitErrors: MutableState<List<String>>,
) {
    // The phone-verified flag lives in separate state, so it is merged into a copy of the profile
    // before sending.
    val result = ApplicationApi.submit(
        profile.value.copy(phoneVerified = phoneVerified.value),
        shop.value.printers.size,
        pricedCount,
        ShopStore.sitePrices(),
    )
    // Cleared before branching, so both the failure and the success paths end the submitting
    // state.
    submitting.value = false
    if (!result.ok) {
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        submitErrors.value = listOf(result.message)
        return
    }
    // Location and avatar come from the stored shop state, not the edited profile, so they keep
    // their stored values.
    ShopStore.saveProfile(
        profile.value.copy(
            phoneVerified = phoneVerified.value,
            latitude = shop.value.profile.latitude,
            longitude = shop.value.profile.longitude,
            avatarUri = shop.value.profile.avatarUri,
        ),
    )
    ShopStore.clearApplyDraft()
    ShopStore.submitApplication()
    Toast.makeText(context, "已提交，等待后台审核", Toast.LENGTH_SHORT).show()
    onBack()
}
