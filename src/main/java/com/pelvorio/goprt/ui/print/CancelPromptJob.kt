/*
 * Tells the gateway to cancel the job held by a conversion prompt.
 */
package com.pelvorio.goprt.ui.print

import com.pelvorio.goprt.data.remote.GatewayApi

suspend fun cancelPrompt(prompt: ConversionPrompt) {
    GatewayApi.cancel(prompt.jobId)
}
