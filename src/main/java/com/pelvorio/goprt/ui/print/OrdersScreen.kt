package com.pelvorio.goprt.ui.print

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvorio.goprt.ui.components.PageScaffold
import com.pelvorio.goprt.data.LocalPrintStore
import com.pelvorio.goprt.data.model.JobStatus

/** 我的订单：状态、取件码、费用；待触发的到店打印，待取件的确认取件。 */
@Composable
fun OrdersScreen() {
    val jobs by LocalPrintStore.jobs.collectAsState()
    PageScaffold(title = "我的订单", spacing = 10.dp) {
        items(jobs, key = { it.id }) { job ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(job.printerName, style = MaterialTheme.typography.titleSmall)
                    Text("${job.materialName} · ${job.serviceName} · ${job.pageCount} 页 × ${job.copies} 份")
                    Text("¥%.2f · %s · 取件码 %s".format(job.totalPriceYuan, statusText(job.status), job.pickupCode))
                    when (job.status) {
                        JobStatus.WAITING_FOR_TRIGGER -> Button(onClick = { LocalPrintStore.triggerPickup(job.id) }) { Text("到店打印") }
                        JobStatus.WAITING_PICKUP -> Button(onClick = { LocalPrintStore.confirmPickedUp(job.id) }) { Text("确认取件") }
                        else -> {}
                    }
                }
            }
        }
    }
}

private fun statusText(status: JobStatus) = when (status) {
    JobStatus.PENDING_PAYMENT -> "待支付"
    JobStatus.WAITING_FOR_TRIGGER -> "待到店触发"
    JobStatus.WAITING_PICKUP -> "待取件"
    JobStatus.PRINTING -> "打印中"
    JobStatus.COMPLETED -> "已完成"
    JobStatus.FAILED -> "打印失败"
    JobStatus.CANCELLED -> "已取消"
}
