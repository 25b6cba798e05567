#!/usr/bin/env python3
"""STAND-IN for the Routina server (https://routina.example), which can't be reached from here.

It answers exactly the calls that the app's QuickApiClient makes (/api/quick/* and
/api/device/health-connect), from state it keeps in memory, seeded from seed.json: the device
tokens with their scopes, the supplements, the training per weekday, the diet plan with its
variants and the reminder schedule. Python 3, standard library only.

    python3 stubs/server/routina_server.py --port 8765 [--seed stubs/server/seed.json]

The app is pointed at it with the JVM system property routina.baseUrl=http://127.0.0.1:8765.
"""
import argparse
import datetime
import json
import math
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))

# The scope that each call needs.
SCOPES = {
    "/api/quick/water": "quick",
    "/api/quick/supplements": "quick",
    "/api/quick/stop-note": "quick",
    "/api/quick/today-training": "quick",
    "/api/quick/today-diet": "quick",
    "/api/quick/meal-eaten": "quick",
    "/api/quick/meal-swap": "quick",
    "/api/quick/reminders": "reminders",
    "/api/device/health-connect": "health",
}


class HttpError(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


class State:
    """Everything the server knows, behind one lock."""

    def __init__(self, seed):
        self.lock = threading.Lock()
        self.tokens = {token: set(scopes) for token, scopes in seed["tokens"].items()}
        self.water = []  # (date, ml), oldest first
        self.supplements = [dict(s, taken=False) for s in seed["supplements"]]
        self.training = seed["training"]
        self.diet = [dict(slot, current=0) for slot in seed["diet"]]
        self.eaten = set()  # planMealIds marked done
        self.reminders = seed["reminders"]
        self.notes = []
        self.health = set()  # (type, start, end) of the points held
        self.health_points = []

    def water_total(self):
        today = datetime.date.today()
        return {"todayMl": sum(ml for day, ml in self.water if day == today)}

    def diet_slot(self, slot):
        variant = slot["variants"][slot["current"]]
        return {"slot": slot["slot"], "title": slot["title"], "planMealId": variant["planMealId"],
                "label": variant["label"], "done": variant["planMealId"] in self.eaten}


def number(value):
    return isinstance(value, (int, float)) and not isinstance(value, bool) and math.isfinite(value)


def handle(state, method, path, body):
    """Answers one authorized call: (status, JSON object)."""
    today = datetime.date.today()
    if path == "/api/quick/water":
        if method == "POST":
            amount = body.get("amount")
            if not isinstance(amount, int) or isinstance(amount, bool) or amount <= 0:
                raise HttpError(400, "amount must be a positive number of ml")
            state.water.append((today, amount))
        elif method == "DELETE":
            todays = [i for i, (day, _) in enumerate(state.water) if day == today]
            if todays:
                del state.water[todays[-1]]
        return 200, state.water_total()

    if path == "/api/quick/supplements":
        if method == "POST":
            found = next((s for s in state.supplements if s["id"] == body.get("id")), None)
            if found is None:
                raise HttpError(404, "no such supplement")
            found["taken"] = bool(body.get("checked"))
            return 200, {"id": found["id"], "taken": found["taken"]}
        return 200, {"supplements": state.supplements}

    if path == "/api/quick/stop-note" and method == "POST":
        text = body.get("text")
        if not isinstance(text, str) or not text.strip():
            raise HttpError(400, "the note is blank")
        state.notes.append(text.strip())
        print("stop note:", text.strip(), flush=True)
        return 200, {"saved": True}

    if path == "/api/quick/today-training":
        day = state.training.get(str(today.isoweekday()))
        if day is None:
            raise HttpError(404, "no training for today")
        return 200, {"title": day["title"], "kind": day["kind"], "detail": day.get("detail")}

    if path == "/api/quick/today-diet":
        return 200, {"slots": [state.diet_slot(slot) for slot in state.diet]}

    if path == "/api/quick/meal-eaten" and method == "POST":
        plan_meal_id = body.get("planMealId")
        if not any(state.diet_slot(s)["planMealId"] == plan_meal_id for s in state.diet):
            raise HttpError(404, "no such meal in today's plan")
        (state.eaten.add if body.get("done") else state.eaten.discard)(plan_meal_id)
        return 200, {"planMealId": plan_meal_id, "done": plan_meal_id in state.eaten}

    if path == "/api/quick/meal-swap" and method == "POST":
        slot = next((s for s in state.diet if s["slot"] == body.get("slot")), None)
        if slot is None:
            raise HttpError(404, "no such slot in today's plan")
        slot["current"] = (slot["current"] + 1) % len(slot["variants"])
        swapped = state.diet_slot(slot)
        return 200, {"planMealId": swapped["planMealId"], "label": swapped["label"]}

    if path == "/api/quick/reminders":
        return 200, {"schedule": state.reminders}

    if path == "/api/device/health-connect" and method == "POST":
        points = body.get("points")
        if not isinstance(points, list):
            raise HttpError(400, "points must be a list")
        inserted = skipped = dropped = 0
        for point in points:
            key = tuple(point.get(k) if isinstance(point, dict) else None for k in ("type", "start", "end"))
            if not all(isinstance(k, str) for k in key) or not number(point.get("value")):
                dropped += 1
            elif key in state.health:
                skipped += 1
            else:
                state.health.add(key)
                state.health_points.append(point)
                inserted += 1
        return 200, {"inserted": inserted, "skipped": skipped, "dropped": dropped}

    raise HttpError(404, "not found")


class Handler(BaseHTTPRequestHandler):
    state = None

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self):
        path = self.path.split("?")[0]
        try:
            if path not in SCOPES:
                raise HttpError(404, "not found")
            auth = self.headers.get("Authorization", "")
            token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
            with self.state.lock:
                if token not in self.state.tokens:
                    raise HttpError(401, "unknown device token")
                if SCOPES[path] not in self.state.tokens[token]:
                    raise HttpError(403, "scope_missing")
                length = int(self.headers.get("Content-Length") or 0)
                try:
                    body = json.loads(self.rfile.read(length) or b"{}")
                except ValueError:
                    raise HttpError(400, "the body is not JSON")
                if not isinstance(body, dict):
                    raise HttpError(400, "the body is not a JSON object")
                self.answer(*handle(self.state, self.command, path, body))
        except HttpError as e:
            self.answer(e.status, {"error": e.error})

    do_GET = do_POST = do_DELETE = serve


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    args = parser.parse_args()
    with open(args.seed) as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Routina stand-in server on http://%s:%d" % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
