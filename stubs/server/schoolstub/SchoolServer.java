/*
 * SchoolServer: a stand-in for the school's back end, used only for local runs and tests.
 *
 * The real services behind prod.school-records.example, api.payments-backend.example,
 * api.school.example and api.example are not available, so this small server answers the same
 * paths with the same field names the app reads and sends (including the app's own spellings
 * "Frist_Name", "State_Provice_Region" and "Trasaction_Type"). Only the path and query of a URL
 * matter; the host part is ignored. It is NOT the real service: all data lives in memory, is
 * seeded from stubs/school-data.json at start, and is lost when the server stops. Nothing is sent
 * to any payment provider; payment calls are only recorded in the "payments" table.
 *
 * Uses only the JDK (com.sun.net.httpserver, bound to 127.0.0.1) and org.json. The code is written
 * so it compiles and runs against both the standalone org.json jar and Android's org.json (as in
 * Robolectric's android-all jar), where JSONException is a checked exception.
 *
 * Run: java -cp <classes>:<org.json jar> schoolstub.SchoolServer [port] [dataFile]
 */
package schoolstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SchoolServer {

    /** Fixed application id used in card payment order references: "APP123-<ref>-<paymentId>". */
    public static final String CARD_APP_ID = "APP123";

    private static final String[] STUDENT_FIELDS = {"Frist_Name", "Middle_Name", "Last_Name", "Gender",
            "Student_Identifier", "Student_Image", "School_Name", "School_Identifier", "School_Generated_Id",
            "Classroom_Identifier", "Classroom_Name", "Identification_Card_Image_S3_URL", "QR_Code_Image_S3_URL"};
    private static final String[] PROFILE_FIELDS = {"Student_Identifier", "Frist_Name", "Middle_Name", "Last_Name",
            "Gender", "Date_Of_Birth", "Classroom_Name", "Sport_Interest", "Music_Interest", "Other_Interest_1",
            "Other_Interest_2", "Health_Needs", "Health_Needs_Detail", "Student_Image", "School_Generated_Id",
            "Admission_Date"};
    private static final String[] PROFILE_EDITABLE = {"Sport_Interest", "Music_Interest", "Other_Interest_1",
            "Other_Interest_2", "Health_Needs", "Health_Needs_Detail", "Student_Image"};
    private static final String[] PUDO_FIELDS = {"Responsible_Person_Status", "Pick_Up_Drop_Off_Type",
            "Pick_Up_Drop_Off_Start_Date", "Pick_Up_Drop_Off_End_Date", "Responsible_Person_Card",
            "Responsible_Person_Card_Type", "Pass_Code", "Responsible_Person_Picture", "Student_Identifier"};
    private static final String[] TABLES = {"schools", "users", "students", "legal_guardians",
            "responsible_persons", "service_providers", "bank_accounts", "invoice_items", "currencies",
            "account_types", "payments", "id_cards", "responsible_person_id_cards"};

    private final HttpServer http;
    private final JSONObject db;
    private final Map<String, JSONObject> lastBodies = new HashMap<>();
    private int nextPaymentId = 5001;

    /** Thrown inside a handler to answer with a status code and {"message": ...}. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private SchoolServer(HttpServer http, JSONObject db) {
        this.http = http;
        this.db = db;
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port), seeded from dataFile. */
    public static SchoolServer start(int port, String dataFile) throws IOException {
        JSONObject db;
        try {
            db = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            for (String t : TABLES) {
                if (db.optJSONArray(t) == null) db.put(t, new JSONArray());
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read seed data " + dataFile + ": " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SchoolServer server = new SchoolServer(http, db);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live in-memory table (null for an unknown name); changes made by requests show here. */
    public synchronized JSONArray table(String name) {
        return db.optJSONArray(name);
    }

    /** The last JSON body received on a path such as "/mtn_mobile_money", or null if none. */
    public synchronized JSONObject lastBody(String path) {
        return lastBodies.get(path);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String data = args.length > 1 ? args[1] : "stubs/school-data.json";
        SchoolServer s = start(port, data);
        System.out.println("SchoolServer (stand-in back end) listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject body = null;
            if (method.equals("POST") || method.equals("PUT")) {
                body = readBody(ex);
                lastBodies.put(path, body);
            }
            out = route(method, path, q, body, ex).toString();
        } catch (HttpError e) {
            code = e.code;
            out = message(e.getMessage()).toString();
        } catch (Exception e) {
            code = 500;
            out = "{\"message\": \"Internal error in stub: " + e.toString().replace("\"", "'") + "\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String m, String path, Map<String, String> q, JSONObject body, HttpExchange ex)
            throws Exception {
        String[] seg = path.substring(1).split("/");
        String key = m + " " + path;
        switch (key) {
            case "GET /token": return token(ex.getRequestHeaders().getFirst("Authorization"));
            case "GET /student": return students(q);
            case "POST /id_card": return idCards(body);
            case "GET /legal_guardian": return guardians(q.get("email_address"));
            case "GET /responsible_person": return persons(q);
            case "PUT /pick_up_drop_off": return updatePerson(body);
            case "POST /responsible_person_id_card": return personIdCards(body);
            case "GET /service_provider": return serviceProviders(q);
            case "GET /school/school_bank_account": return rowsOfSchool("bank_accounts", q);
            case "GET /transaction/school_invoice_items": return rowsOfSchool("invoice_items", q);
            case "GET /transaction/currencies": return rowsOfSchool("currencies", q);
            case "GET /school/account_types": return accountTypes(q);
            case "POST /mtn_mobile_money":
                return recordPayment(path, body, "MTN mobile money transaction initiated...waiting for response from mtn.");
            case "POST /paid_services_interpay":
                return recordPayment(path, body, "Transaction initiated...waiting for response from Interpay.");
            case "POST /paid_services_vodafone":
                return recordPayment(path, body, "Transaction initiated. Waiting for response from Vodafone");
            case "POST /paid_services_airteltigo":
                return recordPayment(path, body, "Transaction initiated. Waiting for response from AirtelTigo");
            case "POST /paid_service_cardpaymentcc": return startCardPayment(path, body);
            case "PUT /paid_services_cardpaymentcc": return updateCardPayment(body);
            case "POST /interpay_callback": return interpayCallback(body);
            default:
                break;
        }
        if (seg.length == 3 && seg[0].equals("student") && seg[2].equals("profile")) {
            JSONObject student = find("students", "Student_Identifier", seg[1], "Student");
            if (m.equals("GET")) return pick(student, PROFILE_FIELDS);
            if (m.equals("PUT")) return updateProfile(student, body);
        }
        if (m.equals("PUT") && seg.length == 3 && seg[0].equals("legal_guardian") && seg[2].equals("update")) {
            return updateGuardian(find("legal_guardians", "Legal_Guardian_Identifier", seg[1], "Legal guardian"), body);
        }
        throw new HttpError(404, "No such endpoint: " + m + " " + path);
    }

    // ---------------------------------------------------------------- login and students

    private JSONObject token(String authorization) throws Exception {
        String email = null, password = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) {
                    email = pair.substring(0, colon);
                    password = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64: treated as wrong credentials
            }
        }
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (email != null && email.equalsIgnoreCase(str(u, "Email")) && password.equals(str(u, "Password"))) {
                JSONArray schools = new JSONArray();
                JSONArray ids = u.optJSONArray("School_Ids");
                for (int k = 0; ids != null && k < ids.length(); k++) {
                    schools.put(new JSONObject().put("School_Identifier", ids.get(k)));
                }
                return new JSONObject()
                        .put("token", UUID.randomUUID().toString())
                        .put("User_Identifier", u.get("User_Identifier"))
                        .put("Mobile_Phone_Number_1", u.opt("Mobile_Phone_Number_1"))
                        .put("User_Full_Name", u.opt("User_Full_Name"))
                        .put("School_Identifier", schools);
            }
        }
        throw new HttpError(401, "Invalid credentials");
    }

    /** By user_id: the user's Student_Ids list in order (repeats kept); else by student_id. */
    private JSONArray students(Map<String, String> q) throws Exception {
        JSONArray ids = new JSONArray();
        if (!q.getOrDefault("user_id", "").isEmpty()) {
            JSONArray listed = find("users", "User_Identifier", q.get("user_id"), "User").optJSONArray("Student_Ids");
            if (listed != null) ids = listed;
        } else if (!q.getOrDefault("student_id", "").isEmpty()) {
            ids.put(q.get("student_id"));
        } else {
            throw new HttpError(400, "user_id or student_id is required");
        }
        String school = q.getOrDefault("school_id", "");
        boolean image = !"0".equals(q.get("image_required"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = findRow("students", "Student_Identifier", String.valueOf(ids.get(i)));
            if (s == null || (!school.isEmpty() && !school.equals(str(s, "School_Identifier")))) continue;
            JSONObject row = pick(s, STUDENT_FIELDS);
            JSONObject sch = findRow("schools", "School_Identifier", str(s, "School_Identifier"));
            row.put("School_Name", sch == null ? JSONObject.NULL : sch.opt("School_Name"));
            if (!image) row.put("Student_Image", JSONObject.NULL);
            out.put(row);
        }
        return out;
    }

    private JSONObject updateProfile(JSONObject student, JSONObject body) throws Exception {
        copyPresent(body, student, PROFILE_EDITABLE);
        return message("Student profile updated");
    }

    /** Records an ID card per student and fills the card/QR links when the student has none. */
    private JSONObject idCards(JSONObject body) throws Exception {
        JSONArray ids = requireArray(body, "Student_Identifier");
        JSONObject[] students = new JSONObject[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            students[i] = find("students", "Student_Identifier", String.valueOf(ids.get(i)), "Student");
        }
        for (JSONObject s : students) {
            String id = str(s, "Student_Identifier");
            if (str(s, "Identification_Card_Image_S3_URL") == null)
                s.put("Identification_Card_Image_S3_URL", "https://files.school.example/IDCARD_" + id + ".png");
            if (str(s, "QR_Code_Image_S3_URL") == null)
                s.put("QR_Code_Image_S3_URL", "https://files.school.example/" + id + ".png");
            db.getJSONArray("id_cards").put(new JSONObject().put("Student_Identifier", s.get("Student_Identifier"))
                    .put("Created_Datetime", LocalDateTime.now().toString()));
        }
        return message("ID card generated for " + students.length + " student(s)");
    }

    // ---------------------------------------------------------------- guardians

    private JSONArray guardians(String email) throws Exception {
        if (email == null || email.isEmpty()) throw new HttpError(400, "email_address is required");
        JSONArray all = db.getJSONArray("legal_guardians"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if (email.equalsIgnoreCase(str(g, "Email_Address_1"))) out.put(copy(g));
        }
        return out;
    }

    /** Stores every sent field except the identifiers; a new Email_Address_1 becomes the login. */
    private JSONObject updateGuardian(JSONObject g, JSONObject body) throws Exception {
        String oldEmail = str(g, "Email_Address_1");
        for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("Legal_Guardian_Identifier") && !k.equals("Person_Identifier") && !k.equals("User_Identifier"))
                g.put(k, body.get(k));
        }
        String newEmail = str(g, "Email_Address_1");
        if (newEmail != null && !newEmail.equals(oldEmail)) {
            JSONObject user = findRow("users", "User_Identifier", str(g, "User_Identifier"));
            if (user != null) user.put("Email", newEmail);
        }
        return message("Legal guardian information has been updated successfully.");
    }

    // ---------------------------------------------------------------- pick-up / drop-off persons

    private JSONArray persons(Map<String, String> q) throws Exception {
        String school = q.getOrDefault("school_id", ""), guardian = q.getOrDefault("legal_guardian_id", "");
        String status = q.getOrDefault("status", ""), allowed = q.getOrDefault("allowed", "");
        String start = q.getOrDefault("start_date", ""), end = q.getOrDefault("end_date", "");
        boolean byDate = !start.isEmpty() && !end.isEmpty();
        LocalDate from = byDate ? date(start) : null, to = byDate ? date(end) : null;
        JSONArray all = db.getJSONArray("responsible_persons"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (!school.isEmpty() && !school.equals(str(p, "School_Identifier"))) continue;
            if (!guardian.isEmpty() && !guardian.equals(str(p, "Legal_Guardian_Identifier"))) continue;
            if (!status.isEmpty() && !status.equalsIgnoreCase(str(p, "Responsible_Person_Status"))) continue;
            if (!allowed.isEmpty() && !allowed.equals(str(p, "Pick_Up_Allowed"))) continue;
            if (byDate) {
                String ps = str(p, "Pick_Up_Drop_Off_Start_Date"), pe = str(p, "Pick_Up_Drop_Off_End_Date");
                // a missing start or end is open-ended, so a person without dates always matches
                if (ps != null && !ps.isEmpty() && date(ps).isAfter(to)) continue;
                if (pe != null && !pe.isEmpty() && date(pe).isBefore(from)) continue;
            }
            out.put(copy(p));
        }
        return out;
    }

    private JSONObject updatePerson(JSONObject body) throws Exception {
        String id = str(body, "Student_Pick_Up_Drop_Off_Identifier");
        if (id == null) throw new HttpError(400, "Student_Pick_Up_Drop_Off_Identifier is required");
        JSONObject p = find("responsible_persons", "Student_Pick_Up_Drop_Off_Identifier", id, "Pick up/drop off person");
        copyPresent(body, p, PUDO_FIELDS);
        if (body.has("Pick_Up_Allowed")) p.put("Pick_Up_Allowed", String.valueOf(body.get("Pick_Up_Allowed")));
        JSONArray details = body.optJSONArray("Person_Detail");
        JSONObject d = details == null ? null : details.optJSONObject(0);
        if (d != null) {
            String[][] map = {{"Frist_Name", "First_Name"}, {"Middle_Name", "Middle_Name"}, {"Last_Name", "Last_Name"},
                    {"Mobile_Phone_Number_1", "Mobile_Phone_Number"}, {"Email_Address_1", "Email"}};
            for (String[] f : map) {
                if (d.has(f[0])) p.put(f[1], d.get(f[0]));
            }
        }
        return message("Pick Up Drop Off information has been updated successfully.");
    }

    private JSONObject personIdCards(JSONObject body) throws Exception {
        JSONArray ids = requireArray(body, "Person_Identifier");
        for (int i = 0; i < ids.length(); i++) {
            find("responsible_persons", "Person_Identifier", String.valueOf(ids.get(i)), "Person");
        }
        for (int i = 0; i < ids.length(); i++) {
            db.getJSONArray("responsible_person_id_cards").put(new JSONObject()
                    .put("Person_Identifier", ids.get(i)).put("Created_Datetime", LocalDateTime.now().toString()));
        }
        return message("ID card generated for " + ids.length() + " person(s)");
    }

    // ---------------------------------------------------------------- school lists

    private JSONArray rowsOfSchool(String table, Map<String, String> q) throws Exception {
        String school = q.getOrDefault("school_id", "");
        JSONArray all = db.getJSONArray(table), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (school.isEmpty() || school.equals(str(r, "School_Identifier"))) out.put(copy(r));
        }
        return out;
    }

    private JSONArray serviceProviders(Map<String, String> q) throws Exception {
        return filter(rowsOfSchool("service_providers", q), "Status", q.getOrDefault("status", ""));
    }

    private JSONArray accountTypes(Map<String, String> q) throws Exception {
        return filter(rowsOfSchool("account_types", q), "Account_Name", q.getOrDefault("account_name", ""));
    }

    /** Keeps rows whose field equals value, ignoring case; an empty value keeps all. */
    private static JSONArray filter(JSONArray rows, String field, String value) throws Exception {
        if (value.isEmpty()) return rows;
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (value.equalsIgnoreCase(str(rows.getJSONObject(i), field))) out.put(rows.get(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- payments

    private JSONObject newPayment(String path, JSONObject body, String status) throws Exception {
        JSONObject pay = new JSONObject().put("Payment_Identifier", nextPaymentId++).put("Provider_Path", path)
                .put("Status", status).put("Created_Datetime", LocalDateTime.now().toString()).put("Body", body);
        db.getJSONArray("payments").put(pay);
        return pay;
    }

    private JSONObject recordPayment(String path, JSONObject body, String msg) throws Exception {
        newPayment(path, body, "Initiated");
        return message(msg);
    }

    /** Answers "APP123-<order ref>-<payment id>"; the app takes the part after the last "-". */
    private JSONObject startCardPayment(String path, JSONObject body) throws Exception {
        JSONObject pay = newPayment(path, body, "Pending");
        int id = pay.getInt("Payment_Identifier");
        String orderId = CARD_APP_ID + "-" + (880000 + id) + "-" + id;
        pay.put("Order_Id", orderId);
        return message(orderId);
    }

    private JSONObject updateCardPayment(JSONObject body) throws Exception {
        String id = str(body, "External_Payment_Identifier");
        if (id == null) throw new HttpError(400, "External_Payment_Identifier is required");
        JSONObject pay = find("payments", "Payment_Identifier", id, "Payment");
        copyPresent(body, pay, new String[]{"External_Payment_Status", "External_Payment_Status_Code",
                "MTN_Invoice_Identifier_Received", "Request_Response_Message_Content"});
        if (str(body, "External_Payment_Status") != null) pay.put("Status", body.get("External_Payment_Status"));
        return message("Payment " + id + " updated");
    }

    private JSONObject interpayCallback(JSONObject body) throws Exception {
        String orderId = str(body, "order_id");
        if (orderId == null || orderId.isEmpty()) throw new HttpError(400, "order_id is required");
        String id = orderId.substring(orderId.lastIndexOf('-') + 1);
        JSONObject pay = find("payments", "Payment_Identifier", id, "Payment");
        JSONObject result = new JSONObject();
        for (String k : new String[]{"status_code", "status_message", "trans_ref_no", "order_id", "signature",
                "name", "mobile", "email"}) {
            result.put(k, body.has(k) ? body.get(k) : JSONObject.NULL);
        }
        pay.put("Gateway_Result", result);
        return message("Callback for order " + orderId + " received");
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field as text, or null when it is missing or JSON null (same for both org.json flavours). */
    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    private JSONObject findRow(String table, String field, String value) throws Exception {
        JSONArray rows = db.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (value != null && value.equals(str(r, field))) return r;
        }
        return null;
    }

    private JSONObject find(String table, String field, String value, String what) throws Exception {
        JSONObject r = findRow(table, field, value);
        if (r == null) throw new HttpError(404, what + " " + value + " not found");
        return r;
    }

    private static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    private static JSONObject pick(JSONObject src, String[] keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, src.has(k) ? src.get(k) : JSONObject.NULL);
        return out;
    }

    private static void copyPresent(JSONObject from, JSONObject to, String[] keys) throws Exception {
        for (String k : keys) {
            if (from.has(k)) to.put(k, from.get(k));
        }
    }

    private static JSONArray requireArray(JSONObject body, String key) {
        JSONArray a = body.optJSONArray(key);
        if (a == null) throw new HttpError(400, key + " must be an array of ids");
        return a;
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (Exception e) {
            throw new HttpError(400, "Bad date (expected yyyy-MM-dd): " + text);
        }
    }

    private static JSONObject readBody(HttpExchange ex) {
        String text;
        try (InputStream in = ex.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new HttpError(400, "Cannot read request body");
        }
        try {
            if (!text.startsWith("{")) throw new IllegalArgumentException("not an object");
            return new JSONObject(text);
        } catch (Exception e) {
            throw new HttpError(400, "Request body is not a JSON object");
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8.name()), URLDecoder.decode(v, StandardCharsets.UTF_8.name()));
        }
        return q;
    }
}
