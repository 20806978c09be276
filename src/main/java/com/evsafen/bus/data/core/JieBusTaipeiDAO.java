/*
 * Fetches Taipei bus routes, stop tables, arrival estimates, favorite statuses and nearby stops
 * from the city bus web service by scraping its HTML pages and posting to its status endpoints.
 * Every POST runs inside a getToken callback, which reads a verification token from the home page
 * once and keeps it in a static field shared by all callers. Each public method works
 * asynchronously through nested JieResponse callbacks: get or reuse the token, request a page or
 * status list, parse it into route, stop, pass or favorite objects, then turn each arrival value
 * into a status string through getStatus. Most parsers print exceptions and return whatever they
 * built so far, while failed requests reach the caller's onFailure with a fixed message.
 */
package com.evsafen.bus.data.core;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaipeiDAO {

	/**
	 * Shared by every instance and call. It starts empty and is filled only by a successful
	 * getToken. Once set, it is reused for all later requests and is never cleared or refreshed
	 * here.
	 */
	private static String token = "";

	/**
	 * Maps an arrival value in seconds, as sent by the status endpoints, to display text.
	 * Examples: 300 rounds to 5 minutes and gives "5分". 90 rounds to 2 and gives the second
	 * near-arrival string. 150 rounds to 3 and gives "3分". 61000 gives the default string for
	 * values above 60000.
	 */
	private static String getStatus(int eta) {
		String status = "";
		if (eta >= 0) {
			if (eta > 60000) {
				status = "未發車";
				// Only these four exact codes replace the default set just above. Any other value
				// over 60000 keeps that default.
				if (eta == 65532) {
					status = "未營運";
				} else if (eta == 65533) {
					status = "交管不停";
				} else if (eta == 65534) {
					status = "末班已過";
				} else if (eta == 65535) {
					status = "尚未發車";
				}
			} else {
				// Seconds are rounded to whole minutes: 89 gives 1, shown as arriving, and 119
				// gives 2.
				int minutes = (int) Math.round(eta / 60.0);
				if (minutes <= 1) {
					status = "進站中";
				} else if (minutes <= 2) {
					status = "將進站";
				} else {
					status = minutes + "分";
				}
			}
		} else {
			// A negative value gets the same string as code 65534.
			status = "末班已過";
		}
		return status;
	}

	/**
	 * Calls back at once with the cached token when one is stored. Otherwise it downloads the home
	 * page and stores the token before calling back. Callers read the static field directly
	 * instead of the passed result, so it must be set before response.onSuccess runs.
	 */
	private static void getToken(final JieResponse response) {
		if (token.equals("")) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.101 Safari/537.36");
			JieHttpClient.get("https://ebus.gov.taipei", headers, new JieResponse() {
				public void onSuccess(Object result, JiePassObject passObject) {
					try {
						// Takes the text between the hidden input's value attribute and the next
						// quote. If the marker is missing and the helper throws, nothing is stored
						// and the caller gets the route-data failure message.
						token = JieStringTools.substringAfterFromTo(result.toString(), "__RequestVerificationToken\" type=\"hidden\" value=\"", "\"");
						JiePrint.print("token = " + token);
						response.onSuccess(token);
					} catch (Exception e) {
						JiePrint.print(e);
						response.onFailure("無法取得路線資料");
					}
				}
				public void onFailure(String message, JiePassObject passObject) {
					JiePrint.print(message);
					response.onFailure("無法取得路線資料");
				}
			});
		} else {
			response.onSuccess(token);
		}
	}

	/**
	 * Completes synchronously with an empty list. No request is made for the full route list.
	 */
	public static void getRouteList(JieCallback callback) {
		ArrayList<JieBusRoute> list = new ArrayList<JieBusRoute>();
		callback.onComplete(list);
	}

	public static void queryRouteList(final String query, final JieResponse response) {
		// An empty query returns an empty list without fetching a token or touching the network.
		if (!JieStringTools.isEmpty(query)) {
			getToken(new JieResponse() {
				public void onSuccess(Object result, JiePassObject passObject) {
					HashMap<String, String> headers = new HashMap<String, String>();
					// The token, query and AJAX marker all travel in the map handed to post. The
					// endpoint replies with an HTML list fragment, which is parsed below.
					headers.put("__RequestVerificationToken", token);
					headers.put("QueryModel.QueryString", query);
					headers.put("X-Requested-With", "XMLHttpRequest");
					JieHttpClient.post("https://ebus.gov.taipei/Query/QBusRoute", headers, new JieResponse() {
						public void onSuccess(Object result, JiePassObject passObject) {
							ArrayList<JieBusRoute> list = parseRouteList(result.toString());
							response.onSuccess(list);
						}
						public void onFailure(String message, JiePassObject passObject) {
							JiePrint.print(message);
							response.onFailure("無法取得路線資料");
						}
					});
				}
				public void onFailure(String message, JiePassObject passObject) {
					JiePrint.print(message);
					response.onFailure("無法取得路線資料");
				}
			});
		} else {
			response.onSuccess(new ArrayList<JieBusRoute>());
		}
	}

	/**
	 * Splits the fragment on closing list tags. Each piece that contains a route id becomes one
	 * route. Pieces without an id, such as the trailing remainder, are skipped. An exception stops
	 * parsing and keeps the routes added so far.
	 */
	private static ArrayList<JieBusRoute> parseRouteList(String html) {
		ArrayList<JieBusRoute> list = new ArrayList<JieBusRoute>();
		try {
			if (html.contains("</li>")) {
				String[] lines = html.split("</li>");
				for (String line : lines) {
					if (line.contains("routeid=")) {
						JieBusRoute route = new JieBusRoute();
						route.city = "Taipei";
						// The id is the text between "routeid=" and the following "class", with
						// spaces stripped. For example, "routeid=123 class" yields "123".
						route.id = JieStringTools.substringAfterFromTo(line, "routeid=", "class").replaceAll(" ", "");
						route.name = JieStringTools.substringAfterFromTo(line, "<p class=\"auto-list-findroute-bus\">", "</p>").replaceAll(" ", "");
						route.desc = JieStringTools.substringAfterFromTo(line, "<p class=\"auto-list-findroute-place\">", "</p>");
						list.add(route);
					}
				}
			}
		} catch (Exception e) {
			JiePrint.print(e);
		}
		return list;
	}

	/**
	 * Runs three steps in order: token, stop table page, live status. Only a table that parsed
	 * with its route reaches the status step. getTableStatus asks for the token again, but it is
	 * cached by then, so no second page load happens.
	 */
	public void getTable(final JieBusRoute route, final JieResponse response) {
		getToken(new JieResponse() {
			public void onSuccess(Object result, JiePassObject passObject) {
				getTableByRoute(route, new JieResponse() {
					public void onSuccess(Object result, JiePassObject passObject) {
						JieBusTable table = (JieBusTable) result;
						getTableStatus(table, response);
					}
					public void onFailure(String message, JiePassObject passObject) {
						JiePrint.print(message);
						response.onFailure("無法取得公車動態");
					}
				});
			}
			public void onFailure(String message, JiePassObject passObject) {
				JiePrint.print(message);
				response.onFailure("無法取得路線資料");
			}
		});
	}

	private void getTableByRoute(final JieBusRoute route, final JieResponse response) {
		// This page is fetched with GET and needs no token. The route id is appended unencoded.
		String url = "https://ebus.gov.taipei/Route/StopsOfRoute?routeid=" + route.id;
		JieHttpClient.get(url, new JieResponse() {
			public void onSuccess(Object result, JiePassObject passObject) {
				JieBusTable table = parseTable(route, result.toString());
				// A page that did not parse leaves the table without its route.
				if (table.route != null) {
					response.onSuccess(table);
				} else {
					response.onFailure("無法取得路線資料");
				}
			}
			public void onFailure(String message, JiePassObject passObject) {
				response.onFailure(message);
			}
		});
	}

	private JieBusTable parseTable(
		JieBusRoute route,
		String html
	) {
		JieBusTable table = new JieBusTable();
		try {
			// The route data sits in the page's script as the argument of JSON.stringify. If the
			// marker is absent, the table comes back empty with a null route.
			if (html.contains("var routeJsonString = JSON.stringify(")) {
				String pure = JieStringTools.substringAfterFromTo(html, "var routeJsonString = JSON.stringify(", "var objArr");
				// The last two characters captured before the next statement are cut off before
				// the text is parsed as JSON.
				String json = pure.substring(0, pure.length() - 2);
				JieJSONObject routeJSON = new JieJSONObject(json);

				// These assignments change the caller's route object itself, not a copy.
				route.departureStopName = routeJSON.getString("BeginStop");
				route.destinationStopName = routeJSON.getString("LastStop");
				route.mapURL = routeJSON.getString("RouteMapUrl");
				// The relative map link is rewritten into an absolute one on the same site.
				route.mapURL = route.mapURL.replaceAll("../MapOverview", "https://ebus.gov.taipei/MapOverview");

				// The route is set only after its fields were read without error. getTableByRoute
				// uses a non-null route as its sign of success.
				table.route = route;
				if (routeJSON.contains("GoDirStops")) {
					// Outbound stops are tagged direction 0 and return stops direction 1. A
					// missing key leaves that list as JieBusTable created it.
					table.goStopList = parseTableStopList(route, routeJSON.getJSONArrayList("GoDirStops"), 0);
				}
				if (routeJSON.contains("BackDirStops")) {
					table.backStopList = parseTableStopList(route, routeJSON.getJSONArrayList("BackDirStops"), 1);
				}
			}
		} catch (Exception e) {
			JiePrint.print(e);
		}
		return table;
	}

	/**
	 * Builds one stop per JSON entry, carrying the given direction and the route id. If any entry
	 * fails to read, the loop ends and the stops already built are returned.
	 */
	private ArrayList<JieBusStop> parseTableStopList(
		JieBusRoute route,
		ArrayList<JieJSONObject> list,
		int direction
	) {
		ArrayList<JieBusStop> stopList = new ArrayList<JieBusStop>();
		try {
			for (JieJSONObject obj : list) {
				JieBusStop stop = new JieBusStop();
				stop.city = "Taipei";
				stop.id = obj.getString("UniStopId");
				stop.name = obj.getString("Name");
				stop.lat = obj.getDouble("Latitude");
				stop.lng = obj.getDouble("Longitude");
				stop.direction = direction;

				stop.routeId = route.id;

				stopList.add(stop);
			}
		} catch (Exception e) {
			JiePrint.print(e);
		}

		return stopList;
	}

	/**
	 * Posts for the live status of every stop on the route. It then updates both direction lists
	 * in place and stamps the update time. Any parse error sends the failure message instead of a
	 * partial table.
	 */
	private void getTableStatus(final JieBusTable table, final JieResponse response) {
		getToken(new JieResponse() {
			public void onSuccess(Object result, JiePassObject passObject) {
				String url = "https://ebus.gov.taipei/Route/StopStatusOfRoute?routeid=" + table.route.id;
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("__RequestVerificationToken", token);
				headers.put("X-Requested-With", "XMLHttpRequest");
				JieHttpClient.post(url, headers, new JieResponse() {
					public void onSuccess(Object result, JiePassObject passObject) {
						try {
							// The endpoint returns JSON with escaped quotes and arrays wrapped in
							// strings. Removing every backslash and the quotes around brackets
							// turns "\"[...]\"" into a plain array the parser can read.
							String json = result.toString().replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
							JieJSONObject obj = new JieJSONObject(json);
							ArrayList<JieJSONObject> array = obj.getJSONArrayList();

							// Both loops share one array. updateTableStopStatus removes each
							// matched entry, so later stops search a shorter list.
							for (int i = 0; i < table.goStopList.size(); i++) {
								JieBusStop stop = table.goStopList.get(i);
								stop = updateTableStopStatus(stop, array);
								table.goStopList.set(i, stop);
							}
							for (int i = 0; i < table.backStopList.size(); i++) {
								JieBusStop stop = table.backStopList.get(i);
								stop = updateTableStopStatus(stop, array);
								table.backStopList.set(i, stop);
							}
							table.updateTime = JieDateTools.getTodayString();
							response.onSuccess(table);

						} catch (Exception e) {
							JiePrint.print(e);
							response.onFailure("無法取得路線資料");
						}
					}
					public void onFailure(String message, JiePassObject passObject) {
						JiePrint.print(message);
						response.onFailure("無法取得路線資料");
					}
				});
			}
			public void onFailure(String message, JiePassObject passObject) {
				JiePrint.print(message);
				response.onFailure("無法取得路線資料");
			}
		});
	}

	/**
	 * Resets the status to the default first, so a stop with no matching entry still shows that
	 * default. The plate is taken from the first listed vehicle only.
	 */
	private JieBusStop updateTableStopStatus(
		JieBusStop stop, ArrayList<JieJSONObject> list
	) {
		stop.status = "未發車";
		try {
			for (int i = 0; i < list.size(); i++) {
				JieJSONObject obj = list.get(i);
				if (stop.id.equals(obj.getString("UniStationId"))) {
					if (obj.contains("Vehicles")) {
						ArrayList<JieJSONObject> vehicles = obj.getJSONArrayList("Vehicles");
						if (vehicles.size() > 0) {
							stop.plateNumber = vehicles.get(0).getString("BusLicence");
						}
					}
					stop.status = getStatus(obj.getInt("ETA"));
					// Removing the matched entry keeps it from matching again. It also shrinks the
					// work for the next stop. It is safe here only because the loop breaks right
					// after.
					list.remove(i);
					break;
				}
			}
		} catch (Exception e) {
			JiePrint.print(e);
		}
		return stop;
	}

	/**
	 * Sends one request for all favorites, each described by stop id, route id and direction. It
	 * then sets each favorite's status from the reply.
	 */
	public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
		getToken(new JieResponse() {
			public void onSuccess(Object result, JiePassObject passObject) {
				try {
					String json = "[";
					for (JieBusFavorite item : favoriteList) {
						// One request object per favorite; only the three bracketed placeholders
						// are replaced. Two favorites produce "[{...},{...}]", and an empty list
						// produces "[]".
						String tmp = "{\"UniStationId\":\"[STOP_ID]\",\"UniRouteId\":\"[ROUTE_ID]\",\"UniBusId\":\"\",\"BusLicence\":\"\",\"BusType\":0,\"RouteDirect\":[DIRECTION],\"ETA\":0}";
						tmp = tmp.replace("[STOP_ID]", item.stopId);
						tmp = tmp.replace("[ROUTE_ID]", item.routeId);
						tmp = tmp.replace("[DIRECTION]", item.stopDirection + "");
						json += tmp + ",";
					}
					// Drops the trailing comma, if any.
					json = json.replaceAll(",$", "") + "]";

					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("__RequestVerificationToken", token);
					headers.put("X-Requested-With", "XMLHttpRequest");
					// The whole array is passed as the "models" entry alongside the token.
					headers.put("models", json);
					JieHttpClient.post("https://ebus.gov.taipei/Stop/StatusOfRutStp", headers, new JieResponse() {
						public void onSuccess(Object result, JiePassObject passObject) {
							try {
								String json = result.toString().replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
								JieJSONObject obj = new JieJSONObject(json);
								ArrayList<JieJSONObject> array = obj.getJSONArrayList();

								for (int i = 0; i < favoriteList.size(); i++) {
									JieBusFavorite item = favoriteList.get(i);
									item = updateFavoriteStopStatus(item, array);
									favoriteList.set(i, item);
								}
								response.onSuccess(favoriteList);
							} catch (Exception e) {
								JiePrint.print(e);
								response.onFailure("無法取得公車動態");
							}
						}
						public void onFailure(String message, JiePassObject passObject) {
							JiePrint.print(message);
							response.onFailure("無法取得公車動態");
						}
					});
				} catch (Exception e) {
					JiePrint.print(e);
					response.onFailure("無法取得公車動態");
				}
			}
			public void onFailure(String message, JiePassObject passObject) {
				JiePrint.print(message);
				response.onFailure("無法取得路線資料");
			}
		});
	}

	/**
	 * Uses the first entry whose route id and stop id both match and that has an ETA. The ids are
	 * not removed from the list, unlike the table update.
	 */
	private static JieBusFavorite updateFavoriteStopStatus(
		JieBusFavorite favorite, ArrayList<JieJSONObject> list
	) {
		try {
			for (JieJSONObject obj : list) {
				if (favorite.routeId.equals(obj.getString("UniRouteId"))
						&& favorite.stopId.equals(obj.getString("UniStationId"))
						&& obj.contains("ETA")) {
					favorite.stopStatus = getStatus(obj.getInt("ETA"));
					break;
				}
			}
			// A status still equal to this string means nothing in the reply set it. It is
			// replaced with a message asking the user to delete and re-add the favorite.
			if (favorite.stopStatus.equals("載入中")) {
				favorite.stopStatus = "資料已過期\n請刪除重加";
			}
		} catch (Exception e) {
			JiePrint.print(e);
		}
		return favorite;
	}

	/**
	 * Fetches the stop's page to learn which routes pass it, then fetches the token and the stop's
	 * status list. It merges the two and returns them through JieBusPassDAO.orderPassList. The
	 * status URL is fixed before the token step, so only the stop id is captured.
	 */
	public static void getPassList(final JieBusStop stop, final JieResponse response) {
		String url = "https://ebus.gov.taipei/Stop/RoutesOfStop?stopid=" + stop.id;
		JieHttpClient.get(url, new JieResponse() {
			public void onSuccess(Object result, JiePassObject passObject) {
				try {
					final ArrayList<JieBusPass> passList = parsePassList(result.toString());
					// A parse failure in the first page returns an empty pass list and still
					// continues to the status request.
					final String statusUrl = "https://ebus.gov.taipei/Stop/StopStatusOfStop?stopid=" + stop.id;

					getToken(new JieResponse() {
						public void onSuccess(Object result, JiePassObject passObject) {
							HashMap<String, String> headers = new HashMap<String, String>();
							headers.put("__RequestVerificationToken", token);
							headers.put("X-Requested-With", "XMLHttpRequest");
							JieHttpClient.post(statusUrl, headers, new JieResponse() {
								public void onSuccess(Object result, JiePassObject passObject) {
									try {
										String json = result.toString().replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
										JieJSONObject obj = new JieJSONObject(json);
										ArrayList<JieJSONObject> array = obj.getJSONArrayList();

										for (int i = 0; i < passList.size(); i++) {
											JieBusPass pass = passList.get(i);
											pass = updatePassStopStatus(pass, array);
											passList.set(i, pass);
										}
										response.onSuccess(JieBusPassDAO.orderPassList(passList));
									} catch (Exception e) {
										JiePrint.print(e);
										response.onFailure("無法取得路線資料");
									}
								}
								public void onFailure(String message, JiePassObject passObject) {
									JiePrint.print(message);
									response.onFailure("無法取得路線資料");
								}
							});
						}
						public void onFailure(String message, JiePassObject passObject) {
							JiePrint.print(message);
							response.onFailure("無法取得路線資料");
						}
					});

				} catch (Exception e) {
					JiePrint.print(e);
					response.onFailure("無法取得路線資料");
				}
			}
			public void onFailure(String message, JiePassObject passObject) {
				JiePrint.print(message);
				response.onFailure("無法取得路線資料");
			}
		});
	}

	/**
	 * Reads the routes array from the script's JSON.stringify argument, cut at the next ");". Each
	 * route gets a description built from its two end stops, for example "A - B". It also keeps
	 * the direction in which it serves this stop.
	 */
	private static ArrayList<JieBusPass> parsePassList(String html) {
		ArrayList<JieBusPass> list = new ArrayList<JieBusPass>();
		try {
			if (html.contains("var myJsonString = JSON.stringify(")) {
				String pure = JieStringTools.substringAfterFromTo(html, "var myJsonString = JSON.stringify(", ");");
				JieJSONObject obj = new JieJSONObject(pure);
				ArrayList<JieJSONObject> array = obj.getJSONArrayList("RoutesNumber");
				for (JieJSONObject item : array) {
					JieBusPass pass = new JieBusPass();
					pass.route = new JieBusRoute();
					pass.route.city = "Taipei";
					pass.route.id = item.getString("UniRouteId");
					pass.route.name = item.getString("Name");
					pass.route.departureStopName = item.getString("BeginStop");
					pass.route.destinationStopName = item.getString("LastStop");
					pass.route.desc = pass.route.departureStopName + " - " + pass.route.destinationStopName;
					pass.stopDirection = item.getInt("StopDirection");
					list.add(pass);
				}
			}
		} catch (Exception e) {
			JiePrint.print(e);
		}
		return list;
	}

	/**
	 * Scans for the first entry of the same route whose direction is either -1 or equal to the
	 * pass's direction, and takes its ETA. Later entries for that route are ignored.
	 */
	private static JieBusPass updatePassStopStatus(JieBusPass pass, ArrayList<JieJSONObject> list) {
		for (JieJSONObject item : list) {
			if (item.getString("UniRouteId").equals(pass.route.id)) {
				int direction = item.getInt("RouteDirect");
				if (direction == -1) {
					pass.stopStatus = getStatus(item.getInt("ETA"));
					break;
				} else if (direction == pass.stopDirection) {
					pass.stopStatus = getStatus(item.getInt("ETA"));
					break;
				}
			}
		}
		// If no entry set the status, this string is replaced with the default not-yet-departed
		// text.
		if (pass.stopStatus.equals("載入中")) {
			pass.stopStatus = "尚未發車";
		}
		return pass;
	}

	/**
	 * Posts the coordinates with a fixed 500 range and parses the stops the service returns.
	 */
	public static void getNearStopList(final JieLocation location, final JieResponse response) {
		getToken(new JieResponse() {
			public void onSuccess(Object result, JiePassObject passObject) {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("__RequestVerificationToken", token);
				headers.put("lat", location.lat + "");
				headers.put("lng", location.lng + "");
				headers.put("range", "500");
				headers.put("X-Requested-With", "XMLHttpRequest");
				String url = "https://ebus.gov.taipei/Query/StopsByCoords?Length=5";
				JieHttpClient.post(url, headers, new JieResponse() {
					public void onSuccess(Object result, JiePassObject passObject) {
						ArrayList<JieBusStop> list = parseNearStopList(result.toString());
						response.onSuccess(list);
					}
					public void onFailure(String message, JiePassObject passObject) {
						JiePrint.print(message);
						response.onFailure("無法取得附近站牌資料");
					}
				});
			}
			public void onFailure(String message, JiePassObject passObject) {
				JiePrint.print(message);
				response.onFailure("無法取得路線資料");
			}
		});
	}

	/**
	 * Parses the script's JSON.stringify argument as a top-level array of stops. It fills only id,
	 * name, position and distance; city and direction stay unset.
	 */
	private static ArrayList<JieBusStop> parseNearStopList(String html) {
		ArrayList<JieBusStop> list = new ArrayList<JieBusStop>();
		try {
			if (html.contains("var myJsonString = JSON.stringify(")) {
				String pure = JieStringTools.substringAfterFromTo(html, "var myJsonString = JSON.stringify(", ");");
				JieJSONObject obj = new JieJSONObject(pure);
				ArrayList<JieJSONObject> array = obj.getJSONArrayList();
				for (JieJSONObject item : array) {
					JieBusStop stop = new JieBusStop();
					stop.id = item.getString("StopId");
					stop.name = item.getString("StopName");
					stop.lat = item.getDouble("StopLat");
					stop.lng = item.getDouble("StopLng");
					// Distance is measured from the shared JieLocationTools.userLocation, not from
					// the location passed to getNearStopList.
					stop.distance = JieLocationTools.getDistanceBetween(stop.lat, stop.lng,
						JieLocationTools.userLocation.lat, JieLocationTools.userLocation.lng);
					list.add(stop);
				}
			}
		} catch (Exception e) {
			JiePrint.print(e);
		}
		return list;
	}
}
