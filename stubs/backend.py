# A small local stand-in for the Optio Tech backend (which cannot be had), used for running and
# testing the desktop app. Python 3 standard library only; it listens on 127.0.0.1 and answers every
# call of OptioAuthApi and OptioOperationsApi with real logic over the data file (default:
# seed.json beside this file). Changes (access saves, sessions, push devices) live in memory for the
# life of the process.
#
#   python3 stubs/backend.py --port 8765 [--data stubs/seed.json] [--token-ttl SECONDS] [--min-build N]
#
# --token-ttl: session lifetime in seconds (default: "tokenTtlSeconds" of the data, else 3600).
# --min-build: minimum client build for every platform (the desktop reports build 26, so
#              --min-build 30 shows the forced update screen).
#
# Seeded logins (seed.json holds only salted SHA-256 hashes of these passwords):
#   owner@altyn.kz   / Altyn2025!    OWNER, two profiles: distributor ТОО «Алтын Дистрибьюшн»
#                                    and producer ТОО «Дала Сүт»
#   admin@altyn.kz   / Admin2025!    ADMIN of the distributor
#   manager@altyn.kz / Manager2025!  MANAGER of the distributor (cannot save access)
#   agent@altyn.kz   / Agent2025!    AGENT of the distributor (field role, no desktop access)
#   store@bereke.kz  / Bereke2025!   OWNER of the store ИП «Береке Маркет»
# Support code: ALTYN-4821 opens a read-only session of the distributor owner's profile.
import argparse
import hashlib
import hmac
import json
import math
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

USER_FIELDS = ("id", "name", "role", "phone", "branchId", "branchIds", "warehouseIds", "assignedOutletIds",
               "assignedDeliveryIds", "accessVersion")
# Each list of an access save and the data kind its ids must belong to (deliveries are documents).
ACCESS_LISTS = {"branchIds": "branches", "warehouseIds": "warehouses", "assignedOutletIds": "outlets",
                "assignedDeliveryIds": "documents"}
ACCESS_MANAGERS = ("OWNER", "ADMIN")
# Queued operation types and the payload fields each one needs.
QUEUE_FIELDS = {"ORDER": ("outletId", "amountTenge"), "PAYMENT": ("outletId", "amountTenge"),
                "VISIT": ("outletId", "status")}
VISIT_RESULTS = ("DONE", "SKIPPED")
PUSH_PLATFORMS = ("ANDROID", "IOS")


class ApiError(Exception):
    """An answer with an HTTP error status and a JSON {"error": message} body."""

    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def password_hash(salt, password):
    return hashlib.sha256((salt + password).encode("utf-8")).hexdigest()


def pick(row, *fields):
    return {field: row[field] for field in fields}


class Backend:
    """The data, the live sessions and every route handler; callers hold `lock` around each call."""

    def __init__(self, data, token_ttl, min_build):
        self.data = data
        self.token_ttl = token_ttl
        self.min_build = min_build
        self.sessions = {}  # token -> {token, profileId, readOnly, expiresAt, devices}
        self.accepted_operations = set()  # (organizationId, operation id)
        self.lock = threading.Lock()

    # --- data helpers -------------------------------------------------------------------------

    def rows(self, kind, org_id):
        return [row for row in self.data[kind] if row.get("organizationId") == org_id]

    def find(self, kind, org_id, row_id):
        return next((row for row in self.rows(kind, org_id) if row["id"] == row_id), None)

    def found(self, kind, org_id, row_id, what):
        row = self.find(kind, org_id, row_id)
        if row is None:
            raise ApiError(404, f"{what} {row_id} не найден")
        return row

    def employee(self, profile_id):
        return next(row for row in self.data["employees"] if row["id"] == profile_id)

    def organization(self, org_id):
        return next(row for row in self.data["organizations"] if row["id"] == org_id)

    def name_of(self, kind, org_id, row_id):
        row = self.find(kind, org_id, row_id)
        return row["name"] if row else ""

    def profile(self, employee):
        org = self.organization(employee["organizationId"])
        return {"id": employee["id"], "username": employee["name"], "role": employee["role"],
                "accountType": org["accountType"], "organizationName": org["name"],
                "branchId": employee["branchId"] or None}

    # --- sessions -----------------------------------------------------------------------------

    def open_session(self, profile_id, read_only):
        token = secrets.token_urlsafe(32)
        self.sessions[token] = {"token": token, "profileId": profile_id, "readOnly": read_only,
                                "expiresAt": time.monotonic() + self.token_ttl, "devices": {}}
        return self.session_dto(self.sessions[token])

    def session_dto(self, session):
        return {"token": session["token"], "profile": self.profile(self.employee(session["profileId"])),
                "readOnly": session["readOnly"]}

    def session_of(self, authorization):
        """The live session of an `Authorization: Bearer` header; an expired one is dropped. 401 otherwise."""
        scheme, _, token = authorization.partition(" ")
        session = self.sessions.get(token.strip()) if scheme.lower() == "bearer" else None
        if session and session["expiresAt"] <= time.monotonic():
            del self.sessions[session["token"]]
            raise ApiError(401, "Сессия истекла, войдите снова")
        if not session:
            raise ApiError(401, "Сессия не найдена, войдите снова")
        return session

    @staticmethod
    def org_of(session):
        return session["employee"]["organizationId"]

    # --- auth ---------------------------------------------------------------------------------

    def login(self, session, body, query):
        login = str(body.get("login") or "").strip().lower()
        password = str(body.get("password") or "")
        if not login or not password:
            raise ApiError(400, "Укажите логин и пароль")
        account = next((a for a in self.data["accounts"] if a["login"].lower() == login), None)
        if not account or not hmac.compare_digest(password_hash(account["salt"], password), account["passwordHash"]):
            raise ApiError(403, "Неверный логин или пароль")
        return [self.open_session(profile_id, read_only=False) for profile_id in account["profileIds"]]

    def current_session(self, session, body, query):
        return self.session_dto(session)

    def logout(self, session, body, query):
        del self.sessions[session["token"]]
        return {"status": "LOGGED_OUT"}

    def support_session(self, session, body, query):
        code = str(body.get("code") or "").strip().upper()
        entry = next((c for c in self.data["supportCodes"] if c["code"].upper() == code), None)
        if not code or not entry:
            raise ApiError(404, "Код поддержки не найден")
        return self.open_session(entry["profileId"], read_only=True)

    def update_policy(self, session, body, query):
        policy = self.data["updatePolicy"]
        platform = query.get("platform", "").strip().lower()
        if platform not in policy["minimumBuild"]:
            raise ApiError(400, f"Неизвестная платформа: {platform}")
        try:
            build = int(query.get("build", ""))
        except ValueError:
            raise ApiError(400, "build должен быть целым числом") from None
        minimum = self.min_build if self.min_build is not None else policy["minimumBuild"][platform]
        force = build < minimum
        message = policy["message"].format(version=query.get("version", ""), build=build, minimumBuild=minimum)
        return {"forceUpdate": force, "minimumBuild": minimum, "message": message if force else "",
                "updateUrl": policy["updateUrl"].get(platform, ""),
                "releaseFlags": policy["releaseFlags"] if query.get("includeReleaseFlags") == "true" else {}}

    # --- access -------------------------------------------------------------------------------

    def roles(self, session, body, query):
        fields = ("key", "name", "description", "isSystem", "allowedPermissions")
        org_id = self.org_of(session)
        return [pick(role, *fields) for role in self.data["roles"] if role.get("organizationId") in (None, org_id)]

    def employees(self, session, body, query):
        return [pick(row, *USER_FIELDS) for row in self.rows("employees", self.org_of(session))]

    def branches(self, session, body, query):
        fields = ("id", "name", "city", "address", "isActive", "activeShiftCount", "todayReceiptCount")
        return [pick(row, *fields) for row in self.rows("branches", self.org_of(session))]

    def placed(self, kind, session):
        """Warehouses or outlets with the name of their branch."""
        org_id = self.org_of(session)
        return [dict(pick(row, "id", "name", "address"), branchName=self.name_of("branches", org_id, row["branchId"]))
                for row in self.rows(kind, org_id)]

    def warehouses(self, session, body, query):
        return self.placed("warehouses", session)

    def outlets(self, session, body, query):
        return self.placed("outlets", session)

    def save_access(self, session, body, query, user_id):
        if session["readOnly"]:
            raise ApiError(403, "Сессия поддержки открыта только для чтения")
        if session["employee"]["role"] not in ACCESS_MANAGERS:
            raise ApiError(403, "Изменять доступ могут только владелец и администратор")
        org_id = self.org_of(session)
        employee = self.found("employees", org_id, user_id, "Сотрудник")
        if not employee["role"].strip():
            raise ApiError(400, "Сначала назначьте сотруднику явную роль")
        lists = {}
        for key, kind in ACCESS_LISTS.items():
            ids = body.get(key) or []
            if not isinstance(ids, list) or not all(isinstance(i, str) for i in ids):
                raise ApiError(400, f"{key} должен быть списком строк")
            unknown = [i for i in ids if self.find(kind, org_id, i) is None]
            if unknown:
                raise ApiError(400, f"{key}: нет в организации: {', '.join(unknown)}")
            lists[key] = list(dict.fromkeys(ids))
        default = str(body.get("defaultBranchId") or "").strip()
        branch_ids = lists["branchIds"]
        if branch_ids and default not in branch_ids:
            raise ApiError(400, "Филиал по умолчанию должен входить в выбранные филиалы")
        if default and self.find("branches", org_id, default) is None:
            raise ApiError(400, f"Филиал {default} не найден")
        employee.update(lists, branchId=default, accessVersion=employee["accessVersion"] + 1)
        return pick(employee, *USER_FIELDS)

    # --- operations ---------------------------------------------------------------------------

    def bootstrap(self, session, body, query):
        employee, org_id = session["employee"], self.org_of(session)
        branches = [pick(row, "id", "name", "code", "city", "address") for row in self.rows("branches", org_id)]
        return {"organizationName": self.organization(org_id)["name"],
                "currentUser": dict(pick(employee, "id", "name", "role"), branchId=employee["branchId"] or None),
                "branches": branches}

    def document(self, session, body, query, document_id):
        org_id = self.org_of(session)
        row = self.found("documents", org_id, document_id, "Документ")
        items = [dict(item, amountTenge=round(item["quantity"] * item["priceTenge"]))
                 for item in row["items"]]
        return dict(pick(row, "id", "number", "type", "status", "documentDate", "comment"),
                    counterpartyName=self.name_of("outlets", org_id, row["outletId"]),
                    warehouseName=self.name_of("warehouses", org_id, row["warehouseId"]),
                    amountTenge=sum(item["amountTenge"] for item in items), items=items)

    def visit(self, session, body, query, visit_id):
        org_id = self.org_of(session)
        row = self.found("visits", org_id, visit_id, "Визит")
        outlet = self.find("outlets", org_id, row["outletId"]) or {"name": "", "outstandingDebtTenge": 0}
        return dict(pick(row, "id", "planDate", "status", "comment", "skipReason", "orderAmountTenge"),
                    counterpartyName=outlet["name"], outstandingDebtTenge=outlet["outstandingDebtTenge"],
                    employeeName=self.name_of("employees", org_id, row["employeeId"]))

    def notification(self, session, body, query, notification_id):
        org_id = self.org_of(session)
        row = next((n for n in self.rows("notifications", org_id) if n["id"] == int(notification_id)), None)
        if row is None:
            raise ApiError(404, f"Уведомление {notification_id} не найдено")
        target_kind = {"ORDERS": "documents", "VISITS": "visits"}.get(row["category"])
        if target_kind is None or self.find(target_kind, org_id, row["entityId"]) is None:
            raise ApiError(404, f"Объект уведомления {notification_id} больше не существует")
        return pick(row, "id", "category", "entityId")

    def register_device(self, session, body, query):
        platform = str(body.get("platform") or "").strip().upper()
        token = str(body.get("token") or "").strip()
        if platform not in PUSH_PLATFORMS or not token:
            raise ApiError(400, "Нужны платформа ANDROID или IOS и токен устройства")
        new_device = {"id": "pd-" + secrets.token_hex(6), "platform": platform, "status": "ACTIVE"}
        return session["devices"].setdefault((platform, token), new_device)

    def unregister_device(self, session, body, query):
        key = (str(body.get("platform") or "").strip().upper(), str(body.get("token") or "").strip())
        return {"status": "UNREGISTERED" if session["devices"].pop(key, None) else "NOT_FOUND"}

    def queue(self, session, body, query):
        operation_id = str(body.get("id") or "").strip()
        if not operation_id:
            raise ApiError(400, "У операции нет id")
        reason = self.queue_rejection(session, operation_id, body)
        if not reason:
            self.accepted_operations.add((self.org_of(session), operation_id))
        return {"id": operation_id, "accepted": not reason, "reason": reason}

    def queue_rejection(self, session, operation_id, body):
        """Why a queued operation is refused, or "" when it is accepted (a repeat of an accepted id is)."""
        org_id = self.org_of(session)
        if session["readOnly"]:
            return "Сессия поддержки открыта только для чтения"
        if (org_id, operation_id) in self.accepted_operations:
            return ""
        kind, payload = body.get("type"), body.get("payload") or {}
        if kind not in QUEUE_FIELDS:
            return f"Неизвестный тип операции: {kind}"
        if not isinstance(payload, dict):
            return "payload должен быть объектом"
        missing = [field for field in QUEUE_FIELDS[kind] if not str(payload.get(field) or "").strip()]
        if missing:
            return f"Не заполнены поля: {', '.join(missing)}"
        if self.find("outlets", org_id, str(payload["outletId"])) is None:
            return f"Торговая точка {payload['outletId']} не найдена"
        if "amountTenge" in QUEUE_FIELDS[kind]:
            try:
                amount = float(str(payload["amountTenge"]).replace(",", "."))
            except ValueError:
                amount = math.nan
            if not (math.isfinite(amount) and amount > 0):
                return "Сумма должна быть положительным числом"
        if kind == "VISIT" and payload["status"] not in VISIT_RESULTS:
            return f"Статус визита должен быть одним из: {', '.join(VISIT_RESULTS)}"
        return ""


# (method, path pattern, Backend handler, needs a bearer session)
ROUTES = [
    ("POST", r"/api/auth/login", "login", False),
    ("GET", r"/api/auth/session", "current_session", True),
    ("POST", r"/api/auth/logout", "logout", True),
    ("GET", r"/api/app/update-policy", "update_policy", False),
    ("POST", r"/api/support/sessions", "support_session", False),
    ("GET", r"/api/access/roles", "roles", True),
    ("GET", r"/api/access/employees", "employees", True),
    ("PUT", r"/api/access/employees/([^/]+)", "save_access", True),
    ("GET", r"/api/access/branches", "branches", True),
    ("GET", r"/api/access/warehouses", "warehouses", True),
    ("GET", r"/api/access/outlets", "outlets", True),
    ("GET", r"/api/operations/bootstrap", "bootstrap", True),
    ("GET", r"/api/operations/documents/([^/]+)", "document", True),
    ("GET", r"/api/operations/visits/([^/]+)", "visit", True),
    ("POST", r"/api/operations/queue", "queue", True),
    ("POST", r"/api/push/devices", "register_device", True),
    ("POST", r"/api/push/devices/unregister", "unregister_device", True),
    ("GET", r"/api/notifications/(\d+)", "notification", True),
]


class Handler(BaseHTTPRequestHandler):
    backend = None  # set in main()

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def dispatch(self, method):
        url = urlsplit(self.path)
        try:
            route = next(((name, auth, match) for verb, pattern, name, auth in ROUTES
                          if verb == method and (match := re.fullmatch(pattern, url.path))), None)
            if route is None:
                raise ApiError(404, f"Нет такого адреса: {method} {url.path}")
            name, auth, match = route
            body = self.read_json()
            query = {key: values[0] for key, values in parse_qs(url.query).items()}
            with self.backend.lock:
                session = self.backend.session_of(self.headers.get("Authorization", "")) if auth else None
                if session:
                    session["employee"] = self.backend.employee(session["profileId"])
                status, answer = 200, getattr(self.backend, name)(session, body, query, *match.groups())
        except ApiError as error:
            status, answer = error.status, {"error": error.message}
        payload = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def read_json(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw)
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "Тело запроса не является JSON") from None
        if not isinstance(body, dict):
            raise ApiError(400, "Тело запроса должно быть JSON-объектом")
        return body


def main():
    parser = argparse.ArgumentParser(description="Local stand-in for the Optio Tech backend (127.0.0.1 only).")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    parser.add_argument("--token-ttl", type=int, help="session lifetime in seconds")
    parser.add_argument("--min-build", type=int, help="minimum client build for every platform")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as file:
        data = json.load(file)
    token_ttl = args.token_ttl if args.token_ttl is not None else data.get("tokenTtlSeconds", 3600)
    Handler.backend = Backend(data, token_ttl, args.min_build)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Optio Tech backend stand-in on http://127.0.0.1:{server.server_address[1]} "
          f"(data {args.data}, token TTL {token_ttl}s)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
