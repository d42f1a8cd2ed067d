/*
 * Outcomes an update can report: finished, failed, still running, or nothing found.
 */
package com.galritro.apac.common.device

enum class UPDATE_STATUS {
    FINISHED,
    FAILED,
    IN_PROGRESS,
    NOT_FOUND
}
