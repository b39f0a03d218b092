/*
 * Renders the shop application form. The visible profile is a local draft, seeded from
 * ShopStore.applyDraft or, when that is null, from the stored shop profile. Every field edit goes
 * through update(), which writes both the local state and ShopStore's draft. Phone verification,
 * the simulated SMS code and the avatar bitmap are each held in their own remembered state, while
 * location and printer readiness are read live from ShopStore's state. Submitting runs
 * validateApplication over all of these, and only an empty error list sets submitting and hands
 * the states to submitApplication in a coroutine.
 */
package com.pelvorio.goprt.ui.shop

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelvorio.goprt.ui.components.PageScaffold
import com.pelvorio.goprt.data.ShopProfile
import com.pelvorio.goprt.data.ShopStore
import kotlinx.coroutines.launch

/** 开店申请表：资料草稿、短信验证、地图选点、头像，校验后提交到服务端审核。 */
@Composable
fun ApplyScreen(onBack: () -> Unit, onPickLocation: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shopState = ShopStore.state.collectAsState()
    val shop = shopState.value
    // The draft survives a trip to the map picker and back.
    val profileState = remember { mutableStateOf(ShopStore.applyDraft.value ?: shop.profile) }
    // Starts verified only when the stored profile is verified for the same number the draft
    // holds. A draft carrying a different phone therefore starts unverified and needs a new code.
    val phoneVerifiedState = remember {
        mutableStateOf(shop.profile.phoneVerified && shop.profile.phone == profileState.value.phone)
    }
    val submitting = remember { mutableStateOf(false) }
    val submitErrors = remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds the code returned by sendSmsCode only so it can be displayed. The actual check goes
    // through verifySmsCode with the typed code.
    var sentCode by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Bumped after each successful pick so the remember below reloads the bitmap even when
    // avatarUri in the state has not changed.
    var avatarVersion by remember { mutableStateOf(0) }
    val avatar = remember(shop.profile.avatarUri, avatarVersion) { ShopStore.avatarBitmap(context)?.asImageBitmap() }
    // GetContent delivers null when the picker is dismissed; in that case nothing is stored and
    // the bitmap is not reloaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { ShopStore.setAvatarFromUri(context, uri); avatarVersion++ }
    }
    val profile = profileState.value
    // Single path for all field edits. The new profile replaces the local draft and is pushed to
    // ShopStore so it outlives leaving this screen.
    fun update(p: ShopProfile) {
        // Any change to the phone number drops verification, so a code verified for one number
        // cannot cover another. Edits to the other fields keep the verified flag.
        if (p.phone != profile.phone) phoneVerifiedState.value = false
        profileState.value = p
        ShopStore.updateApplyDraft(p)
    }

    PageScaffold(title = "申请开店", onBack = onBack) {
        item { OutlinedTextField(profile.shopName, { update(profile.copy(shopName = it)) }, Modifier.fillMaxWidth(), label = { Text("站点名称") }, singleLine = true) }
        item { OutlinedTextField(profile.address, { update(profile.copy(address = it)) }, Modifier.fillMaxWidth(), label = { Text("站点地址") }, singleLine = true) }
        item { OutlinedTextField(profile.ownerName, { update(profile.copy(ownerName = it)) }, Modifier.fillMaxWidth(), label = { Text("负责人姓名") }, singleLine = true) }
        item { OutlinedTextField(profile.idNumber, { update(profile.copy(idNumber = it)) }, Modifier.fillMaxWidth(), label = { Text("身份证号") }, singleLine = true) }
        item { OutlinedTextField(profile.phone, { update(profile.copy(phone = it)) }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true) }
        item {
            if (phoneVerifiedState.value) Text("手机号已验证", color = MaterialTheme.colorScheme.secondary)
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("验证码") }, singleLine = true)
                // Each tap requests a new code and replaces the one shown below.
                OutlinedButton(onClick = { sentCode = ShopStore.sendSmsCode(profile.phone) }) { Text("获取验证码") }
                Button(onClick = {
                    if (ShopStore.verifySmsCode(profile.phone, code)) phoneVerifiedState.value = true
                    else Toast.makeText(context, "验证码不对或已过期", Toast.LENGTH_SHORT).show()
                }) { Text("验证") }
            }
            // No SMS service exists: the simulated code is shown here instead.
            if (sentCode.isNotEmpty() && !phoneVerifiedState.value) Text("（模拟短信）验证码：$sentCode", style = MaterialTheme.typography.bodySmall)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onPickLocation) { Text("地图选点") }
                // Coordinates come from ShopStore's stored profile, not the local draft. Both must
                // be non-null to count as located, here and in the validation call.
                val lat = shop.profile.latitude
                val lng = shop.profile.longitude
                // Shows five decimals, e.g. 31.2304 is displayed as 31.23040.
                Text(if (lat != null && lng != null) "已标注：%.5f, %.5f".format(lat, lng) else "未标注位置", style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { avatarPicker.launch("image/*") }) { Text("上传门头照") }
                avatar?.let { Image(it, "门头照", Modifier.size(56.dp)) }
            }
        }
        item {
            // Lists the errors from the last submit tap. A tap that validates cleanly assigns an
            // empty list, which clears them.
            submitErrors.value.forEach { Text("· $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Validation runs on every tap, and located, phoneVerified and the printer checks use
            // the same sources as the labels above, so the form checks what it shows.
            // return@Button leaves only the click lambda.
            Button(
                onClick = {
                    val errors = validateApplication(
                        profile,
                        located = shop.profile.latitude != null && shop.profile.longitude != null,
                        phoneVerified = phoneVerifiedState.value,
                        printerTested = shop.testedPrinter != null,
                        printerPriced = shop.hasPricedPrinter,
                    )
                    submitErrors.value = errors
                    if (errors.isNotEmpty()) return@Button
                    submitting.value = true
                    scope.launch {
                        // Passes the number of printers that have at least one price, e.g. three
                        // printers of which one has no prices gives 2.
                        submitApplication(shop.printers.count { it.prices.isNotEmpty() }, context, onBack, profileState,
                            phoneVerifiedState, shopState, submitting, submitErrors)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value,
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (submitting.value) "提交中…" else "提交申请") }
        }
    }
}
