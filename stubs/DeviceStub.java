// A stand-in for a Sharp multifunction device's web UI, not a device: it lets the tool run on a
// machine that has none. It serves over HTTPS, on loopback, with a self-signed certificate that it
// makes at start, the pages and elements that the tool's navigators use for one OSA generation,
// keeps the settings and apps in memory, and prints one line to stdout for each change that a
// form submits.
//
//   java stubs/DeviceStub.java [--port N] [--osa 3|4|5|5.5|6|none] [--user NAME] [--password PW]
//                              [--error] [--busy] [--apps]
//
// --port 0 (the default) takes a free port; the first line printed names it. --osa none serves no
// probe page. --error sends every page to /err.html; --busy answers each submit with ERROR[5000];
// --apps installs two apps at start: one of another server in slot 0, and one whose entry page
// has no element2 in slot 2.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DeviceStub {
    private static final Map<String, String> PROBE_PAGES = Map.of("6", "/security_status.html",
            "5.5", "/card_reader_setting.html", "5", "/osa_app_std.html",
            "4", "/account_card_type_reader_setting.html", "3", "/device_status.html");

    private static String osa = "5";
    private static double generation;
    private static String user = "admin";
    private static String password = "admin";
    private static boolean error;
    private static boolean busy;
    private static String accountingPage;
    private static String listPage;
    private static String entryPage;

    // Saved settings by page, and installed apps by slot, each a map of field name to value.
    private static final Map<String, Map<String, String>> settings = new HashMap<>();
    private static final TreeMap<Integer, Map<String, String>> apps = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--osa": osa = args[++i]; break;
                case "--user": user = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--error": error = true; break;
                case "--busy": busy = true; break;
                case "--apps":
                    apps.put(0, new LinkedHashMap<>(Map.of("element1", "Other App", "element2", "https://other.example/app")));
                    apps.put(2, new LinkedHashMap<>(Map.of("element1", "Embedded App")));
                    break;
                default: throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        generation = osa.matches("[0-9.]+") ? Double.parseDouble(osa) : 0;
        accountingPage = generation < 5 ? "/app_osa_account.html" : "/osa_app_account.html";
        listPage = generation < 5 ? "/app_osa_app_list.html" : "/osa_app_std.html";
        entryPage = generation < 5 ? "/app_osa_app_entry.html" : "/osa_app_std_entry.html";

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", DeviceStub::handle);
        server.start();
        System.out.println("Listening on https://localhost:" + server.getAddress().getPort() + " as OSA " + osa);
    }

    private static SSLContext selfSignedContext() throws Exception {
        Path store = Files.createTempFile("device-stub", ".p12");
        Files.delete(store);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "stubpass",
                "-alias", "device", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make a certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        Files.delete(store);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = Objects.toString(exchange.getRequestURI().getQuery(), "");
            boolean post = exchange.getRequestMethod().equals("POST");
            Map<String, String> files = new HashMap<>();
            Map<String, List<String>> form = post ? readForm(exchange, files) : Map.of();
            String page = path.equals("/sysmgt_special_entry.html") ? path + "?" + query : path;

            if (error && !path.equals("/err.html")) {
                redirect(exchange, "/err.html");
            } else if (path.equals("/err.html")) {
                send(exchange, 200, "<p class=\"err\">The device is in an error state.</p>");
            } else if (path.equals("/login.html")) {
                login(exchange, query, post, form);
            } else if (post && busy) {
                send(exchange, 200, "<p class=\"err\">ERROR[5000]: Processing is in motion.</p>");
            } else if (path.equals("/main.html")) {
                mainPage(exchange, query, post);
            } else if (path.equals(listPage)) {
                appList(exchange, post, form);
            } else if (path.equals(entryPage)) {
                appEntry(exchange, Integer.parseInt(query.replace("appid=", "")), post, form, files);
            } else if (fields(page) != null) {
                settingsPage(exchange, page, post, form);
            } else if (path.equals(PROBE_PAGES.get(osa)) || (generation >= 5.5 && path.equals("/account_chg_server_reboot.html"))) {
                send(exchange, 200, "<p>" + path + "</p>");
            } else {
                send(exchange, 404, "<p>Not found</p>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "<p>" + e + "</p>");
        } finally {
            exchange.close();
        }
    }

    private static void login(HttpExchange exchange, String query, boolean post, Map<String, List<String>> form) throws IOException {
        if (post) {
            boolean adminMode = generation >= 5.5 ? "3".equals(first(form, "ggt_select(10009)"))
                    : user.equals(first(form, "element10002"));
            boolean ok = adminMode && password.equals(first(form, "element10003"));
            System.out.println(ok ? "LOGIN" : "LOGIN REFUSED");
            redirect(exchange, ok ? "/main.html" : "/login.html");
            return;
        }
        if (query.contains("logoffSubmit")) {
            System.out.println("LOGOUT");
        }
        String loginName = generation >= 5.5 ? field("select ggt_select(10009) 1 3", "1")
                : "Login Name <input type=\"text\" id=\"element10002\" name=\"element10002\"><br>";
        send(exchange, 200, "<form method=\"post\" action=\"/login.html\">" + loginName
                + "Password <input type=\"password\" id=\"element10003\" name=\"element10003\">"
                + "<input type=\"submit\" value=\"Login\"></form>");
    }

    private static void mainPage(HttpExchange exchange, String query, boolean post) throws IOException {
        if (post) {
            System.out.println("REBOOT");
            send(exchange, 200, "<p>Rebooting.</p>");
        } else if (query.contains("main_rebootbtn")) {
            send(exchange, 200, "<form method=\"post\" action=\"/main.html\">"
                    + "<input type=\"submit\" name=\"executebtn\" value=\"Execute(J)\"></form>");
        } else {
            send(exchange, 200, "<form action=\"/main.html\">"
                    + "<input type=\"submit\" name=\"main_rebootbtn\" value=\"Reboot the MFP(O)\"></form>");
        }
    }

    private static void appList(HttpExchange exchange, boolean post, Map<String, List<String>> form) throws IOException {
        if (post) {
            for (String value : form.getOrDefault("appsel", List.of())) {
                int slot = Integer.parseInt(value.split(",")[1]);
                System.out.println("DELETED slot=" + slot + ": " + apps.remove(slot));
            }
            redirect(exchange, listPage);
            return;
        }
        StringBuilder rows = new StringBuilder();
        int row = 0;
        for (Map.Entry<Integer, Map<String, String>> app : apps.entrySet()) {
            rows.append("<tr><td><input type=\"checkbox\" name=\"appsel\" id=\"element1_").append(row)
                    .append("\" value=\"").append(row++).append(",").append(app.getKey()).append("\"></td><td>")
                    .append(escape(app.getValue().get("element1"))).append("</td></tr>");
        }
        send(exchange, 200, "<form method=\"post\" action=\"" + listPage + "\"><table>" + rows + "</table>"
                + "<input type=\"submit\" name=\"deletebtn\" value=\"Delete\"></form>");
    }

    private static void appEntry(HttpExchange exchange, int slot, boolean post, Map<String, List<String>> form,
            Map<String, String> files) throws IOException {
        List<String> fields = new ArrayList<>(List.of("text element1", "text element2", "text element3",
                "check element5 ggtChkId5 off"));
        if (generation == 4) {
            fields.addAll(List.of("check ggt_checkbox(6) - on", "radio ggt_radio(10) 1 0"));
        } else if (generation >= 5) {
            fields.addAll(List.of("select ggt_select(14) 0 1 3", "check ggt_checkbox(6) ggtChkId6 on",
                    "select ggt_select(15) 0 1"));
        }
        Map<String, String> app = apps.getOrDefault(slot, Map.of());
        if (!app.isEmpty() && !app.containsKey("element2")) {
            fields.remove("text element2");
        }
        if (post) {
            Map<String, String> saved = submitted(fields, form);
            saved.put("icon", files.get("AppOsaAppEntryIconFile"));
            apps.put(slot, saved);
            System.out.println("APP slot=" + slot + ": " + saved);
            redirect(exchange, listPage);
            return;
        }
        send(exchange, 200, "<form name=\"app_osa_app_entry\" method=\"post\" enctype=\"multipart/form-data\" action=\""
                + entryPage + "?appid=" + slot + "\">" + render(fields, app)
                + "Icon <input type=\"file\" name=\"AppOsaAppEntryIconFile\"><br>"
                + "<input type=\"submit\" name=\"submitbtn\" value=\"Submit(U)\"></form>");
    }

    private static void settingsPage(HttpExchange exchange, String page, boolean post, Map<String, List<String>> form)
            throws IOException {
        List<String> fields = fields(page);
        if (!post) {
            send(exchange, 200, "<form method=\"post\" action=\"" + page + "\">"
                    + render(fields, settings.getOrDefault(page, Map.of()))
                    + "<input type=\"submit\" name=\"submitbtn\" value=\"Submit(U)\"></form>");
            return;
        }
        settings.put(page, submitted(fields, form));
        System.out.println("SAVED " + page + ": " + settings.get(page));
        if (page.equals(accountingPage)) {
            send(exchange, 200, "<p>Saved. The settings take effect after a reboot.</p><form action=\"/main.html\">"
                    + "<input type=\"submit\" name=\"rebootAfterBtn\" value=\"Reboot Later(O)\"></form>");
        } else {
            redirect(exchange, generation >= 5.5 && page.equals("/account.html") ? "/account_chg_server_reboot.html" : page);
        }
    }

    /**
     * The fields of the settings forms that this generation serves, or null for any other page. A
     * field is "type name [values...]": a checkbox's are the id of the element that toggles it when
     * it is hidden (from OSA 5 on; "-" for none) and its state at start.
     */
    private static List<String> fields(String page) {
        List<String> fields = new ArrayList<>();
        if (page.equals(accountingPage)) {
            fields.add("select ggt_select(1) 0 1");
            if (generation < 5.5) {
                fields.add("check ggt_checkbox(2) ggtChkId2 off");
            }
            fields.add("select ggt_select(4) 0 1");
            if (generation == 4) {
                fields.add("radio ggt_radio(41) 1 0");
            } else if (generation >= 5) {
                fields.addAll(List.of("select ggt_select(61) 0 1 3", "check ggt_checkbox(44) ggtChkId44 on",
                        "select ggt_select(62) 0 1"));
            }
            for (int i = 5; i <= 8; i++) {
                fields.add("text ggt_textbox(" + i + ")");
            }
        } else if (generation == 4 && page.equals("/account_card_type_reader_setting.html")) {
            fields.add("check ggt_checkbox(5) - on");
        } else if (generation >= 5 && page.equals("/account.html")) {
            if (generation >= 5.5) {
                fields.addAll(List.of("select ggt_select(1) 0 1", "select ggt_select(90) 0 1 2 3"));
            }
            fields.add("check ggt_checkbox(92) ggtChkId92 on");
        } else if ((generation == 5.5 && page.equals("/sysmgt_special_entry.html?proid=00001"))
                || (generation == 6 && page.equals("/sysmgt_special_entry.html?proid=00028"))) {
            fields.add("radio jsonform-0-elt-grp1.set1 0 1");
        }
        return fields.isEmpty() ? null : fields;
    }

    private static Map<String, String> submitted(List<String> fields, Map<String, List<String>> form) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String field : fields) {
            String name = field.split(" ")[1];
            values.put(name, field.startsWith("check") ? (form.containsKey(name) ? "on" : "off") : first(form, name));
        }
        return values;
    }

    private static String render(List<String> fields, Map<String, String> values) {
        StringBuilder html = new StringBuilder();
        for (String field : fields) {
            html.append(field(field, values.get(field.split(" ")[1])));
        }
        return html.toString();
    }

    /** One field, showing its value; with none, a checkbox its state at start, a radio its last value. */
    private static String field(String field, String value) {
        String[] parts = field.split(" ");
        String name = parts[1];
        StringBuilder html = new StringBuilder(name).append(" ");
        switch (parts[0]) {
            case "text":
                html.append("<input type=\"text\" id=\"").append(name).append("\" name=\"").append(name)
                        .append("\" value=\"").append(escape(Objects.toString(value, ""))).append("\">");
                break;
            case "select":
                html.append("<select name=\"").append(name).append("\">");
                for (int i = 2; i < parts.length; i++) {
                    html.append("<option value=\"").append(parts[i]).append(parts[i].equals(value) ? "\" selected>" : "\">")
                            .append(parts[i]).append("</option>");
                }
                html.append("</select>");
                break;
            case "radio":
                for (int i = 2; i < parts.length; i++) {
                    String id = name + "_" + (i - 2);
                    boolean checked = parts[i].equals(value) || (value == null && i == parts.length - 1);
                    html.append("<input type=\"radio\" name=\"").append(name).append("\" id=\"").append(id)
                            .append("\" value=\"").append(parts[i]).append(checked ? "\" checked>" : "\">")
                            .append("<label for=\"").append(id).append("\">").append(parts[i]).append("</label>");
                }
                break;
            default:
                boolean hidden = generation >= 5 && !parts[2].equals("-");
                html.append("<input type=\"checkbox\" id=\"").append(name).append("\" name=\"").append(name).append("\"")
                        .append(Objects.toString(value, parts[3]).equals("on") ? " checked" : "")
                        .append(hidden ? " style=\"display:none\">" : ">");
                if (hidden) {
                    html.append("<span id=\"").append(parts[2]).append("\" onclick=\"var c = document.getElementById('")
                            .append(name).append("'); c.checked = !c.checked;\">[toggle]</span>");
                }
        }
        return html.append("<br>").toString();
    }

    /** The fields of an url-encoded or multipart form; a file field goes to files as "name (N bytes)". */
    private static Map<String, List<String>> readForm(HttpExchange exchange, Map<String, String> files) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = Objects.toString(exchange.getRequestHeaders().getFirst("Content-Type"), "");
        Map<String, List<String>> form = new LinkedHashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            for (String part : body.split(Pattern.quote("--" + boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.length() - 2);
                String name = quoted(headers, "; name=\"");
                if (headers.contains("filename=\"")) {
                    files.put(name, quoted(headers, "filename=\"") + " (" + content.length() + " bytes)");
                } else {
                    form.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content.getBytes(ISO_8859_1), UTF_8));
                }
            }
        } else {
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.computeIfAbsent(URLDecoder.decode(nameValue[0], UTF_8), k -> new ArrayList<>())
                            .add(URLDecoder.decode(nameValue[1], UTF_8));
                }
            }
        }
        return form;
    }

    private static String quoted(String text, String start) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf('"', from));
    }

    private static String first(Map<String, List<String>> form, String name) {
        return form.getOrDefault(name, List.of()).stream().findFirst().orElse(null);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Device</title></head><body>"
                + body + "</body></html>").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, page.length);
        exchange.getResponseBody().write(page);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }
}
