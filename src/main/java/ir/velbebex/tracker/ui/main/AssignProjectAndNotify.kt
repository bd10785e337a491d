package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.network.sendProjectToServer
import ir.velbebex.tracker.network.sendTaskToServer

suspend fun assignProjectAndNotify(
    targetDateByNima: String?,
    newProj: ProjectItem,
    assigneeUsername: String,
    department: String,
    sender: String,
    domain: String
) {
    // When no target date is given, a fixed text deadline is used, so the deadline and the description may
    // hold text rather than a date.
    val deadlineStr = targetDateByNima ?: "ظرف ۲۴ ساعت"
    // The task reuses the project's id as both its own id and projectId.
    val newTask = AssignedTask(
        id = newProj.id,
        projectId = newProj.id,
        projectTitle = newProj.title,
        title = "پروژه استراتژیک جدید: ${newProj.title}",
        description = "مهلت تعیین‌شده توسط آرش: $deadlineStr. در صورت عدم امکان، مدیر می‌تواند تاریخ جایگزین پیشنهاد دهد.",
        assigneeUsername = assigneeUsername,
        assigneeName = newProj.manager, department = department,
        priority = "فوری و راهبردی", deadline = deadlineStr, status = "در انتظار اقدام",
        createdAt = "امروز", assignedBy = sender, domain = domain
    )
    // The task is sent before the project.
    sendTaskToServer(newTask)
    sendProjectToServer(newProj)
}
