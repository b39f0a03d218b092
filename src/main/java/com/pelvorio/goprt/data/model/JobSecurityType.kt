/*
 * Lists the two security types a print job can carry.
 */
package com.pelvorio.goprt.data.model

enum class JobSecurityType {
    NORMAL_IMMEDIATE,
    SENSITIVE_MANUAL_TRIGGER,
}
