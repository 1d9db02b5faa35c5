/*
 * Lists the two outcomes of a report submission: Sent or Queued.
 */
package ru.tellera.englishtrainer.data

enum class ReportSubmission { Sent, Queued }
