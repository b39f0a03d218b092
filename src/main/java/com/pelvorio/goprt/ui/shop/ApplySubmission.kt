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
    profileDelegate: MutableState<ShopProfile>,
    phoneVerifiedDelegate: MutableState<Boolean>,
    shopDelegate: State<ShopState>,
    submittingDelegate: MutableState<Boolean>,
    submitErrorsDelegate: MutableState<List<String>>,
) {
    // Phone verification is held separately and overrides the profile's flag.
    val result = ApplicationApi.submit(
        profileDelegate.value.copy(phoneVerified = phoneVerifiedDelegate.value),
        shopDelegate.value.printers.size,
        pricedCount,
        ShopStore.sitePrices(),
    )
    // Cleared before the result check so both paths end the submitting state.
    submittingDelegate.value = false
    if (!result.ok) {
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        submitErrorsDelegate.value = listOf(result.message)
        return
    }
    // Location and avatar come from the stored profile, not the form.
    ShopStore.saveProfile(
        profileDelegate.value.copy(
            phoneVerified = phoneVerifiedDelegate.value,
            latitude = shopDelegate.value.profile.latitude,
            longitude = shopDelegate.value.profile.longitude,
            avatarUri = shopDelegate.value.profile.avatarUri,
        ),
    )
    // Only reached on success; a failed submit keeps the draft.
    ShopStore.clearApplyDraft()
    ShopStore.submitApplication()
    Toast.makeText(context, "已提交，等待后台审核", Toast.LENGTH_SHORT).show()
    onBack()
}
