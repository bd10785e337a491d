"""Stand-in for the tracker app's central HTTP server, for local runs and tests.

This is NOT the real server. It keeps users, projects, tasks, discussions and
per-user pending notifications in memory only (lost on exit), and serves the
endpoints the app's network callers use, with the JSON shapes they parse.
It starts with the app's seed accounts, projects and tasks (seed.json).

    python3 stubs/server/server.py --port 8090 [--host 127.0.0.1]
"""

import argparse
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TODAY = "امروز"
# The same accounts as the app's seed data, so that a sync keeps them.
SEED_USERS = [
    ("arman", "آرمان", "مدیریت راهبردی", ["نظارت راهبردی کلان"]),
    ("dev", "تیم برنامه‌نویسی و نرم‌افزار", "فنی و نرم‌افزار", ["بک‌اند و API", "فرانت‌اند و UI", "دیتابیس", "اتوماسیون"]),
    ("rahimi", "آقای رحیمی", "لجستیک و انبار", ["انبار انرژی", "انبار شهر سنگ", "کارهای کلی و ترابری"]),
    ("karimi", "آقای کریمی", "خدمات پس از فروش (RMA)", ["پذیرش گارانتی", "داغی و تسویه تأمین‌کنندگان", "تعمیرگاه مرکزی"]),
    ("finance", "مدیریت مالی", "مالی و حسابداری", ["تراز و دفاتر", "خزانه‌داری و چک", "بهای تمام‌شده"]),
    ("marketing", "مدیریت مارکتینگ", "مارکتینگ و سئو", ["سئو و محتوا", "کمپین‌های فروش", "همکاران B2B"]),
    ("procurement", "مدیریت بازرگانی", "تدارکات و بازرگانی", ["تأمین کالا", "دکان‌ها و مارکت‌پلیس", "مرجوعی‌ها"]),
    ("sales", "مدیر فروش", "فروش سازمانی B2B", ["سفارشات عمده", "تخصیص اعتبار همکاران"]),
    ("logistics", "مدیر ترابری", "ترابری و لجستیک", ["ترابری شهرستان", "پیک شهری تهران", "بیجک و باربری"]),
    ("site", "مدیر سایت (فنی و پلتفرم)", "فنی و وب‌سایت", ["CRM", "UI / فرانت", "مجله آرین‌کالا", "زیرساخت سرور"]),
    ("site_admin", "مدیر سایت (فنی و پلتفرم)", "فنی و وب‌سایت", ["CRM", "UI / فرانت", "مجله آرین‌کالا", "زیرساخت سرور"]),
]
# The same projects and tasks as the app's seed data, in the shapes that sync returns.
SEED_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
LOCK = threading.Lock()
STATE = {}


def reset_state():
    STATE.clear()
    with open(SEED_FILE, encoding="utf-8") as f:
        seed = json.load(f)
    STATE.update(users=[{
        "username": username, "passwordHash": "1234", "fullName": full_name,
        "department": department, "role": "SUPER_ADMIN" if username == "arman" else "MANAGER",
        "avatarInitials": full_name[:2], "managedDomains": list(domains),
    } for username, full_name, department, domains in SEED_USERS],
        projects=seed["projects"], tasks=seed["tasks"], discussions=[], notifications={}, counter=0)


def norm(value):
    return str(value if value is not None else "").strip().lower()


def text(body, key, default=""):
    value = body.get(key)
    return default if value is None else str(value)


def next_id(prefix, existing=()):
    while True:
        STATE["counter"] += 1
        new_id = "%s-%d" % (prefix, STATE["counter"])
        if new_id not in existing:
            return new_id


def find(kind, key, value):
    return next((item for item in STATE[kind] if item[key] == value), None)


def find_user(username):
    username = norm(username)
    return next((u for u in STATE["users"] if u["username"].lower() == username), None)


def fail(error):
    return {"success": False, "error": error}


def ok(message):
    return {"success": True, "message": message}


def queue_notification(username, task):
    STATE["notifications"].setdefault(norm(username), []).append({
        "id": next_id("NTF"), "taskId": task["id"], "taskTitle": task["title"],
        "assigneeUsername": task["assigneeUsername"], "assigneeName": task["assigneeName"],
        "deadline": task["deadline"], "priority": task["priority"],
        "senderName": task["assignedBy"],
    })


def take_notifications(username):
    return STATE["notifications"].pop(norm(username), [])


# ---- handlers: each takes the parsed body (or query dict) and returns a dict ----

def login(body):
    user = find_user(body.get("username"))
    if user is None or user["passwordHash"] != text(body, "password").strip():
        return fail("نام کاربری یا رمز عبور اشتباه است.")
    return {"success": True, "user": user, "allUsers": STATE["users"]}


def sync(query):
    username = norm(query.get("username"))
    if not username or find_user(username) is None:
        return fail("کاربر مورد نظر یافت نشد")
    return {"success": True, "projects": STATE["projects"], "tasks": STATE["tasks"],
            "allUsers": STATE["users"], "discussions": STATE["discussions"],
            "notifications": take_notifications(username)}


def poll(query):
    username = norm(query.get("username"))
    if not username or find_user(username) is None:
        return {"success": False, "error": "کاربر مورد نظر یافت نشد", "notifications": []}
    return {"success": True, "notifications": take_notifications(username)}


def create_task(body):
    if not text(body, "title").strip() or not text(body, "assigneeUsername").strip():
        return fail("عنوان و مسئول اقدام الزامی است")
    task_id = text(body, "id").strip() or next_id("TSK", {t["id"] for t in STATE["tasks"]})
    requires_approval = bool(body.get("requiresApproval", False))
    approval = text(body, "approvalStatus", "APPROVED") or "APPROVED"
    pending = requires_approval and approval == "PENDING_APPROVAL"
    assignee = find_user(body.get("assigneeUsername"))
    task = {
        "id": task_id, "projectId": text(body, "projectId"),
        "projectTitle": text(body, "projectTitle"), "title": text(body, "title"),
        "description": text(body, "description"),
        "assigneeUsername": norm(body.get("assigneeUsername")),
        "assigneeName": text(body, "assigneeName") or (assignee or {}).get("fullName", ""),
        "department": text(body, "department"), "priority": text(body, "priority", "عادی"),
        "deadline": text(body, "deadline") or ("۳ روز کاری" if pending else "فوری"),
        "status": "در انتظار تأیید مدیریت" if pending else "در انتظار اقدام",
        "createdAt": TODAY, "assignedBy": text(body, "senderName"),
        "domain": text(body, "domain", "عمومی") or "عمومی", "resultNote": "",
        "requiresApproval": requires_approval, "approvalStatus": approval,
        "requesterUsername": norm(body.get("requesterUsername")),
        "requesterName": text(body, "requesterName"),
        "requesterDepartment": text(body, "requesterDepartment"),
        "approvedBy": "", "approvedAt": "", "rejectionReason": "",
    }
    STATE["tasks"].insert(0, task)
    if pending:
        for admin in STATE["users"]:
            if admin["role"] == "SUPER_ADMIN":
                queue_notification(admin["username"], task)
    else:
        queue_notification(task["assigneeUsername"], task)
    return ok("اقدام ثبت شد")


def approve_task(body):
    task = find("tasks", "id", text(body, "taskId"))
    if task is None:
        return fail("اقدام مورد نظر یافت نشد")
    actor = text(body, "actorName", "مدیر")
    task.update(status="در انتظار اقدام", approvalStatus="APPROVED", approvedBy=actor,
                approvedAt=TODAY, assignedBy="%s (به درخواست %s)" % (actor, task["requesterName"]))
    queue_notification(task["assigneeUsername"], task)
    return ok("درخواست تأیید شد")


def reject_task(body):
    task = find("tasks", "id", text(body, "taskId"))
    if task is None:
        return fail("اقدام مورد نظر یافت نشد")
    task.update(status="رد شده توسط مدیریت", approvalStatus="REJECTED",
                rejectionReason=text(body, "rejectionReason"))
    return ok("درخواست رد شد")


def delete_task(body):
    task = find("tasks", "id", text(body, "taskId"))
    if task is None:
        return fail("اقدام مورد نظر یافت نشد")
    STATE["tasks"].remove(task)
    return ok("اقدام با موفقیت حذف گردید.")


def create_project(body):
    if not text(body, "title").strip():
        return fail("عنوان پروژه الزامی است")
    project_id = text(body, "id").strip() or next_id("PRJ", {p["id"] for p in STATE["projects"]})
    username = norm(body.get("assigneeUsername"))
    target = text(body, "targetDateByKaveh") or None
    try:
        weight, total_days = int(body.get("weight") or 10), int(body.get("totalDays") or 0)
    except (TypeError, ValueError):
        return fail("مقدار وزن یا تعداد روز نامعتبر است")
    if target:
        status_text = "⏱ مهلت آرمان: %s (منتظر اقدام مدیر)" % target
        note = "مهلت مدنظر آرمان: %s. مدیر می‌تواند تأیید کند یا تاریخ پیشنهادی جدید ثبت نماید." % target
    else:
        status_text = "⏱ منتظر تعیین تاریخ تعهد تکمیل (مهلت ۲۴ ساعته)"
        note = "پروژه ارجاع گردید؛ مدیر موظف است ظرف ۲۴ ساعت تاریخ تعهد تکمیل را تعیین نماید."
    STATE["projects"].insert(0, {
        "id": project_id, "title": text(body, "title"),
        "department": text(body, "department", "عمومی"),
        "manager": text(body, "manager") or (find_user(username) or {}).get("fullName", username),
        "managerUsername": username, "weight": weight, "progress": 0, "status": status_text,
        "lastUpdate": TODAY, "trajectory": [0], "latestNote": note,
        "kpiTarget": text(body, "kpiTarget"), "assignedDate": TODAY,
        "committedCompletionDate": None, "totalEstimatedDays": total_days, "daysElapsed": 0,
        "requiresCommitmentIn24h": True, "has24PercentWarning": False,
        "targetDateByNima": target, "proposedDateByManager": None,
        "managerProposalReason": None, "isDateProposalPending": False,
        "domain": text(body, "domain", "عمومی") or "عمومی",
        "coManagers": [],
    })
    return ok("پروژه ثبت شد")


def project_change(apply):
    """Wraps a change to one project found by body["projectId"]."""
    def handler(body):
        project = find("projects", "id", text(body, "projectId"))
        if project is None:
            return fail("پروژه مورد نظر یافت نشد")
        return apply(project, body)
    return handler


def progress(project, body):
    value = int(body.get("progress") or 0)
    if project["trajectory"][-1:] != [value]:
        project["trajectory"].append(value)
    status_text = ("تکمیل شده" if value >= 100 else "بحرانی (نیازمند توجه)" if value < 25
                   else "پیشتاز (نهایی‌سازی)" if value >= 70 else "در حال اجرا")
    project.update(progress=value, status=status_text, has24PercentWarning=False,
                   latestNote=text(body, "note").strip() or project["latestNote"],
                   lastUpdate=text(body, "date").strip() or TODAY)
    return ok("پیشرفت ثبت شد")


def days(body):
    try:
        return int(body.get("totalDays") or 0)
    except (TypeError, ValueError):
        return None


def commit(project, body):
    target, total = text(body, "targetDate").strip(), days(body)
    if not target or total is None:
        return fail("تاریخ تعهد یا تعداد روز نامعتبر است")
    project.update(committedCompletionDate=target, totalEstimatedDays=total, status="در حال اجرا",
                   requiresCommitmentIn24h=False, isDateProposalPending=False)
    return ok("تاریخ تعهد ثبت شد")


def propose(project, body):
    proposed, total = text(body, "proposedDate").strip(), days(body)
    if not proposed or total is None:
        return fail("تاریخ پیشنهادی یا تعداد روز نامعتبر است")
    project.update(totalEstimatedDays=total, isDateProposalPending=True,
                   proposedDateByManager=proposed, managerProposalReason=text(body, "reason"),
                   status="در انتظار تأیید آرمان (پیشنهاد: %s)" % proposed)
    return ok("تاریخ پیشنهادی ثبت شد")


def approve_date(project, body):
    approved = text(body, "approvedDate").strip()
    if not approved:
        return fail("تاریخ تأییدشده مشخص نیست")
    project.update(committedCompletionDate=approved, requiresCommitmentIn24h=False,
                   isDateProposalPending=False, status="در حال اجرا (تعهد تأیید شد)")
    return ok("تاریخ تعهد تأیید شد")


def delete_project(project, _):
    STATE["projects"].remove(project)
    return ok("پروژه با موفقیت حذف گردید.")


def create_user(body):
    username = norm(body.get("username"))
    if not username:
        return fail("نام کاربری الزامی است")
    if find_user(username):
        return fail("این نام کاربری قبلاً ثبت شده است")
    full_name = text(body, "fullName").strip()
    STATE["users"].append({
        "username": username, "passwordHash": text(body, "password").strip(),
        "fullName": full_name, "department": text(body, "department").strip(),
        "role": "SUPER_ADMIN" if body.get("role") == "SUPER_ADMIN" else "MANAGER",
        "avatarInitials": full_name[:2] or "TS", "managedDomains": [],
    })
    return ok("کاربر ایجاد شد")


def delete_user(body):
    username = norm(body.get("username"))
    if username == "arman":
        return fail("امکان حذف حساب مدیر ارشد وجود ندارد.")
    user = find_user(username)
    if user is None:
        return fail("کاربر مورد نظر یافت نشد")
    tasks = sum(1 for t in STATE["tasks"]
                if t["assigneeUsername"] == username or t["assigneeName"] == user["fullName"])
    projects = sum(1 for p in STATE["projects"]
                   if p["managerUsername"] == username or username in p["coManagers"]
                   or p["manager"] == user["fullName"])
    if tasks or projects:
        return fail("امکان حذف کاربر «%s» وجود ندارد! به این کاربر %d پروژه و %d اقدام محول شده است."
                    % (user["fullName"], projects, tasks))
    STATE["users"].remove(user)
    STATE["notifications"].pop(username, None)
    return ok("کاربر با موفقیت حذف گردید.")


def change_credentials(body):
    current = norm(body.get("currentUsername"))
    user = find_user(current)
    if user is None:
        return fail("کاربر مورد نظر یافت نشد")
    old_password = text(body, "currentPassword").strip()
    if old_password and user["passwordHash"] != old_password:
        return fail("رمز عبور فعلی نادرست است")
    new_username = norm(body.get("newUsername")) or current
    if new_username != current and find_user(new_username):
        return fail("این نام کاربری قبلاً توسط شخص دیگری انتخاب شده است")
    new_password = text(body, "newPassword").strip()
    full_name = text(body, "fullName").strip()
    user["username"] = new_username
    if new_password:
        user["passwordHash"] = new_password
    if full_name:
        user.update(fullName=full_name, avatarInitials=full_name[:2])
    if new_username != current and current in STATE["notifications"]:
        STATE["notifications"][new_username] = STATE["notifications"].pop(current)
    return ok("مشخصات با موفقیت به‌روزرسانی شد.")


def update_domains(body):
    user = find_user(body.get("username"))
    domain, action = text(body, "domain").strip(), text(body, "action")
    if user is None:
        return fail("کاربر مورد نظر یافت نشد")
    if not domain or action not in ("add", "remove"):
        return fail("حوزه یا نوع عملیات نامعتبر است")
    if action == "add" and domain not in user["managedDomains"]:
        user["managedDomains"].append(domain)
    elif action == "remove" and domain in user["managedDomains"]:
        user["managedDomains"].remove(domain)
    return ok("حوزه‌های مدیر به‌روزرسانی شد")


def post_discussion(body):
    message, target_id = text(body, "message").strip(), text(body, "targetId").strip()
    if not message or not target_id:
        return fail("متن پیام و مقصد الزامی است")
    stored = {
        "id": next_id("MSG"), "targetType": norm(body.get("targetType")), "targetId": target_id,
        "senderUsername": norm(body.get("senderUsername")),
        "senderName": text(body, "senderName"), "senderRole": text(body, "senderRole"),
        "message": message, "createdAt": time.strftime("%Y-%m-%d %H:%M"),
        "timestamp": int(time.time() * 1000),
    }
    STATE["discussions"].append(stored)
    return {"success": True, "message": stored}


ROUTES = {
    ("GET", "/api/status"): lambda _: {"success": True, "status": "ONLINE"},
    ("GET", "/api/sync"): sync,
    ("GET", "/api/notifications/poll"): poll,
    ("POST", "/api/login"): login,
    ("POST", "/api/tasks"): create_task,
    ("POST", "/api/tasks/approve"): approve_task,
    ("POST", "/api/tasks/reject"): reject_task,
    ("POST", "/api/tasks/delete"): delete_task,
    ("POST", "/api/projects"): create_project,
    ("POST", "/api/projects/progress"): project_change(progress),
    ("POST", "/api/projects/commit"): project_change(commit),
    ("POST", "/api/projects/propose-date"): project_change(propose),
    ("POST", "/api/projects/approve-date"): project_change(approve_date),
    ("POST", "/api/projects/delete"): project_change(delete_project),
    ("POST", "/api/users"): create_user,
    ("POST", "/api/users/delete"): delete_user,
    ("POST", "/api/users/change-credentials"): change_credentials,
    ("POST", "/api/users/domains"): update_domains,
    ("POST", "/api/discussions"): post_discussion,
}


class Handler(BaseHTTPRequestHandler):
    server_version = "TrackerStub/1"

    def send_json(self, code, payload):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self, method):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/") or "/"
        handler = ROUTES.get((method, path))
        if handler is None:
            return self.send_json(404, {"success": False, "error": "not found: %s %s" % (method, path)})
        if method == "GET":
            arg = {k: v[0] for k, v in parse_qs(parts.query).items()}
        else:
            length = int(self.headers.get("Content-Length") or 0)
            try:
                arg = json.loads(self.rfile.read(length).decode("utf-8") or "{}")
            except (UnicodeDecodeError, ValueError):
                arg = None
            if not isinstance(arg, dict):
                return self.send_json(400, fail("بدنه درخواست JSON معتبر نیست"))
        with LOCK:  # serialise under the lock so the reply is a consistent snapshot
            data = json.dumps(handler(arg), ensure_ascii=False).encode("utf-8")
        self.send_json(200, data)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: %s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in tracker server (in memory, for tests).")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8090)
    args = parser.parse_args()
    reset_state()
    httpd = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Tracker stub server listening on http://%s:%d" % (args.host, httpd.server_port), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
