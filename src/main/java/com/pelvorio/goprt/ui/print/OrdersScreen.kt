package com.pelvorio.goprt.ui.print

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvorio.goprt.data.LocalPrintStore
import com.pelvorio.goprt.data.model.JobStatus

/** 我的订单：状态、取件码、费用；待触发的到店打印，待取件的确认取件。 */
@Composable
fun OrdersScreen() {
    val jobs by LocalPrintStore.jobs.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的订单", fontWeight = FontWeight.SemiBold) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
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
