/*
 * Sends a user report about an auxiliary question through the repository and writes the outcome
 * into Compose state. Both Sent and Queued set a Russian message in reportResult and clear
 * reportInProgress; only the message text differs.
 */
package ru.tellera.englishtrainer.ui

import androidx.compose.runtime.MutableState
import ru.tellera.englishtrainer.data.CardReportRepository
import ru.tellera.englishtrainer.data.ReportSubmission
import ru.tellera.englishtrainer.model.AuxiliaryQuestion

internal suspend fun submitAuxiliaryReport(
    repository: CardReportRepository,
    reportedQuestion: AuxiliaryQuestion,
    reportedAnswer: String,
    reportComment: MutableState<String>,
    reportResult: MutableState<String?>,
    reportInProgress: MutableState<Boolean>,
) {
    // Suspends until the repository answers. If submit throws, the exception propagates and
    // neither state is changed.
    when (repository.submit(reportedQuestion, reportedAnswer, reportComment.value)) {
        ReportSubmission.Sent -> {
            reportResult.value = "Отправлено администратору на проверку. Спасибо!"
            reportInProgress.value = false
        }

        ReportSubmission.Queued -> {
            reportResult.value = "Сообщение сохранено и будет отправлено при появлении интернета."
            reportInProgress.value = false
        }
    }
}
