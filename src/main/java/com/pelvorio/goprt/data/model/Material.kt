/*
 * A material with an id, a display name and a note that defaults to empty.
 */
package com.pelvorio.goprt.data.model

data class Material(
    val id: String,
    val name: String,
    val note: String = "",
)
