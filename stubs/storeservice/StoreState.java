/*
 * Stand-in for the store's web service, which can't be had here: its in-memory state (shoppers,
 * sessions, trips and baskets, shopping lists, past trips) and the JSON reply of every path the app
 * calls (network/WSType, read by data/DataManager), plus the store's side that the app never calls
 * (activation link, entrance terminal, staff, till). The catalogue comes from catalogue.json beside
 * it. Every reply is computed from the request and this state.
 */
package storeservice;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StoreState {
	// Status and error codes, spelt as the app's Status and WSError constants.
	static final String WAITING_ACTIVATION = "WAITING_ACTIVATION", TRIP_STARTED = "TRIP_STARTED",
			SUSPENDED = "SUSPENDED", OUT_OF_TRIP = "OUT_OF_TRIP", WAITING_TO_PAY = "WAITING_TO_PAY",
			WAITING_ASSISTANCE = "WAITING_ASSISTANCE", AUDIT_REQUIRED = "AUDIT_REQUIRED", QUESTION_MARK = "QUESTION_MARK";
	static final String CTX_EXPIRED = "SHOPPER_CTX_EXPIRED", BASKET_EXPIRED = "BASKET_EXPIRED",
			NOT_IN_DATABASE = "PRODUCT_NOT_IN_DATABASE_ERROR", NOT_IN_STORE = "PRODUCT_NOT_IN_STORE_ERROR",
			NOT_IN_BASKET = "PRODUCT_NOT_IN_BASKET_ERROR", UNKNOWN_LIST = "UNKNOWN_SHOPPING_LIST",
			UNKNOWN_EMAIL = "UNKNOWN_EMAIL_ERROR", GENERIC = "GENERIC_TEXT_ERROR";
	static final String[] STORE_KEYS = {"code", "label", "hasPromoCatalog", "selfScanningAvailable", "thumbnail"};
	static final long LINK_MS = 48L * 3600 * 1000; // an activation link is valid for 48 hours

	/** A refused request: the error code and message of the reply (and the store's customer for REGISTERED_IN_ALCAMPO). */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;
		JSONObject customer;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class Shopper {
		JSONObject infos; // the "shopper_infos" object the app reads
		String password; // MD5 as the app sends it
		String ctx, lang = "es_ES";
		boolean active;
		long linkSent;
		Trip trip; // null when out of trip
		final Map<String, JSONObject> lists = new LinkedHashMap<>();
		final List<JSONObject> historics = new ArrayList<>();
	}

	static class Trip {
		JSONObject store;
		String status;
		boolean audit; // staff asked for an audit before payment
		final Map<String, Integer> lines = new LinkedHashMap<>(); // product code -> quantity
	}

	final JSONObject cat;
	final Map<String, JSONObject> products = new HashMap<>(), stores = new LinkedHashMap<>(), needUnits = new HashMap<>();
	final Map<String, Shopper> shoppers = new HashMap<>(); // by lower-case e-mail
	final Map<String, Shopper> sessions = new HashMap<>(); // by shopperCtx
	final Map<String, JSONObject> tickets = new HashMap<>(); // past trips by id
	final Map<String, String> mails = new HashMap<>(); // last mail sent to each address
	final Set<String> images = new HashSet<>(); // picture paths the catalogue names
	String base = "http://localhost:8085/";
	private final SecureRandom random = new SecureRandom();
	private int serial = 1000;

	StoreState(JSONObject cat) throws JSONException {
		this.cat = cat;
		index(cat.getJSONArray("products"), products, "imageUrl");
		index(cat.getJSONArray("stores"), stores, "thumbnail");
		index(cat.getJSONArray("needUnits"), needUnits, null);
		JSONArray promotions = cat.getJSONArray("promotions");
		for (int i = 0; i < promotions.length(); i++) {
			images.add(promotions.getJSONObject(i).getString("imageUrl"));
		}
		for (JSONObject p : products.values()) {
			if (p.has("offer")) {
				images.add(p.getJSONObject("offer").getString("imageUrl"));
			}
		}
	}

	private void index(JSONArray a, Map<String, JSONObject> into, String image) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			into.put(o.getString("code"), o);
			if (image != null) {
				images.add(o.getString(image));
			}
		}
	}

	/** The reply to one call: {"errors": [], ...} or {"errors": [{"code", "message"}]}. */
	JSONObject reply(String path, Map<String, String> q, JSONObject body) {
		JSONObject r = obj("errors", new JSONArray());
		try {
			serve(path, q, body, r);
		} catch (Fail f) {
			r = obj("errors", new JSONArray().put(obj("code", f.code, "message", f.getMessage())));
			if (f.customer != null) {
				put(r, "alcampoCustomer", f.customer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = obj("errors", new JSONArray().put(obj("code", GENERIC, "message", e.toString())));
		}
		return r;
	}

	private void serve(String path, Map<String, String> q, JSONObject body, JSONObject r) throws Exception {
		switch (path) {
		case "shopper/GetShopperState": shopperState(q, r); break;
		case "registration/ConnectShopper": connect(q, r); break;
		case "registration/RegisterShopper": register(q); break;
		case "registration/UpdateShopperInfos": update(q); break;
		case "registration/CancelShopper": cancel(session(q)); break;
		case "registration/ResetShopperCredentials": reset(byEmail(q)); break;
		case "registration/SendNewActivationLink": sendLink(byEmail(q)); break;
		case "parameter/GetMshopSettings":
			session(q);
			r.put("minBatteryLevelParameter", cat.getInt("minBatteryLevelParameter"));
			break;
		case "parameter/GetNeedsUnitList": versioned(q, r, "needsUnits", "needUnits"); break;
		case "parameter/GetDepartmentsList": versioned(q, r, "departments", "departments"); break;
		case "shopper/GetStoreList":
			session(q);
			JSONArray a = new JSONArray();
			for (JSONObject s : stores.values()) {
				a.put(new JSONObject(s, STORE_KEYS));
			}
			r.put("stores", a);
			break;
		case "shopper/GetPromotionsOfTheDay": promotions(q, r, "day"); break;
		case "shopper/GetPromotionsAtEndOfTrip": promotions(q, r, "endOfTrip"); break;
		case "shopper/GetProductInfo": productInfo(q, r); break;
		case "shopper/GetListOfShoppingList":
			JSONArray lists = new JSONArray();
			for (JSONObject l : session(q).lists.values()) {
				lists.put(new JSONObject(l, new String[] {"code", "label", "version"}));
			}
			r.put("shoppingList", lists);
			break;
		case "shopper/GetShoppingListItem":
			JSONObject l = list(session(q), q.get("code"));
			r.put("label", l.get("label")).put("items", l.get("items")).put("version", l.get("version"));
			break;
		case "shopper/UpdateShoppingList": updateList(body, r); break;
		case "shopper/GetListOfHistorics": historics(q, r); break;
		case "shopper/GetHistoricItem": r.put("basket", historic(session(q), q.get("item")).get("basket")); break;
		case "shopper/GetTripState": tripState(session(q), r); break;
		case "trip/GetShopperBasket":
			Trip t = trip(session(q), false);
			r.put("basket", basket(t)).put("store", new JSONObject(t.store, STORE_KEYS));
			break;
		case "trip/AddProductByQuantity":
		case "trip/AddProduct":
		case "trip/SubstractProduct":
		case "trip/SetProductQuantity":
		case "trip/DeleteProduct": change(path, q, r); break;
		case "trip/CancelCurrentTrip": session(q).trip = null; break;
		case "trip/EndOfTrip": endOfTrip(q, r); break;
		case "trip/RequiresAssistance": assistance(q, r); break;
		// The store's side: the activation link, the entrance terminal, staff and the till.
		case "registration/NotifyActivation": byEmail(q).active = true; break;
		case "trip/StartTrip": startTrip(q, r); break;
		case "trip/ResumeTrip": staff(session(q), r, TRIP_STARTED, SUSPENDED); break;
		case "trip/RequestAudit": staff(session(q), r, null, SUSPENDED, TRIP_STARTED, QUESTION_MARK).audit = true; break;
		case "trip/EndAssistance": staff(session(q), r, WAITING_TO_PAY, WAITING_ASSISTANCE, AUDIT_REQUIRED).audit = false; break;
		case "trip/Pay": pay(session(q), r); break;
		default: throw new Fail(GENERIC, "Servicio desconocido: " + path);
		}
	}

	// ---- Shoppers and sessions

	private void shopperState(Map<String, String> q, JSONObject r) throws Exception {
		Shopper s = byEmail(q);
		String password = q.get("password");
		if (password != null && !password.isEmpty() && !password.equalsIgnoreCase(s.password)) {
			throw new Fail("AUTHENTICATION_ERROR", "Contrasena incorrecta");
		}
		if (q.get("lang") != null) {
			s.lang = q.get("lang");
		}
		r.put("status", status(s)).put("shopperCtx", ctx(s));
		put(r, "store", s.trip == null ? null : new JSONObject(s.trip.store, STORE_KEYS));
		r.put("updateRequired", older(q.get("versionParam"), cat.getString("minAppVersion"))).put("lang", s.lang);
	}

	private void connect(Map<String, String> q, JSONObject r) throws Exception {
		String email = lower(q.get("email"));
		Shopper s = shoppers.get(email);
		if (s == null) {
			JSONArray known = cat.getJSONArray("storeCustomers");
			for (int i = 0; i < known.length(); i++) {
				if (known.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
					Fail f = new Fail("REGISTERED_IN_ALCAMPO", "Cliente de la tienda sin alta en la aplicacion");
					f.customer = known.getJSONObject(i);
					throw f;
				}
			}
			throw new Fail(UNKNOWN_EMAIL, "Correo desconocido: " + email);
		}
		if (!s.password.equalsIgnoreCase(q.get("password"))) {
			throw new Fail("AUTHENTICATION_ERROR", "Contrasena incorrecta");
		}
		if (!s.active && System.currentTimeMillis() - s.linkSent > LINK_MS) {
			throw new Fail("SHOPPER_NOT_YET_ACCEPTED", "Cuenta sin activar y enlace caducado");
		}
		if (q.get("lang") != null) {
			s.lang = q.get("lang");
		}
		r.put("status", status(s)).put("shopper_infos", s.infos);
	}

	private void register(Map<String, String> q) throws Exception {
		String email = lower(q.get("email"));
		if (email.isEmpty()) {
			throw new Fail(GENERIC, "Falta el correo");
		} else if (shoppers.containsKey(email)) {
			throw new Fail("ACCOUNT_ALREADY_EXISTS", "Ya existe una cuenta con " + email);
		}
		checkDocument(q, "idDocumentType", "idDocumentNo", null);
		Shopper s = new Shopper();
		s.password = value(q, "password");
		s.infos = infos(q, email, "idDocumentType", "idDocumentNo", String.valueOf(++serial));
		s.lang = q.getOrDefault("lang", s.lang);
		shoppers.put(email, s);
		sendLink(s);
	}

	private void update(Map<String, String> q) throws Exception {
		Shopper s = session(q);
		String id = s.infos.getString("id"), email = lower(q.get("email"));
		if (!value(q, "idShopper").isEmpty() && !id.equals(q.get("idShopper"))) {
			throw new Fail("SHOPPER_UNFOUND", "Cliente desconocido: " + q.get("idShopper"));
		}
		email = email.isEmpty() ? s.infos.getString("email") : email;
		if (shoppers.containsKey(email) && shoppers.get(email) != s) {
			throw new Fail("ACCOUNT_ALREADY_EXISTS", "Ya existe una cuenta con " + email);
		}
		checkDocument(q, "docType", "idNumber", s);
		shoppers.remove(s.infos.getString("email"));
		s.infos = infos(q, email, "docType", "idNumber", id);
		shoppers.put(email, s);
		if (!value(q, "password").isEmpty()) {
			s.password = q.get("password");
		}
	}

	private JSONObject infos(Map<String, String> q, String email, String typeKey, String numberKey, String id) {
		return obj("email", email, "firstname", value(q, "firstname"), "secondLastName", value(q, "secondLastName"),
				"lastname", value(q, "lastname"), "postalCode", value(q, "postalCode"), "docType", value(q, typeKey),
				"idNumber", value(q, numberKey).toUpperCase(), "birthDate", value(q, "birthDate"),
				"hasLoyaltyCard", value(q, "hasLoyaltyCard"), "acceptMarketingMessage", value(q, "acceptMarketingMessage"), "id", id);
	}

	private void checkDocument(Map<String, String> q, String typeKey, String numberKey, Shopper self) throws Exception {
		String type = value(q, typeKey), number = value(q, numberKey).trim().toUpperCase();
		if (!validDocument(type, number)) {
			throw new Fail("INVALID_ID_DOCUMENT_NUMBER", "Documento no valido: " + number);
		}
		for (Shopper other : shoppers.values()) {
			if (other != self && other.infos.getString("idNumber").equals(number)) {
				throw new Fail("ID_DOC_NO_ALREADY_IN_USE", "Documento ya registrado: " + number);
			}
		}
	}

	/** 1 NIF and 2 NIE: number and check letter; 3 CIF and 4 passport: their shape only. */
	static boolean validDocument(String type, String n) {
		if ("2".equals(type)) {
			if (n.isEmpty() || "XYZ".indexOf(n.charAt(0)) < 0) {
				return false;
			}
			n = "XYZ".indexOf(n.charAt(0)) + n.substring(1);
		} else if ("3".equals(type)) {
			return n.matches("[ABCDEFGHJNPQRSUVW]\\d{7}[0-9A-J]");
		} else if (!"1".equals(type)) {
			return "4".equals(type) && n.matches("[A-Z0-9]{5,20}");
		}
		return n.matches("\\d{8}[A-Z]") && "TRWAGMYFPDXBNJZSQVHLCKE".charAt(Integer.parseInt(n.substring(0, 8)) % 23) == n.charAt(8);
	}

	private void cancel(Shopper s) throws JSONException {
		shoppers.remove(s.infos.getString("email"));
		sessions.remove(s.ctx);
	}

	private void reset(Shopper s) throws JSONException {
		String password = token(10).toLowerCase();
		s.password = md5(password);
		mail(s, "Nueva contrasena: " + password);
	}

	void sendLink(Shopper s) throws JSONException {
		s.linkSent = System.currentTimeMillis();
		mail(s, "Active su cuenta: " + base + "ws/registration/NotifyActivation?email="
				+ URLEncoder.encode(s.infos.getString("email"), StandardCharsets.UTF_8));
	}

	private void mail(Shopper s, String text) throws JSONException {
		mails.put(s.infos.getString("email"), text);
		System.out.println("[storeservice] mail to " + s.infos.getString("email") + ": " + text);
	}

	Shopper byEmail(Map<String, String> q) {
		Shopper s = shoppers.get(lower(q.get("email")));
		if (s == null) {
			throw new Fail(UNKNOWN_EMAIL, "Correo desconocido: " + q.get("email"));
		}
		return s;
	}

	Shopper session(Map<String, String> q) {
		Shopper s = sessions.get(q.get("shopperCtx"));
		if (s == null) {
			throw new Fail(CTX_EXPIRED, "Sesion caducada o desconocida");
		}
		return s;
	}

	/** The shopper's session token, made on first need: letters and digits, URL-safe and printable as a barcode. */
	String ctx(Shopper s) {
		if (s.ctx == null) {
			s.ctx = token(16);
			sessions.put(s.ctx, s);
		}
		return s.ctx;
	}

	private String token(int length) {
		StringBuilder b = new StringBuilder();
		while (b.length() < length) {
			b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		}
		return b.toString();
	}

	private JSONObject status(Shopper s) {
		return obj("code", !s.active ? WAITING_ACTIVATION : s.trip == null ? OUT_OF_TRIP : s.trip.status);
	}

	// ---- Catalogue: need units, departments, stores, promotions, products

	private void versioned(Map<String, String> q, JSONObject r, String key, String catKey) throws Exception {
		session(q);
		int version = cat.getInt("version");
		r.put("version", version).put(key, number(q.get("version"), 0) < version ? cat.getJSONArray(catKey) : new JSONArray());
	}

	private void promotions(Map<String, String> q, JSONObject r, String kind) throws Exception {
		session(q);
		String store = store(q.get("storeCode")).getString("code");
		JSONArray all = cat.getJSONArray("promotions"), a = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (p.getString("kind").equals(kind) && p.getString("store").equals(store)) {
				JSONObject o = new JSONObject(p, new String[] {"codePromo", "imageUrl"});
				put(o, "productCode", p.opt("productCode")); // none: JSON null, which the app reads as "null"
				a.put(o);
			}
		}
		r.put("promotions", a);
	}

	JSONObject store(String code) {
		if (!stores.containsKey(code)) {
			throw new Fail(GENERIC, "Tienda desconocida: " + code);
		}
		return stores.get(code);
	}

	private void productInfo(Map<String, String> q, JSONObject r) throws Exception {
		Trip t = session(q).trip;
		JSONObject p = product(q.get("codeValue"), t == null ? null : t.store);
		r.put("product", productJson(p)).put("descriptionHtml", p.getString("descriptionHtml"));
		r.put("addAllowed", t != null && TRIP_STARTED.equals(t.status));
	}

	/** Codes as the app sends them: digits left-padded to 13 (EAN-8 "00000"+8, UPC-A "0"+12, manual 8/10/13/15). */
	static String normalise(String code) {
		String c = code == null ? "" : code.trim();
		if (!c.matches("\\d+")) {
			return c;
		}
		c = c.replaceFirst("^0+", "");
		return c.length() >= 13 ? c : "0000000000000".substring(c.length()) + c;
	}

	private JSONObject product(String code, JSONObject store) throws JSONException {
		JSONObject p = products.get(normalise(code));
		if (p == null) {
			throw new Fail(NOT_IN_DATABASE, "Producto desconocido: " + code);
		}
		JSONArray assortment = store == null ? new JSONArray() : store.getJSONArray("assortment");
		boolean sold = store == null;
		for (int i = 0; i < assortment.length(); i++) {
			sold |= assortment.getString(i).equals(p.getString("code"));
		}
		if (!sold) {
			throw new Fail(NOT_IN_STORE, p.getString("label") + " no se vende en " + store.getString("label"));
		}
		return p;
	}

	private JSONObject productJson(JSONObject p) throws JSONException {
		return obj("code", obj("codeType", "EAN13", "codeValue", p.getString("code")), "label", p.getString("label"),
				"price", p.getString("price"), "imageUrl", p.getString("imageUrl"), "needUnit", needUnits.get(p.getString("needUnit")));
	}

	// ---- Shopping lists

	private JSONObject list(Shopper s, String code) {
		if (!s.lists.containsKey(code)) {
			throw new Fail(UNKNOWN_LIST, "Lista desconocida: " + code);
		}
		return s.lists.get(code);
	}

	private void updateList(JSONObject body, JSONObject r) throws Exception {
		if (body == null) {
			throw new Fail(GENERIC, "Se espera un cuerpo JSON");
		}
		Shopper s = session(Map.of("shopperCtx", body.optString("shopperCtx")));
		JSONObject in = body.has("list") ? body.getJSONObject("list") : new JSONObject(), l;
		String action = body.optString("action");
		if (action.equals("CREATE")) {
			l = obj("code", "L" + (++serial), "version", 0);
			s.lists.put(l.getString("code"), l);
		} else if (action.equals("UPDATE") || action.equals("REMOVE")) {
			l = list(s, in.optString("code"));
		} else {
			throw new Fail(GENERIC, "Accion desconocida: " + action);
		}
		if (action.equals("REMOVE")) {
			s.lists.remove(l.getString("code"));
		} else {
			l.put("label", in.optString("label", l.optString("label"))).put("items", items(body.optJSONArray("items")));
		}
		l.put("version", l.getInt("version") + 1);
		r.put("code", l.get("code")).put("version", l.get("version"));
	}

	/** List items from the app's request shape to the reply shape (barcode and needsUnit objects always present). */
	private JSONArray items(JSONArray in) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject item = in.getJSONObject(i), b = item.optJSONObject("barcode");
			JSONObject unit = needUnits.get(item.optString("needUnit"));
			out.put(obj("itemType", item.opt("itemType"),
					"barcode", obj("codeType", b == null ? null : b.opt("codeType"), "codeValue", b == null ? null : b.opt("codeValue")),
					"freeform", item.optString("freeform"),
					"needsUnit", unit != null ? unit : obj("code", "", "label", "", "department", "000000")));
		}
		return out;
	}

	// ---- Past trips

	private void historics(Map<String, String> q, JSONObject r) throws Exception {
		List<JSONObject> all = session(q).historics;
		JSONArray a = new JSONArray();
		for (int i = all.size() - 1; i >= 0 && a.length() < number(q.get("limit"), Integer.MAX_VALUE); i--) {
			a.put(new JSONObject(all.get(i), new String[] {"id", "store", "dateHeure", "total", "ticket"}));
		}
		r.put("historics", a);
	}

	private JSONObject historic(Shopper s, String id) throws JSONException {
		for (JSONObject h : s.historics) {
			if (h.getString("id").equals(id)) {
				return h;
			}
		}
		throw new Fail(GENERIC, "Compra desconocida: " + id);
	}

	// ---- Trips and baskets

	private Trip trip(Shopper s, boolean open) {
		if (s.trip == null || open && !s.trip.status.equals(TRIP_STARTED)) {
			throw new Fail(BASKET_EXPIRED, "No hay compra abierta");
		}
		return s.trip;
	}

	private void tripState(Shopper s, JSONObject r) throws JSONException {
		r.put("status", status(s));
		if (s.trip != null) {
			r.put("store", new JSONObject(s.trip.store, STORE_KEYS));
		}
		String surname = s.infos.getString("lastname") + " " + s.infos.getString("secondLastName");
		r.put("shopper", obj("firstname", s.infos.getString("firstname"), "surname", surname.trim()));
	}

	private void change(String path, Map<String, String> q, JSONObject r) throws Exception {
		Trip t = trip(session(q), true);
		JSONObject p = product(q.get("codeValue"), t.store);
		String code = p.getString("code");
		boolean add = path.startsWith("trip/Add");
		if (!add && !t.lines.containsKey(code)) {
			throw new Fail(NOT_IN_BASKET, p.getString("label") + " no esta en la cesta");
		}
		int n = t.lines.getOrDefault(code, 0);
		switch (path) {
		case "trip/AddProductByQuantity": n += quantity(q, 1); break;
		case "trip/AddProduct": n++; break;
		case "trip/SubstractProduct": n--; break;
		case "trip/SetProductQuantity": n = quantity(q, 0); break;
		default: n = 0;
		}
		if (n > 0) {
			t.lines.put(code, n);
		} else {
			t.lines.remove(code);
		}
		r.put("basket", basket(t));
		if (add && p.has("offer")) {
			JSONObject o = p.getJSONObject("offer");
			r.put("offer", obj("productCode", code, "imageUrl", o.getString("imageUrl"), "description", o.getString("description")));
		}
	}

	private static int quantity(Map<String, String> q, int min) {
		int n = number(q.get("quantity"), -1);
		if (n < min) {
			throw new Fail(GENERIC, "Cantidad no valida: " + q.get("quantity"));
		}
		return n;
	}

	/** Basket lines in cents: price = unit price x quantity; discountedPrice -1 unless the product's offer applies. */
	JSONArray basket(Trip t) throws JSONException {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Integer> line : t.lines.entrySet()) {
			JSONObject p = products.get(line.getKey()), offer = p.optJSONObject("offer");
			int n = line.getValue(), unit = p.getInt("price"), discounted = -1;
			if (offer != null && n >= offer.getInt("every")) {
				discounted = unit * n - (n / offer.getInt("every")) * unit * offer.getInt("percentOff") / 100;
			}
			a.put(obj("product", productJson(p), "quantity", n, "price", unit * n, "discountedPrice", discounted));
		}
		return a;
	}

	private void endOfTrip(Map<String, String> q, JSONObject r) throws Exception {
		Shopper s = session(q);
		Trip t = trip(s, true);
		if (!cat.getString("checkoutCode").equalsIgnoreCase(value(q, "codeValue").trim())) {
			throw new Fail(GENERIC, "Codigo de caja no valido: " + q.get("codeValue"));
		}
		t.status = QUESTION_MARK; // basket frozen; the shopper says next whether help is needed
		r.put("status", status(s));
	}

	private void assistance(Map<String, String> q, JSONObject r) throws Exception {
		Shopper s = session(q);
		Trip t = trip(s, false);
		if (t.status.equals(TRIP_STARTED) || t.status.equals(SUSPENDED)) {
			throw new Fail(GENERIC, "La compra no se ha cerrado en caja");
		}
		t.status = t.audit ? AUDIT_REQUIRED : "true".equalsIgnoreCase(q.get("demand")) ? WAITING_ASSISTANCE : WAITING_TO_PAY;
		r.put("status", status(s));
	}

	private void startTrip(Map<String, String> q, JSONObject r) throws Exception {
		Shopper s = session(q);
		if (!s.active) {
			throw new Fail("SHOPPER_NOT_YET_ACCEPTED", "Cuenta sin activar");
		} else if (s.trip != null) {
			throw new Fail(GENERIC, "Ya hay una compra en curso: " + s.trip.status);
		}
		Trip t = new Trip();
		t.store = store(q.get("storeCode"));
		t.status = "true".equalsIgnoreCase(q.get("suspended")) ? SUSPENDED : TRIP_STARTED;
		s.trip = t;
		r.put("status", status(s));
	}

	/** A staff step on the trip: allowed from the given statuses, moves it to the new one (null keeps it). */
	private Trip staff(Shopper s, JSONObject r, String to, String... from) throws JSONException {
		for (String f : from) {
			if (s.trip != null && s.trip.status.equals(f)) {
				s.trip.status = to == null ? f : to;
				r.put("status", status(s));
				return s.trip;
			}
		}
		throw new Fail(GENERIC, "No permitido con la compra en estado " + status(s).getString("code"));
	}

	/** The till takes payment: the trip ends and becomes a past trip with its basket and receipt. */
	private void pay(Shopper s, JSONObject r) throws JSONException {
		staff(s, r, OUT_OF_TRIP, WAITING_TO_PAY);
		JSONArray basket = basket(s.trip);
		int total = 0;
		for (int i = 0; i < basket.length(); i++) {
			JSONObject line = basket.getJSONObject(i);
			total += line.getInt("discountedPrice") != -1 ? line.getInt("discountedPrice") : line.getInt("price");
		}
		String id = "T" + (++serial);
		JSONObject h = obj("id", id, "store", new JSONObject(s.trip.store, STORE_KEYS), "dateHeure", String.valueOf(System.currentTimeMillis()),
				"total", String.valueOf(total), "ticket", "ticket/" + id + ".pdf", "basket", basket);
		s.historics.add(h);
		tickets.put(id, h);
		s.trip = null;
		r.put("status", status(s)).put("historic", h);
	}

	// ---- Text of the PDFs

	/** The receipt of a past trip, or null if there is none with this id. */
	List<String> receipt(String id) throws JSONException {
		JSONObject h = tickets.get(id);
		if (h == null) {
			return null;
		}
		List<String> lines = new ArrayList<>();
		lines.add("Ticket " + id + " - " + h.getJSONObject("store").getString("label"));
		lines.add(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(Long.parseLong(h.getString("dateHeure")))));
		JSONArray basket = h.getJSONArray("basket");
		for (int i = 0; i < basket.length(); i++) {
			JSONObject line = basket.getJSONObject(i);
			int discounted = line.getInt("discountedPrice");
			lines.add(line.getInt("quantity") + " x " + line.getJSONObject("product").getString("label") + "   "
					+ euros(line.getInt("price")) + (discounted == -1 ? "" : "  oferta " + euros(discounted)));
		}
		lines.add("Total: " + euros(Integer.parseInt(h.getString("total"))));
		return lines;
	}

	/** A store's promotion catalogue for a known session, or null (unknown store or session, or no catalogue). */
	List<String> catalogue(String storeCode, String ctx) throws JSONException {
		JSONObject store = stores.get(storeCode);
		if (store == null || !store.getBoolean("hasPromoCatalog") || !sessions.containsKey(ctx)) {
			return null;
		}
		List<String> lines = new ArrayList<>();
		lines.add("Catalogo de ofertas - " + store.getString("label"));
		JSONArray assortment = store.getJSONArray("assortment");
		for (int i = 0; i < assortment.length(); i++) {
			JSONObject p = products.get(assortment.getString(i)), o = p.optJSONObject("offer");
			lines.add(p.getString("label") + "   " + euros(p.getInt("price"))
					+ (o == null ? "" : "   " + o.getString("description").replaceAll("<[^>]*>", "")));
		}
		return lines;
	}

	// ---- Helpers

	/** A JSON object from key/value pairs; a null value is written as JSON null. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String value(Map<String, String> q, String key) {
		return q.getOrDefault(key, "");
	}

	private static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** True when the app's version is below the lowest one the service accepts. */
	private static boolean older(String version, String min) {
		String[] v = (version == null ? min : version).split("\\."), m = min.split("\\.");
		for (int i = 0; i < m.length; i++) {
			int a = i < v.length ? number(v[i], 0) : 0, b = number(m[i], 0);
			if (a != b) {
				return a < b;
			}
		}
		return false;
	}

	private static String euros(int cents) {
		return String.format("%d,%02d EUR", cents / 100, cents % 100);
	}

	static String md5(String text) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
