package com.pelvedor.virtualdress;

import static org.junit.Assert.fail;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' own access to the running Parse server (server/backend.sh start), with the master
 * key over the REST API, and waiting for the app's background calls to come back on the main
 * looper.
 */
public final class Backend {
    static final String URL = "http://127.0.0.1:1337/parse/";
    /**
     * The environment can override the key; it has to match the server's master key or every
     * request fails.
     */
    static final String MASTER_KEY = System.getenv().getOrDefault("PARSE_MASTER_KEY", "virtualdress-master");

    private Backend() {
    }

    static String request(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "virtualdress");
        // The master key lets these helpers read and write whatever class-level permissions
        // refuse() has set.
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // The status code decides which stream holds the body.
        int code = connection.getResponseCode();
        // The error stream can be null when there is no body, hence the check below.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            String text = bytes.toString(StandardCharsets.UTF_8);
            // Any status of 400 or more becomes an AssertionError that carries the method, path,
            // status and the server's text.
            if (code >= 400) throw new AssertionError(method + " " + path + ": " + code + " " + text);
            return text;
        }
    }

    /** Deletes every row of each class. */
    static void purge(String... classes) throws Exception {
        for (String name : classes) {
            // Every error status is swallowed here, on the view that the class does not exist yet
            // and so has nothing to delete.
            try {
                request("DELETE", "purge/" + name, null, null);
            } catch (AssertionError classNotThereYet) {
                // nothing to purge
            }
        }
    }

    /** Adds a row and returns its objectId. */
    static String create(String className, JSONObject row) throws Exception {
        return new JSONObject(request("POST", "classes/" + className, "application/json",
                row.toString().getBytes(StandardCharsets.UTF_8))).getString("objectId");
    }

    /** Rows of a class that match a where clause. */
    static JSONArray find(String className, JSONObject where) throws Exception {
        // The where clause goes JSON-encoded into the query string; an empty object matches every
        // row.
        return new JSONObject(request("GET", "classes/" + className + "?where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null, null)).getJSONArray("results");
    }

    /** A plain PNG picture of the given size. */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black; callers need only its size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Writes a plain PNG picture of the given size to a file of its own and returns its path. */
    static String local(int width, int height) throws Exception {
        // createTempFile gives each call a file of its own.
        File file = File.createTempFile("picture", ".png");
        Files.write(file.toPath(), png(width, height));
        return file.getPath();
    }

    /** Uploads a picture and returns the File value that a row stores. */
    static JSONObject file(String name, int width, int height) throws Exception {
        // The upload reply carries the stored name and url; "__type" is added so the object can be
        // put straight into a File field.
        return new JSONObject(request("POST", "files/" + name, "image/png", png(width, height))).put("__type", "File");
    }

    static JSONObject file(String name) throws Exception {
        // The default picture is 48 x 80.
        return file(name, 48, 80);
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Opens every operation on a class to all clients except the one named (none if null). */
    static void refuse(String className, String operation) throws Exception {
        // An empty list under "*" hides no field from anyone.
        JSONObject permissions = new JSONObject().put("protectedFields", new JSONObject().put("*", new JSONArray()));
        for (String name : new String[] {"find", "get", "count", "create", "update", "delete", "addField"}) {
            // The named operation gets an empty map, which grants it to nobody; every other
            // operation is granted to "*".
            permissions.put(name, name.equals(operation) ? new JSONObject() : new JSONObject().put("*", true));
        }
        request("PUT", "schemas/" + className, "application/json", new JSONObject()
                .put("classLevelPermissions", permissions).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Signs a user up and returns its objectId. */
    static String user(String email, String password) throws Exception {
        // The email doubles as the username, so the tests log in with the email.
        JSONObject user = new JSONObject().put("username", email).put("password", password).put("email", email);
        return new JSONObject(request("POST", "users", "application/json",
                user.toString().getBytes(StandardCharsets.UTF_8))).getString("objectId");
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds (the app's
     * Parse callbacks and delayed steps land there).
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait shares one limit of 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Advancing the looper by 50 ms and then sleeping 50 ms keeps looper time close to
            // wall time while server replies arrive from other threads.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for the app");
    }

    /** The message of the newest dialog once it differs from the one before. */
    static String nextDialog(AlertDialog before) throws InterruptedException {
        // The comparison is by reference; pass null to wait for the first dialog of all.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
