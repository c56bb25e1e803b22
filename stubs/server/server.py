#!/usr/bin/env python3
# Stand-in for the school-bus backend, for tests and local runs. It is NOT the real service:
# it keeps a small seed in memory and computes every reply from the request and that data.
#
# Usage: python3 stubs/server/server.py --port 8443 --cert CERT.pem --key KEY.pem [--seed stubs/server/seed.json]
# Binds 127.0.0.1 only and serves HTTPS. Every call is POST /api/customer/<file>.php?action=<action>
# with a JSON body; replies are JSON with HTTP 200 ("error": 0 on success). Unknown file/action
# gives HTTP 404, a body that is not a JSON object gives HTTP 400. Any Host header is accepted.
# Python 3.11 standard library only.
import argparse
import datetime
import hashlib
import json
import os
import ssl
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FILES = ("app", "customer", "student", "notify")
DAYS_OF_WEEK = ("WHOLE_PERIOD", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY")
DROP_OFF_ALLOWED = {"NONE": (), "PICKUP_BY_ADULT": ("PICKUP_BY_ADULT",),
                    "ALL": ("PICKUP_BY_ADULT", "SELF_GO_HOME")}
SAVE_PREFIX = {"saveFeedback": "FB", "saveEnquiry": "EQ", "saveChangeAddress": "CA", "saveChangeService": "CS",
               "saveTerminateService": "TS", "saveLostAndFound": "LF", "saveChangeDropOffArrangement": "DO"}


class ApiError(Exception):
    """A reply with a non-zero error code (still HTTP 200)."""

    def __init__(self, error, message=None):
        super().__init__(message)
        self.reply = {"error": error} if message is None else {"error": error, "errorMessage": message}


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def sha1(text):
    return hashlib.sha1(text.encode("utf-8")).hexdigest()


def text(body, key):
    value = body.get(key)
    return value.strip() if isinstance(value, str) else ""


def parse_date(value):
    try:
        return datetime.datetime.strptime(value, "%Y-%m-%d").date()
    except (TypeError, ValueError):
        raise ApiError(-1, "Invalid date: %s" % value)


class Backend:
    def __init__(self, seed):
        self.seed = seed
        self.lock = threading.Lock()
        self.customers = {c["customerId"]: c for c in seed["customers"]}
        self.students = {}  # studentCode -> (student, customerId)
        for c in seed["customers"]:
            for s in c["students"]:
                self.students[s["studentCode"]] = (s, c["customerId"])
        self.sessions = {}  # token -> customerId
        self.app_push_tokens = set()
        self.customer_push_tokens = {}  # customerId -> set of tokens
        self.saved = {}  # action -> list of saved request bodies
        self.arrangements = [dict(a) for a in seed.get("arrangements", [])]
        self.next_id = 1

    # ---- helpers -------------------------------------------------------------------------------
    def new_id(self, prefix, taken=()):
        while True:
            ident = "%s%04d" % (prefix, self.next_id)
            self.next_id += 1
            if ident not in taken:
                return ident

    def student(self, body, cid):
        code = body.get("studentCode")
        entry = self.students.get(code) if isinstance(code, str) else None
        if entry is None or entry[1] != cid:
            raise ApiError(403, "Unknown student")
        return entry[0]

    def save(self, action, body):
        record = dict(body)
        record["id"] = self.new_id(SAVE_PREFIX[action])
        record["serverTime"] = now()
        self.saved.setdefault(action, []).append(record)
        sys.stderr.write("saved %s %s\n" % (action, json.dumps(record, sort_keys=True)))
        return {"error": 0, "id": record["id"]}

    def normal_options(self):
        normal = self.seed["busOptions"]["normal"]
        return [{"weekDay": day, "toSchools": normal["toSchools"], "backHomes": normal["backHomes"]}
                for day in [""] + normal["weekDays"]]

    def trip_name(self, value):
        normal = self.seed["busOptions"]["normal"]
        for trip in normal["toSchools"] + normal["backHomes"]:
            if trip["value"] == value:
                return trip["name_e"]
        return value

    @staticmethod
    def resolve_trip(trips, given):
        if given not in [trip["value"] for trip in trips]:
            raise ApiError(1, "Trip not offered: %s" % given)
        return given

    def find_arrangement(self, body, student):
        for a in self.arrangements:
            if a["id"] == str(body.get("id")) and a["studentCode"] == student["studentCode"]:
                return a
        raise ApiError(1, "Unknown arrangement")

    def show_arrangement(self, a):
        common = {"id": a["id"], "effectiveDateFrom": a["effectiveDateFrom"],
                  "effectiveDateTo": a["effectiveDateTo"]}
        if a["mode"] == 1:
            return dict(common, weekDay=a["weekDay"], toSchool=self.trip_name(a["toSchool"]),
                        backHome=self.trip_name(a["backHome"]), status=a["status"])
        return dict(common, routeType=a["routeType"], arrangement=a["arrangement"],
                    reason=a.get("reason"), activityName=a.get("activityName"),
                    daysOfWeek=a["daysOfWeek"], status=a.get("status", "Pending"))

    # ---- app.php -------------------------------------------------------------------------------
    def app_launch(self, b, cid):
        try:
            version = int(b.get("versionCode", 0))
        except (TypeError, ValueError):
            raise ApiError(1, "Invalid versionCode")
        launch = self.seed["launch"]
        for notice in launch.get("notices", []):
            if notice["versionCode"] == version:
                return {"error": 0, "mode": notice["mode"], "title": notice["title"], "message": notice["message"]}
        mode = -3 if version < launch["minVersionCode"] else -2 if version < launch["latestVersionCode"] else 0
        return {"error": 0, "mode": mode, "title": "", "message": ""}

    def push_tokens(self, b, tokens, add, cid=None):
        token = text(b, "token")
        if not token:
            raise ApiError(1, "Missing token")
        (tokens.add if add else tokens.discard)(token)
        sys.stderr.write("push %s token=%s customer=%s\n" % ("register" if add else "unregister", token, cid or "-"))
        return {"error": 0}

    def app_registerPushNotification(self, b, cid):
        return self.push_tokens(b, self.app_push_tokens, True)

    def app_unregisterPushNotification(self, b, cid):
        return self.push_tokens(b, self.app_push_tokens, False)

    # ---- customer.php --------------------------------------------------------------------------
    def customer_login(self, b, cid):
        customer_id = b.get("customerId")
        customer = self.customers.get(customer_id) if isinstance(customer_id, str) else None
        if customer is not None:
            if isinstance(b.get("password"), str) and b["password"].lower() == sha1(customer["password"]):
                token = uuid.uuid4().hex
                self.sessions[token] = customer_id
                return {"error": 0, "customerId": customer_id, "sessionToken": token}
            token = b.get("sessionToken")
            if isinstance(token, str) and self.sessions.get(token) == customer_id:
                return {"error": 0, "customerId": customer_id, "sessionToken": token}
        raise ApiError(1, "Invalid login")

    def customer_get(self, b, cid):
        return {"error": 0, "customer": {"customerId": cid, "name": self.customers[cid]["name"]}}

    def customer_registerPushNotification(self, b, cid):
        return self.push_tokens(b, self.customer_push_tokens.setdefault(cid, set()), True, cid)

    def customer_unregisterPushNotification(self, b, cid):
        return self.push_tokens(b, self.customer_push_tokens.setdefault(cid, set()), False, cid)

    # ---- student.php ---------------------------------------------------------------------------
    def student_list(self, b, cid):
        keys = ("studentCode", "schoolCode", "name", "classNo")
        return {"error": 0, "students": [
            dict({k: s[k] for k in keys}, eTravelPass=int(s["eTravelPass"]), ePickupPass=int(s["ePickupPass"]))
            for s in self.customers[cid]["students"]]}

    def student_getPhoto(self, b, cid):
        return {"error": 0, "photo": {"base64": self.student(b, cid)["photo"]}}

    def student_getEPickupPass(self, b, cid):
        s = self.student(b, cid)
        if int(s["ePickupPass"]) != 1:
            raise ApiError(2, "ePickupPass not enabled for this student")
        return {"error": 0, "pickupPass": {
            "studentCode": s["studentCode"], "studentName": s["name"], "studentClassNo": s["classNo"],
            "dropoff": s["dropoff"], "qrcode": {"pickupPassId": s["pickupPassId"], "time": now()}}}

    def student_getETravelPass(self, b, cid):
        s = self.student(b, cid)
        if int(s["eTravelPass"]) != 1:
            raise ApiError(2, "eTravelPass not enabled for this student")
        return {"error": 0, "travelPass": {
            "studentCode": s["studentCode"], "studentName": s["name"], "studentClassNo": s["classNo"],
            "qrcode": {"travelPassId": s["travelPassId"], "time": now()}}}

    def student_getBusLocation(self, b, cid):
        s = self.student(b, cid)
        if not s.get("bus"):
            raise ApiError(2, "No bus location for this student")
        return {"error": 0, "busLocation": {
            "studentCode": s["studentCode"], "studentName": s["name"], "vehicleNo": s["bus"]["vehicleNo"],
            "location": s["bus"]["location"], "time": now()}}

    # ---- notify.php: simple forms --------------------------------------------------------------
    def notify_saveFeedback(self, b, cid):
        self.student(b, cid)
        if not text(b, "content"):
            raise ApiError(1, "Content is empty")
        return self.save("saveFeedback", b)

    def notify_saveEnquiry(self, b, cid):
        self.student(b, cid)
        if b.get("type") not in [t["value"] for t in self.seed["enquiryTypes"]]:
            raise ApiError(1, "Unknown enquiry type")
        if not text(b, "content"):
            raise ApiError(1, "Content is empty")
        return self.save("saveEnquiry", b)

    def notify_saveChangeAddress(self, b, cid):
        self.student(b, cid)
        if not any(text(b, "newAddress%d" % i) for i in range(1, 5)):
            raise ApiError(1, "Address is empty")
        return self.save("saveChangeAddress", b)

    def notify_saveChangeService(self, b, cid):
        self.student(b, cid)
        if b.get("newServiceType") not in [t["value"] for t in self.seed["serviceTypes"]]:
            raise ApiError(1, "Unknown service type")
        return self.save("saveChangeService", b)

    def notify_saveTerminateService(self, b, cid):
        self.student(b, cid)
        return self.save("saveTerminateService", b)

    def notify_saveLostAndFound(self, b, cid):
        self.student(b, cid)
        if not text(b, "description"):
            raise ApiError(1, "Description is empty")
        return self.save("saveLostAndFound", b)

    def notify_saveChangeDropOffArrangement(self, b, cid):
        s = self.student(b, cid)
        if b.get("arrangement") not in DROP_OFF_ALLOWED.get(s["dropOffAvailable"], ()):
            raise ApiError(1, "Arrangement not available for this student")
        return self.save("saveChangeDropOffArrangement", b)

    def notify_listEnquiryType(self, b, cid):
        return {"error": 0, "enquiryTypes": self.seed["enquiryTypes"]}

    def notify_getChangeServiceOption(self, b, cid):
        return {"error": 0, "serviceTypes": self.seed["serviceTypes"]}

    def notify_getDropOffArrangementOption(self, b, cid):
        return {"error": 0, "available": self.student(b, cid)["dropOffAvailable"]}

    # ---- notify.php: change bus arrangement ----------------------------------------------------
    def notify_getChangeBusArrangementMode(self, b, cid):
        return {"error": 0, "mode": self.student(b, cid)["busMode"]}

    def notify_getChangeBusArrangementOption(self, b, cid):
        mode = self.student(b, cid)["busMode"]
        options = self.normal_options() if mode == 1 else self.seed["busOptions"]["special"] if mode == 2 else []
        return {"error": 0, "options": options}

    def check_normal(self, b):
        if b.get("type") not in ("PERIOD", "REGULAR"):
            raise ApiError(1, "Unknown type")
        week_day = b.get("weekDay") or ""
        if (b["type"] == "PERIOD") != (week_day == ""):
            raise ApiError(1, "weekDay must be empty exactly for PERIOD")
        option = next((o for o in self.normal_options() if o["weekDay"] == week_day), None)
        if option is None:
            raise ApiError(1, "Unknown weekDay")
        return {"type": b["type"], "weekDay": week_day,
                "toSchool": self.resolve_trip(option["toSchools"], b.get("toSchool")),
                "backHome": self.resolve_trip(option["backHomes"], b.get("backHome"))}

    def check_special(self, b):
        if b.get("daysOfWeek") not in DAYS_OF_WEEK:
            raise ApiError(1, "Unknown daysOfWeek")
        offered = [o["routeType"] for o in self.seed["busOptions"]["special"]
                   if o["routeType"]["value"] == b.get("routeType")]
        arrangement = next((a for rt in offered for a in rt["arrangements"]
                            if a["value"] == b.get("arrangement")), None)
        if arrangement is None:
            raise ApiError(1, "Route type or arrangement not offered")
        reason = b.get("reason") or None
        if reason is not None and reason not in [r["value"] for r in arrangement.get("reasons") or []]:
            raise ApiError(1, "Reason not offered")
        activity = text(b, "activityName")
        if reason == "ACTIVITY" and not activity:
            raise ApiError(1, "Activity name is empty")
        return {"daysOfWeek": b["daysOfWeek"], "routeType": b["routeType"], "arrangement": b["arrangement"],
                "reason": reason, "activityName": activity if reason == "ACTIVITY" else None}

    def notify_saveChangeBusArrangement(self, b, cid):
        s = self.student(b, cid)
        mode = s["busMode"]
        if mode not in (1, 2):
            raise ApiError(1, "Bus arrangement changes are not available for this student")
        fields = self.check_normal(b) if mode == 1 else self.check_special(b)
        start, end = parse_date(b.get("effectiveDateFrom")), parse_date(b.get("effectiveDateTo"))
        if end < start:
            raise ApiError(-1, "The end date cannot be earlier than the start date")
        if start < datetime.date.today():
            raise ApiError(-1, "The start date cannot be earlier than today")
        same = ("weekDay",) if mode == 1 else ("routeType", "daysOfWeek")
        for a in self.arrangements:
            if (a["studentCode"] == s["studentCode"] and a.get("status") != "Cancel" and a["mode"] == mode
                    and all(a[k] == fields[k] for k in same)
                    and parse_date(a["effectiveDateFrom"]) <= end and parse_date(a["effectiveDateTo"]) >= start):
                raise ApiError(-1, "The dates overlap an existing arrangement (%s)" % a["id"])
        record = dict(fields, id=self.new_id("CBA", {a["id"] for a in self.arrangements}),
                      studentCode=s["studentCode"], mode=mode, effectiveDateFrom=start.isoformat(),
                      effectiveDateTo=end.isoformat(), status="Pending", createdAt=now())
        self.arrangements.append(record)
        return {"error": 0, "id": record["id"]}

    def notify_listChangeBusArrangement(self, b, cid):
        s = self.student(b, cid)
        items = [a for a in reversed(self.arrangements) if a["studentCode"] == s["studentCode"]]
        if b.get("date"):
            day = parse_date(b["date"])
            first = day.replace(day=1)
            last = (first + datetime.timedelta(days=32)).replace(day=1) - datetime.timedelta(days=1)
            items = [a for a in items if parse_date(a["effectiveDateFrom"]) <= last
                     and parse_date(a["effectiveDateTo"]) >= first]
        return {"error": 0, "changeBusArrangements": [self.show_arrangement(a) for a in items]}

    def notify_getChangeBusArrangement(self, b, cid):
        a = self.find_arrangement(b, self.student(b, cid))
        return {"error": 0, "changeBusArrangement": self.show_arrangement(a)}

    def notify_cancelChangeBusArrangement(self, b, cid):
        a = self.find_arrangement(b, self.student(b, cid))
        if a.get("status") == "Cancel":
            raise ApiError(1, "Arrangement already cancelled")
        a["status"] = "Cancel"
        return {"error": 0}

    # ---- dispatch ------------------------------------------------------------------------------
    def handle(self, file, action, body, auth_header):
        """Returns (http status, reply dict)."""
        method = getattr(self, "%s_%s" % (file, action), None) if file in FILES and action.isalnum() else None
        if method is None:
            return 404, {"error": 404}
        with self.lock:
            try:
                cid = None
                if file in ("student", "notify") or (file == "customer" and action != "login"):
                    scheme, _, token = (auth_header or "").partition(" ")
                    cid = self.sessions.get(token.strip()) if scheme.lower() == "bearer" else None
                    if cid is None:
                        raise ApiError(401, "Invalid session")
                    if file != "customer" and "studentCode" in body:
                        self.student(body, cid)
                return 200, method(body, cid)
            except ApiError as e:
                return 200, e.reply
            except Exception as e:  # a bug or a body of unexpected types: say so, keep serving
                sys.stderr.write("internal error in %s.%s: %r\n" % (file, action, e))
                return 500, {"error": 500, "errorMessage": "Internal error"}


class Handler(BaseHTTPRequestHandler):
    server_version = "SchoolBusStub/1.0"
    timeout = 30

    def setup(self):
        self.request.settimeout(self.timeout)
        self.request.do_handshake()  # TLS handshake here, in the worker thread
        super().setup()

    def do_POST(self):
        url = urlsplit(self.path)
        action = parse_qs(url.query).get("action", [""])[0]
        file = ""
        if url.path.startswith("/api/customer/") and url.path.endswith(".php"):
            file = url.path[len("/api/customer/"):-len(".php")]
        raw = self.read_body()
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError("not an object")
        except ValueError:
            status, reply = 400, {"error": 400, "errorMessage": "Bad JSON body"}
        else:
            status, reply = self.server.backend.handle(file, action, body, self.headers.get("Authorization"))
        self.reply(status, reply, action)

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, status, reply, action):
        data = json.dumps(reply).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        sys.stderr.write("%s %s action=%s -> %d error=%s\n" % (
            self.command, urlsplit(self.path).path, action, status, reply.get("error")))

    def log_message(self, fmt, *args):  # the one-line log in reply() is enough
        pass


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if isinstance(sys.exc_info()[1], (ssl.SSLEOFError, ssl.SSLZeroReturnError, ConnectionResetError)):
            return  # e.g. a plain TCP probe that checks the port is open
        sys.stderr.write("connection error from %s: %s\n" % (client_address[0], sys.exc_info()[1]))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in school-bus backend (HTTPS, 127.0.0.1 only)")
    parser.add_argument("--port", type=int, default=8443)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--seed", default=os.path.join(here, "seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        backend = Backend(json.load(f))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    httpd = Server(("127.0.0.1", args.port), Handler)
    httpd.socket = context.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    httpd.backend = backend
    sys.stderr.write("school-bus stub listening on https://127.0.0.1:%d (seed %s)\n" % (args.port, args.seed))
    sys.stderr.flush()
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
