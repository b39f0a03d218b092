/*
 * Lists the seven status values a print job can take.
 */
package com.pelvorio.goprt.data.model

enum class JobStatus {
    PENDING_PAYMENT,
    WAITING_FOR_TRIGGER,
    WAITING_PICKUP,
    PRINTING,
    COMPLETED,
    FAILED,
    CANCELLED,
}
