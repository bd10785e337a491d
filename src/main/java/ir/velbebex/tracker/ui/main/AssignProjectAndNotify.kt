package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.network.NetworkClient

suspend fun assignProjectAndNotify(
    targetDateByNima: String?,
    newProj: ProjectItem,
    assigneeUsername: String,
    department: String,
    sender: String,
    domain: String
) {
    // When no target date is given, a fixed text deadline is used, so dueDate and the body may
    // hold text rather than a date.
    val deadlineStr = targetDateByNima ?: "ظرف ۲۴ ساعت"
    // The task reuses the project's id as both its own id and sourceProjectId.
    val newTask = AssignedTask(
        id = newProj.id,
        sourceProjectId = newProj.id,
        projectTitle = newProj.title,
        subject = "پروژه استراتژیک جدید: ${newProj.title}",
        body = "مهلت تعیین‌شده توسط آرش: $deadlineStr. در صورت عدم امکان، مدیر می‌تواند تاریخ جایگزین پیشنهاد دهد.",
        assignedTo = assigneeUsername,
        managerName = newProj.manager, department = department,
        priority = "فوری و راهبردی", dueDate = deadlineStr, status = "در انتظار اقدام",
        createdAt = "امروز", sentBy = sender, linkedDomain = domain
    )
    // The task is sent before the project.
    NetworkClient.sendTaskToServer(newTask)
    NetworkClient.sendProjectToServer(newProj)
}
