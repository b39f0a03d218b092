package com.pelvorio.goprt.ui.shop

import com.pelvorio.goprt.data.remote.ApplicationApi

/** Fetches the review status for the given phone number. */
suspend fun fetchReviewStatus(phone: String): String? = ApplicationApi.status(phone)
