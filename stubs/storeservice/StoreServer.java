/*
 * Stand-in for the store's web service, which can't be had here: a small HTTP server on 127.0.0.1
 * (port from the system property storeservice.port, default 8085). Under ws/ it answers every path
 * the app calls and the store's side (StoreState); beside them it serves the shopper's barcodes
 * (barcode/<shopperCtx> for the entrance, autoescaneo-<shopperCtx> for a self-scanning terminal,
 * drawn with zxing's writer), plain one-colour pictures for the catalogue's image paths, and the
 * receipt (ticket/<id>.pdf) and store catalogue (ws/catalogue/<storeCode>/<shopperCtx>) PDFs.
 * Run: java -cp <classes>:<android-all jar>:<zxing core 1.7 jar> storeservice.StoreServer
 * Tests: StoreServer server = StoreServer.start(8085); ... server.stop();
 */
package storeservice;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StoreServer implements HttpHandler {
	private final HttpServer http;
	private final StoreState state;

	public static void main(String[] args) throws Exception {
		StoreServer server = start(Integer.getInteger("storeservice.port", 8085));
		System.out.println("[storeservice] listening on http://localhost:" + server.port() + "/ (services under ws/)");
	}

	/** Loads the catalogue and listens on 127.0.0.1:port (0 picks a free port). */
	public static StoreServer start(int port) throws Exception {
		return new StoreServer(port);
	}

	private StoreServer(int port) throws Exception {
		InputStream in = StoreServer.class.getResourceAsStream("catalogue.json");
		if (in == null) {
			in = new FileInputStream(System.getProperty("storeservice.catalogue", "stubs/storeservice/catalogue.json"));
		}
		try (InputStream catalogue = in) {
			state = new StoreState(new JSONObject(new String(catalogue.readAllBytes(), StandardCharsets.UTF_8)));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this);
		http.start();
		state.base = "http://localhost:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	// ---- Java side for tests (the same steps as the paths). The store-side steps throw
	// IllegalStateException("CODE: message") when the service refuses them.

	/** Any path under ws/ (e.g. "shopper/GetTripState") with its query parameters: the whole reply. */
	public synchronized JSONObject call(String path, Map<String, String> params) {
		return state.reply(path, params, null);
	}

	/** The activation link: ws/registration/NotifyActivation?email= */
	public void activate(String email) {
		must("registration/NotifyActivation", "email", email);
	}

	/** The entrance terminal: ws/trip/StartTrip?shopperCtx=&storeCode=[&suspended=true] */
	public void startTrip(String shopperCtx, String storeCode, boolean suspended) {
		must("trip/StartTrip", "shopperCtx", shopperCtx, "storeCode", storeCode, "suspended", String.valueOf(suspended));
	}

	/** Staff start a suspended trip: ws/trip/ResumeTrip?shopperCtx= */
	public void resumeTrip(String shopperCtx) {
		must("trip/ResumeTrip", "shopperCtx", shopperCtx);
	}

	/** Staff want an audit at the end of this trip: ws/trip/RequestAudit?shopperCtx= */
	public void requestAudit(String shopperCtx) {
		must("trip/RequestAudit", "shopperCtx", shopperCtx);
	}

	/** Staff end the assistance or audit (then WAITING_TO_PAY): ws/trip/EndAssistance?shopperCtx= */
	public void endAssistance(String shopperCtx) {
		must("trip/EndAssistance", "shopperCtx", shopperCtx);
	}

	/** The till takes payment: ws/trip/Pay?shopperCtx= ; returns the id of the new past trip. */
	public String pay(String shopperCtx) {
		return must("trip/Pay", "shopperCtx", shopperCtx).optJSONObject("historic").optString("id");
	}

	/** The shopper's current shopperCtx (made if none), or null for an unknown e-mail. */
	public synchronized String ctxOf(String email) {
		StoreState.Shopper s = state.shoppers.get(email.toLowerCase());
		return s == null ? null : state.ctx(s);
	}

	/** Ends a session: later calls with this shopperCtx answer SHOPPER_CTX_EXPIRED. */
	public synchronized void expire(String shopperCtx) {
		StoreState.Shopper s = state.sessions.remove(shopperCtx);
		if (s != null) {
			s.ctx = null;
		}
	}

	/** Makes the activation link of a shopper older than its validity (login then answers SHOPPER_NOT_YET_ACCEPTED). */
	public synchronized void expireActivationLink(String email) {
		state.shoppers.get(email.toLowerCase()).linkSent = 0;
	}

	/** The last mail the service sent to this address (activation link, new password), or null. */
	public synchronized String mail(String email) {
		return state.mails.get(email.toLowerCase());
	}

	private synchronized JSONObject must(String path, String... kv) {
		Map<String, String> q = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			q.put(kv[i], kv[i + 1]);
		}
		JSONObject r = state.reply(path, q, null);
		JSONObject error = r.optJSONArray("errors").optJSONObject(0);
		if (error != null) {
			throw new IllegalStateException(error.optString("code") + ": " + error.optString("message"));
		}
		return r;
	}

	// ---- HTTP

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring(1), type = "image/png";
		byte[] out;
		try {
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String form = x.getRequestHeaders().getFirst("Content-Type");
			if (form != null && form.startsWith("application/x-www-form-urlencoded")) {
				q.putAll(query(body));
			}
			synchronized (this) {
				if (path.startsWith("ws/catalogue/") || path.startsWith("ticket/")) {
					type = "application/pdf";
					String[] s = path.split("/");
					List<String> text = s[0].equals("ticket") ? state.receipt(s[1].replace(".pdf", ""))
							: s.length == 4 ? state.catalogue(s[2], s[3]) : null;
					out = text == null ? null : pdf(text);
				} else if (path.startsWith("barcode/") || path.startsWith("autoescaneo-")) {
					String ctx = path.replaceFirst("^(barcode/|autoescaneo-)", "");
					out = state.sessions.containsKey(ctx)
							? barcode(ctx, path.startsWith("barcode/") ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE) : null;
				} else if (state.images.contains(path.replaceFirst("^ws/", ""))) {
					out = picture(path.replaceFirst("^ws/", ""));
				} else if (path.startsWith("ws/")) {
					type = "application/json";
					JSONObject json = body.startsWith("{") ? new JSONObject(body) : null;
					out = state.reply(path.substring(3), q, json).toString().getBytes(StandardCharsets.UTF_8);
				} else {
					out = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			type = "text/plain";
			out = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) {
			x.getResponseBody().write(out);
		}
		x.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	// ---- Pictures and PDFs

	private static byte[] barcode(String text, BarcodeFormat format) throws Exception {
		BitMatrix m = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 240 : 400, 160);
		BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		return png(image);
	}

	/** A plain placeholder: one solid colour, picked from the picture's path. */
	private static byte[] picture(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Math.floorMod(path.hashCode(), 360) / 360f, 0.55f, 0.85f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		return png(image);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A one-page PDF showing the lines in Helvetica (accents dropped). */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td");
		for (String line : lines) {
			String plain = Normalizer.normalize(line, Normalizer.Form.NFKD).replaceAll("[^\\x20-\\x7e]", "");
			text.append(" (").append(plain.replaceAll("([()\\\\])", "\\\\$1")).append(") '");
		}
		text.append(" ET");
		String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
