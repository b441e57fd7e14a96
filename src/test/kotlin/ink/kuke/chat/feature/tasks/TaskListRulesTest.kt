/*
 * Unit checks for the pure task-list rules: subtask counts per parent, which top-level tasks a
 * navigation entry and status filter show, and which open tasks count as urgent.
 */
package ink.kuke.chat.feature.tasks

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class TaskListRulesTest {
    /**
     * Builds a TaskItem from only the fields these rules read; every other field keeps TaskItem's
     * default.
     */
    private fun task(id: Long, status: String = "pending", parent: Long? = null, due: String? = null) =
        TaskItem(id, status = status, parentId = parent, dueAt = due)

    @Test
    fun subtasksAreCountedUnderTheirParent() {
        val pool = listOf(task(1), task(2, "completed", parent = 1), task(3, parent = 1), task(4, "completed", parent = 9))
        // Each pair reads (completed, total). Parent 1 has tasks 3 and 2, one of them completed.
        // Parent 9 is counted even though no task 9 is in the pool.
        assertEquals(mapOf(1L to (1 to 2), 9L to (1 to 1)), subtaskCounts(pool))
    }

    @Test
    fun sectionsListTopLevelTasksByStatus() {
        val tasks = listOf(task(1), task(2, "completed"), task(3, "cancelled"), task(4, parent = 1))
        assertEquals(listOf(1L), sectionTasks(tasks, Nav.Assigned, StatusFilter.Open).map { it.id })
        assertEquals(listOf(2L), sectionTasks(tasks, Nav.Assigned, StatusFilter.Completed).map { it.id })
        assertEquals(listOf(1L, 2L, 3L), sectionTasks(tasks, Nav.All, StatusFilter.All).map { it.id })
        // The completed section ignores the status filter.
        assertEquals(listOf(2L), sectionTasks(tasks, Nav.Completed, StatusFilter.All).map { it.id })
    }

    @Test
    fun urgentIsOpenAndOverdueOrDueTodaySoonestFirst() {
        val today = LocalDate.now()
        val pool = listOf(
            task(1, due = toApiTime(today.atStartOfDay())),
            task(2, due = toApiTime(today.minusDays(1).atTime(12, 0))),
            task(3, due = toApiTime(today.plusDays(1).atTime(12, 0))),
            task(4, "completed", due = toApiTime(today.minusDays(1).atTime(12, 0))),
            task(5),
            task(6, parent = 1, due = toApiTime(today.atStartOfDay())),
        )
        // Task 2, due yesterday, comes before task 1, due today. Task 3 is due later, 4 is
        // completed and 5 has no due time. Subtask 6 is left out although it is due today.
        assertEquals(listOf(2L, 1L), urgentTasks(pool).map { it.id })
    }
}
