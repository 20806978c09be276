"""Local stand-in for the bus servers the app calls.

Serves citybus.taichung.gov.tw, 163.29.110.218 (Kinmen), 2384.tainan.gov.tw,
ebus.tycg.gov.tw (Taoyuan), www.taiwanbus.tw (InterCity), and over https
ebus.gov.taipei and ptx.transportdata.tw. The JVM reaches it through its proxy
settings: plain http arrives as absolute-URL requests, https as CONNECT
host:443, after which the tunnel is wrapped in TLS with the certificate in this
folder (stub-cert.pem / stub-key.pem) and the inner requests are served on the
same connection.

Every answer is computed from the request and bus_data.json; Kinmen's routes
and stops and Tainan's stops are read from the app's own assets
(BusRouteKinmenCounty.json, BusStopTainan.json), so the two always agree.

Usage: python3 stubs/bus_stub.py PORT   (listens on 127.0.0.1 only; PORT 0
picks a free port). Prints "bus stub ready on PORT" once listening.
"""
import json
import math
import os
import re
import secrets
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, "..", "src", "main", "assets")
TOKEN = secrets.token_hex(16)  # handed out by GET https://ebus.gov.taipei/


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


# ---------------------------------------------------------------- data model
# A "leg" is one stop of one route in one direction (0 go, 1 back), carrying
# the stop's place and its status: minutes (int), seconds for Taipei ("119s"), or "nd" (not departed),
# "last" (last bus gone), "ctl" (traffic control), "off" (not operating) or a
# clock text such as "14:30". Each server below turns it into its own codes.

def make_legs(routes, stops, get_status):
    legs = []
    for r in routes:
        for d, key in ((0, "go"), (1, "back")):
            for seq, item in enumerate(r[key], 1):
                sid = item[0]
                st = get_status(item)
                name, lat, lng = stops[sid]
                legs.append({"route": r, "dir": d, "seq": seq, "id": sid, "name": name,
                             "lat": lat, "lng": lng, "st": st[0] if st else "nd",
                             "plate": st[1] if len(st) > 1 else ""})
    return legs


def build():
    data = load(os.path.join(HERE, "bus_data.json"))
    cities = {}
    for c in ("taipei", "taoyuan", "taichung", "intercity"):
        d = data[c]
        cities[c] = {"routes": d["routes"], "legs": make_legs(d["routes"], d["stops"], lambda i: i[1:]),
                     "stops": d["stops"]}
    # Tainan: stop names and places from the bundled stop list
    tn_stops = {s["StopID"]: [s["StopName"]["Zh_tw"], s["StopPosition"]["PositionLat"],
                              s["StopPosition"]["PositionLon"]]
                for s in load(os.path.join(ASSETS, "BusStopTainan.json"))}
    tn = data["tainan"]["routes"]
    cities["tainan"] = {"routes": tn, "legs": make_legs(tn, tn_stops, lambda i: i[1:]), "stops": tn_stops}
    # Kinmen: routes and stops from the bundled route list, statuses by stop id
    km_status = data["kinmen"]
    km_routes, km_stops = [], {}
    for a in load(os.path.join(ASSETS, "BusRouteKinmenCounty.json"))["new"]:
        r = {"id": a["routeId"], "name": a["name"], "from": a["departure"], "to": a["destination"]}
        for key, src in (("go", "goStops"), ("back", "backStop")):
            r[key] = [[s["stopId"]] for s in a[src]]
            for s in a[src]:
                km_stops[s["stopId"]] = [s["name"], s["y"], s["x"]]
        km_routes.append(r)
    cities["kinmen"] = {"routes": km_routes, "stops": km_stops,
                        "legs": make_legs(km_routes, km_stops, lambda i: km_status.get(i[0], ["nd"]))}
    return cities


CITY = build()

# Per-server codes for the non-numeric statuses
CODES = {
    "taipei": {"nd": 65535, "last": 65534, "ctl": 65533, "off": 65532},
    "tainan": {"nd": "-1", "ctl": "-2", "last": "-3", "off": "-4"},
    "taoyuan": {"nd": "尚未發車", "last": "末班駛離", "ctl": "交管不停", "off": "今日未營運"},
    "intercity": {"nd": "未發車", "last": "末班駛離", "ctl": "交管不停", "off": "今日未營運"},
    "ptx": {"nd": 1, "ctl": 2, "last": 3, "off": 4},
}


def code(server, st):
    if server == "taipei" and isinstance(st, str) and st.endswith("s") and st[:-1].isdigit():
        return int(st[:-1])  # an ETA in seconds, not a whole minute
    if isinstance(st, int):
        return {"taipei": st * 60, "intercity": "%d,%d" % (st, st + 20), "ptx": 0}.get(server, str(st))
    table = CODES[server]
    if st in table:
        return table[st]
    return table["nd"] if server in ("taipei", "ptx") else st  # clock text


def taichung_time(st):
    """(first, second) time field: the first is null when the second carries the text."""
    if isinstance(st, int):
        return str(st), ""
    return {"nd": ("", ""), "last": ("-3", "")}.get(st, (None, st if ":" in st else ""))


def kinmen_value(st):
    """(Value, comeTime)"""
    if isinstance(st, int):
        return str(st), ""
    if st == "last":
        return "-3", ""
    return "", st if ":" in st else ""


def distance(lat1, lng1, lat2, lng2):
    """Great-circle distance in metres."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    h = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 2 * 6371008.8 * math.asin(math.sqrt(h))


def near(city, lat, lng, radius):
    """Distinct stops of a city within radius metres, nearest first: [(metres, id, [name, lat, lng])]."""
    found = []
    for sid, s in CITY[city]["stops"].items():
        m = distance(lat, lng, s[1], s[2])
        if m <= radius:
            found.append((m, sid, s))
    return sorted(found, key=lambda x: (x[0], x[1]))


def route_by_id(city, rid):
    for r in CITY[city]["routes"]:
        if r["id"] == rid:
            return r
    return None


def legs_of(city, route=None, name=None, sid=None, direction=None):
    return [g for g in CITY[city]["legs"]
            if (route is None or g["route"] is route) and (name is None or g["name"] == name)
            and (sid is None or g["id"] == sid) and (direction is None or g["dir"] == direction)]


# ------------------------------------------------------------------ answers
def js(obj, status=200):
    return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False)


def page(body, status=200):
    return status, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>"


def text(body, status=200):
    return status, "text/plain; charset=utf-8", body


NOT_FOUND = (404, "text/plain; charset=utf-8", "not found")


# Taichung -------------------------------------------------------------------
def tc_estimate(q, h):
    r = route_by_id("taichung", q.get("RouteID", ""))
    out = []
    for g in legs_of("taichung", route=r) if r else []:
        t1, t2 = taichung_time(g["st"])
        out.append({"GoBack": g["dir"] + 1, "StopID": g["id"], "ComeTime": t1, "ComeTime2": t2,
                    "CarID": g["plate"]})
    return js(out)


def tc_favorite(q, h):
    r = route_by_id("taichung", q.get("RouteID", ""))
    d = {"1": 0, "2": 1}.get(q.get("GoBack"))
    out = []
    for g in legs_of("taichung", route=r, sid=q.get("StopID", ""), direction=d)[:1] if r and d is not None else []:
        t1, t2 = taichung_time(g["st"])
        out.append({"GoBack": g["dir"] + 1, "StopID": g["id"], "ArrivalTime": t1, "ArrivalTime2": t2})
    return js(out)


def tc_cross(q, h):
    # StopName is the UTF-8 bytes of the name as decimal numbers, each followed by a comma
    try:
        name = bytes(int(b) for b in q.get("StopName", "").split(",") if b.strip()).decode("utf-8")
    except ValueError:
        name = ""
    out = []
    for g in legs_of("taichung", name=name) if name else []:
        t1, t2 = taichung_time(g["st"])
        out.append({"RouteID": g["route"]["id"], "GoBack": g["dir"] + 1, "Time1": t1, "Time2": t2})
    return js(out)


# Kinmen ---------------------------------------------------------------------
def km_estimate(q, h):
    out = {}
    for rid in q.get("routeids", "").split(","):
        r = route_by_id("kinmen", rid.strip())
        if r is None or r["id"] in out:
            continue  # an unknown route id has no key in the answer
        out[r["id"]] = []
        for g in legs_of("kinmen", route=r):
            value, come = kinmen_value(g["st"])
            out[r["id"]].append({"GoBack": g["dir"] + 1, "SID": g["id"], "StopName": g["name"],
                                 "Value": value, "comeTime": come, "comeCarid": g["plate"]})
    return js(out)


# Tainan ---------------------------------------------------------------------
def tn_page(obj):
    return page('<pre style="word-wrap: break-word; white-space: pre-wrap;">'
                + json.dumps(obj, ensure_ascii=False) + "</pre>")


def tn_paths(q, h):
    # a route marked unlisted is left out here but still passes its stops
    return tn_page([{"id": r["id"], "name": r["name"], "Dept": r["from"], "Dest": r["to"]}
                    for r in CITY["tainan"]["routes"] if not r.get("unlisted")])


def tn_table(q, h):
    r = route_by_id("tainan", q.get("id", ""))
    if r is None:
        return page("<p>查無路線</p>", 404)
    return tn_page([{"GoBack": g["dir"], "LocationId": g["id"], "StopName": g["name"], "Lat": g["lat"],
                     "Lon": g["lng"], "TimeId": code("tainan", g["st"]), "CarId": g["plate"]}
                    for g in legs_of("tainan", route=r)])


def tn_cross(q, h):
    name = q.get("stopnamecht", "")
    out = {}
    for g in legs_of("tainan", name=name):
        entry = out.setdefault(g["id"], {"LocationId": g["id"], "StopName": g["name"], "info": []})
        entry["info"].append({"GoBack": g["dir"], "RouteID": g["route"]["id"], "StopName": g["name"],
                              "TimeId": code("tainan", g["st"])})
    return tn_page(list(out.values()))


# Taoyuan (routes marked ptxOnly are unknown here) ----------------------------
def ty_route(rid):
    r = route_by_id("taoyuan", rid)
    return None if r is None or r.get("ptxOnly") else r


def ty_path(q, h):
    r = ty_route(q.get("id", ""))
    if r is None:
        return NOT_FOUND
    return js([{"GoBack": d + 1, "Stop": [{"StopName": g["name"], "StopId": g["id"],
                                           "Time": code("taoyuan", g["st"]), "Car": g["plate"]}
                                          for g in legs_of("taoyuan", route=r, direction=d)]}
               for d in (0, 1)])


def ty_arrival(q, h):
    r = ty_route(q.get("pathid", ""))
    d = {"1": 0, "2": 1}.get(q.get("goback"))
    found = legs_of("taoyuan", route=r, sid=q.get("stopid", ""), direction=d) if r and d is not None else []
    if not found:
        return NOT_FOUND
    g = found[0]
    return js({"GoBack": g["dir"] + 1, "StopId": g["id"], "Time": code("taoyuan", g["st"])})


def ty_cross(q, h):
    return js([{"PathId": g["route"]["id"], "Goback": g["dir"] + 1, "Time": code("taoyuan", g["st"])}
               for g in legs_of("taoyuan", name=q.get("stopname", "")) if not g["route"].get("ptxOnly")])


# InterCity ------------------------------------------------------------------
def ic_desc(r, d):
    """Run description: go "A→B→C", back "C→B→A" (any "(...)" note kept at the end)."""
    desc, note = (r["desc"].split("(", 1) + [""])[:2]
    if d == 1:
        desc = "→".join(reversed(desc.split("→")))
    return desc + ("(" + note if note else "")


def ic_runs(r):
    return [(run, d) for d in (0, 1) for run in r["runs"][d]]


def ic_query_run(q, h):
    no = q.get("CityRouteNo", "")
    out = [{"route_no": r["no"], "city_route_no": r["name"], "name": ic_desc(r, d), "run_id": str(run),
            "route_branch": r["branch"], "goBack": d + 1, "department": r["dept"]}
           for r in CITY["intercity"]["routes"] if r["name"] == no for run, d in ic_runs(r)]
    return js(out) if out else text("err")


def ic_travel_plan(q, h):
    a, b = q.get("Num1", ""), q.get("Num2", "")
    routes = CITY["intercity"]["routes"]
    # runs of routes serving both cities (no branch: the app resolves it from run_id later)
    plan = [{"route_no": r["no"], "city_route_no": r["name"], "routename": ic_desc(r, d), "run_id": str(run)}
            for r in routes if len(r["cities"]) > 1 and a in r["cities"] and b in r["cities"]
            for run, d in ic_runs(r)]
    # routes that stay inside the one city asked for
    local = [{"route_no": r["no"], "city_route_no": r["name"], "name": ic_desc(r, 0),
              "run_id": str(r["runs"][0][0]), "route_branch": r["branch"]}
             for r in routes if a == b and r["cities"] == [a]]
    if not plan and not local:
        return text("err")
    return js({"routeResult": plan, "cityRouteResult": local})


def ic_route(no, branch):
    for r in CITY["intercity"]["routes"]:
        if r["no"] == no and r["branch"] == branch:
            return r
    return None


def ic_prediction(q, h):
    r = ic_route(q.get("routeNo", ""), q.get("branch", ""))
    d = {"1": 0, "2": 1}.get(q.get("goBack"))
    if r is None or d is None:
        return text("err")
    return js([{"stopInfo": [{"stopId": g["id"], "name": g["name"], "lat": g["lat"], "lon": g["lng"],
                              "predictionTime": code("intercity", g["st"]), "carNo": g["plate"]}
                             for g in legs_of("intercity", route=r, direction=d)]}])


def ic_stop_line(q, h):
    out = [{"route_no": g["route"]["no"], "city_route_no": g["route"]["name"], "name": ic_desc(g["route"], g["dir"]),
            "run_id": str(max(g["route"]["runs"][g["dir"]])), "route_branch": g["route"]["branch"],
            "time": code("intercity", g["st"])}
           for g in legs_of("intercity", sid=q.get("stopid", ""))]
    return js(out) if out else text("err")


def ic_coordinates(q, h):
    try:
        found = near("intercity", float(q["lat"]), float(q["lon"]), float(q.get("range") or 500))
    except (KeyError, ValueError):
        found = []
    out = [{"Class_stopNo": sid, "stopname": s[0], "LAT": s[1], "LON": s[2]} for m, sid, s in found]
    return js(out) if out else text("err")


# Taipei (https) -------------------------------------------------------------
def escaped(items):
    """The site answers a JSON string that holds the JSON array."""
    return js(json.dumps(items, ensure_ascii=False, separators=(",", ":")))


def tp_home(q, h):
    return page('<form action="/Query/QBusRoute" method="post">'
                '<input name="__RequestVerificationToken" type="hidden" value="%s" /></form>' % TOKEN)


def tp_query(q, h):
    words = h.get("querymodel.querystring", "").strip()
    items = "".join('<li><a href=/Route/StopsOfRoute?routeid=%s class="auto-list-link">'
                    '<p class="auto-list-findroute-bus">%s</p>'
                    '<p class="auto-list-findroute-place">%s - %s</p></a></li>'
                    % (r["id"], r["name"], r["from"], r["to"])
                    for r in CITY["taipei"]["routes"] if words and words in r["name"])
    return page("<ul>" + items + "</ul>")


def tp_stops(q, h):
    r = route_by_id("taipei", q.get("routeid", ""))
    if r is None:
        return page("<p>查無路線</p>")
    obj = {"BeginStop": r["from"], "LastStop": r["to"],
           "RouteMapUrl": "../MapOverview/Index?routeid=" + r["id"]}
    for d, key in ((0, "GoDirStops"), (1, "BackDirStops")):
        obj[key] = [{"UniStopId": g["id"], "Name": g["name"], "Latitude": g["lat"], "Longitude": g["lng"]}
                    for g in legs_of("taipei", route=r, direction=d)]
    return page("<script>var routeJsonString = JSON.stringify(" + json.dumps(obj, ensure_ascii=False)
                + ");var objArr = JSON.parse(routeJsonString);</script>")


def tp_route_status(q, h):
    r = route_by_id("taipei", q.get("routeid", ""))
    if r is None:
        return NOT_FOUND
    out = []
    for g in legs_of("taipei", route=r):  # go stops first, then back stops
        cars = [{"BusLicence": g["plate"]}] if g["plate"] else []
        out.append({"UniStationId": g["id"], "ETA": code("taipei", g["st"]),
                    "Vehicles": json.dumps(cars, separators=(",", ":"))})
    return escaped(out)


def tp_favorite(q, h):
    try:
        models = json.loads(h.get("models", "[]"))
    except ValueError:
        return text("bad models", 400)
    out = []
    for m in models if isinstance(models, list) else []:
        if not isinstance(m, dict):
            continue
        r = route_by_id("taipei", str(m.get("UniRouteId", "")))
        found = legs_of("taipei", route=r, sid=str(m.get("UniStationId", ""))) if r else []
        found.sort(key=lambda g: g["dir"] != m.get("RouteDirect"))
        if found:  # an unknown pair gets no entry
            out.append({"UniRouteId": r["id"], "UniStationId": found[0]["id"], "ETA": code("taipei", found[0]["st"])})
    return escaped(out)


def tp_routes_of_stop(q, h):
    found = legs_of("taipei", sid=q.get("stopid", ""))
    obj = {"RoutesNumber": [{"UniRouteId": g["route"]["id"], "Name": g["route"]["name"], "BeginStop": g["route"]["from"],
                             "LastStop": g["route"]["to"], "StopDirection": g["dir"]} for g in found]}
    return page("<script>var myJsonString = JSON.stringify(" + json.dumps(obj, ensure_ascii=False) + ");</script>")


def tp_stop_status(q, h):
    return escaped([{"UniRouteId": g["route"]["id"], "RouteDirect": g["dir"], "ETA": code("taipei", g["st"])}
                    for g in legs_of("taipei", sid=q.get("stopid", ""))])


def tp_by_coords(q, h):
    try:
        found = near("taipei", float(h["lat"]), float(h["lng"]), float(h.get("range") or 500))
    except (KeyError, ValueError):
        found = []
    out = [{"StopId": sid, "StopName": s[0], "StopLat": s[1], "StopLng": s[2]} for m, sid, s in found]
    return page("<script>var myJsonString = JSON.stringify(" + json.dumps(out, ensure_ascii=False) + ");</script>")


# PTX (https) ----------------------------------------------------------------
PTX_CITY = {"taoyuan": "taoyuan", "taichung": "taichung"}


def ptx_filter(expr):
    """A test for `Field eq 'value'` clauses joined by `and` (Field may be a path such as StopName/Zh_tw)."""
    tests = []
    for part in re.split(r"\s+and\s+", expr.strip()) if expr.strip() else []:
        m = re.fullmatch(r"\s*([\w/]+)\s+eq\s+(?:'((?:[^']|'')*)'|(\S+))\s*", part)
        if not m:
            return None
        tests.append((m.group(1).split("/"), m.group(2).replace("''", "'") if m.group(2) is not None else m.group(3)))

    def value(rec, path):
        for key in path:
            rec = rec.get(key) if isinstance(rec, dict) else None
        return rec

    return lambda rec: all(str(value(rec, p)) == v for p, v in tests)


def ptx(path, q, h):
    parts = [unquote(p) for p in path.split("/")[4:]]  # after /MOTC/v2/Bus/
    if len(parts) < 3 or parts[1].lower() != "city":
        return NOT_FOUND
    kind, city, route_name = parts[0].lower(), PTX_CITY.get(parts[2].lower()), parts[3] if len(parts) > 3 else None
    if city is None:
        return js([])

    def name(r):
        return {"Zh_tw": r["name"], "En": r["name"]}

    routes = [r for r in CITY[city]["routes"] if route_name is None or r["name"] == route_name]
    if kind == "route":
        recs = [{"RouteID": r["id"], "RouteName": name(r), "DepartureStopNameZh": r["from"],
                 "DestinationStopNameZh": r["to"]} for r in routes]
    elif kind == "stopofroute":
        recs = [{"RouteID": r["id"], "RouteName": name(r), "Direction": d,
                 "Stops": [{"StopID": g["id"], "StopName": {"Zh_tw": g["name"]},
                            "StopPosition": {"PositionLat": g["lat"], "PositionLon": g["lng"]},
                            "StopSequence": g["seq"]} for g in legs_of(city, route=r, direction=d)]}
                for r in routes for d in (0, 1)]
    elif kind == "estimatedtimeofarrival":
        recs = []
        for g in CITY[city]["legs"]:
            if g["route"] not in routes:
                continue
            rec = {"RouteID": g["route"]["id"], "RouteName": name(g["route"]), "StopID": g["id"],
                   "StopName": {"Zh_tw": g["name"]}, "Direction": g["dir"], "StopStatus": code("ptx", g["st"])}
            if isinstance(g["st"], int):
                rec["EstimateTime"] = g["st"] * 60
            if g["plate"]:
                rec["PlateNumb"] = g["plate"]
            recs.append(rec)
    elif kind == "stop":
        spatial = q.get("$spatialFilter", "")
        m = re.search(r"nearby\(([^)]*)\)", spatial)
        if m:
            try:
                lat, lng, radius = [float(x) for x in m.group(1).split(",")[-3:]]
            except ValueError:
                return text("bad $spatialFilter", 400)
            found = near(city, lat, lng, radius)
        else:
            found = [(0, sid, s) for sid, s in CITY[city]["stops"].items()]
        recs = [{"StopID": sid, "StopName": {"Zh_tw": s[0]},
                 "StopPosition": {"PositionLat": s[1], "PositionLon": s[2]}} for m_, sid, s in found]
    else:
        return NOT_FOUND
    test = ptx_filter(q.get("$filter", ""))
    if test is None:
        return text("unsupported $filter", 400)
    return js([r for r in recs if test(r)])


# ------------------------------------------------------------------- routing
ROUTES = {
    "citybus.taichung.gov.tw": {
        "/itravel/itravelapi/expoapi/estimatetime.aspx": tc_estimate,
        "/itravel/itravelapi/expoapi/favoritestop.aspx": tc_favorite,
        "/itravel/itravelapi/expoapi/crossroutes.ashx": tc_cross},
    "163.29.110.218": {"/xmlbus3/getestimatetime.json": km_estimate},
    "2384.tainan.gov.tw": {
        "/newtnbusapi_v2/api/pathlist.ashx": tn_paths,
        "/newtnbusapi_v2/api/goandbackwithtimev1.ashx": tn_table,
        "/newtnbusapi_v2/api/crossroutes.ashx": tn_cross},
    "ebus.tycg.gov.tw": {
        "/taoyuan/newapi/api/crossroutebypathid.ashx": ty_path,
        "/taoyuan/newapi/api/getarrivaltime.ashx": ty_arrival,
        "/taoyuan/newapi/api/crossroute.ashx": ty_cross},
    "www.taiwanbus.tw": {
        "/app_api/test/app_queryrunroute.ashx": ic_query_run,
        "/app_api/test/app_gettravelplan.ashx": ic_travel_plan,
        "/app_api/sp_predictiontime_v3.ashx": ic_prediction,
        "/app_api/app_getstopline_n.ashx": ic_stop_line,
        "/app_api/app_getcoordinates.ashx": ic_coordinates},
    "ebus.gov.taipei": {
        "/": tp_home,
        "/query/qbusroute": tp_query,
        "/route/stopsofroute": tp_stops,
        "/route/stopstatusofroute": tp_route_status,
        "/stop/statusofrutstp": tp_favorite,
        "/stop/routesofstop": tp_routes_of_stop,
        "/stop/stopstatusofstop": tp_stop_status,
        "/query/stopsbycoords": tp_by_coords},
}
TAIPEI_POST = {"/query/qbusroute", "/route/stopstatusofroute", "/stop/statusofrutstp",
               "/stop/stopstatusofstop", "/query/stopsbycoords"}


def parse_query(query):
    q = {}
    for pair in query.split("&"):
        if not pair:
            continue
        key, _, value = pair.partition("=")
        key = unquote(key)
        # URLEncoder writes a space as '+' in the InterCity route number
        q[key] = unquote_plus(value) if key == "CityRouteNo" else unquote(value)
    return q


def dispatch(method, host, path, query, headers):
    host = host.split(":")[0].lower()
    if host == "ptx.transportdata.tw" and path.lower().startswith("/motc/v2/bus/"):
        return ptx(path, parse_query(query), headers) if method == "GET" else NOT_FOUND
    plain = unquote(path).lower()
    if host == "ebus.gov.taipei" and plain in TAIPEI_POST:
        if method != "POST":
            return text("method not allowed", 405)
        if headers.get("__requestverificationtoken") != TOKEN:
            return text("forbidden: bad __RequestVerificationToken", 403)
    handler = ROUTES.get(host, {}).get(plain or "/")
    if handler is None:
        return NOT_FOUND
    return handler(parse_query(query), headers)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60
    tunnel_host = None
    tls = None

    def log_message(self, fmt, *args):
        if VERBOSE:
            sys.stderr.write("bus stub: " + (fmt % args) + "\n")

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        self.tunnel_host = self.path.split(":")[0]
        try:
            self.tls = TLS.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            self.log_message("TLS handshake with %s failed: %s", self.tunnel_host, e)
            self.close_connection = True
            return
        # Serve the requests inside the tunnel on this same connection.
        self.connection = self.tls
        self.rfile = self.tls.makefile("rb")
        self.wfile = self.tls.makefile("wb")
        self.close_connection = False

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                self.rfile.read(size + 2)
                if size == 0:
                    return
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)

    def serve(self, method):
        self.read_body()
        # Header values arrive as raw UTF-8 bytes; http.server decoded them as latin-1.
        headers = {}
        for k, v in self.headers.items():
            try:
                v = v.encode("latin-1").decode("utf-8")
            except (UnicodeEncodeError, UnicodeDecodeError):
                pass
            headers[k.lower()] = v
        target = self.path
        if "://" in target:  # absolute URL from a proxy client
            u = urlsplit(target)
            host, path, query = u.netloc, u.path or "/", u.query
        else:
            path, _, query = target.partition("?")
            host = headers.get("host") or self.tunnel_host or ""
        try:
            status, ctype, body = dispatch(method, host, path, query, headers)
        except Exception as e:  # report, keep serving
            status, ctype, body = 500, "text/plain; charset=utf-8", "stub error: %r" % e
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        self.wfile.flush()

    def finish(self):
        try:
            super().finish()
        finally:
            if self.tls is not None:
                self.tls.close()


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if VERBOSE:  # a client that drops its connection is not worth a trace otherwise
            super().handle_error(request, client_address)


VERBOSE = "-v" in sys.argv[2:]
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "stub-cert.pem"), os.path.join(HERE, "stub-key.pem"))


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: python3 stubs/bus_stub.py PORT [-v]")
    server = Server(("127.0.0.1", int(sys.argv[1])), Handler)
    print("bus stub ready on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
