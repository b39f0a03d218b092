/*
 * Lifecycle stages that a shop's application status can take.
 */
package com.pelvorio.goprt.data

enum class ShopStatus { NONE, REVIEWING, TRIAL, FORMAL }
