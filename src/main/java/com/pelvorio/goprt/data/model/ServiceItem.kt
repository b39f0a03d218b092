/*
 * Immutable print option holding an id, a name, and colour and duplex flags.
 */
package com.pelvorio.goprt.data.model

data class ServiceItem(
    val id: String,
    val name: String,
    val isColor: Boolean,
    val isDuplex: Boolean
)
