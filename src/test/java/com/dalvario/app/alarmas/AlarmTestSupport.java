/*
 * Helpers shared by the alarm tests: a local HTTP server with fixed answers, the base alarm JSON,
 * and steps that start ServicioAlarma the way a fired alarm or a direct intent would. They then
 * wait for its background work and report what the player holds.
 */
package com.dalvario.app.alarmas;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A local HTTP server, and the steps Android takes to fire an alarm. */
final class AlarmTestSupport {
    /** Answers each path with "status body" or "302 location"; records "path user-agent". */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        /**
         * A concurrent list, because the server's handler thread adds to it while the test thread
         * reads.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();

        Server(final String... routes) throws IOException {
            // Port 0 lets the system pick a free port; url reports it.
            this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            this.http.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().toString();
                this.requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
                String answer = "404 none";
                // routes holds path/answer pairs; with no break the last matching pair wins, and
                // an unmatched path gets 404 with body "none".
                for (int i = 0; i < routes.length; i += 2) {
                    if (routes[i].equals(path)) {
                        answer = routes[i + 1];
                    }
                }
                // An answer is three status digits, one separator, then text: "200 hola" gives
                // status 200 and body "hola".
                final int status = Integer.parseInt(answer.substring(0, 3));
                // Each "$" in the body becomes the server's base URL.
                final byte[] body = answer.substring(4).replace("$", this.url("")).getBytes(StandardCharsets.UTF_8);
                if (status == 302) {
                    // The Location header takes the text as written, without the "$" replacement.
                    exchange.getResponseHeaders().add("Location", answer.substring(4));
                }
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            this.http.start();
        }

        String url(final String path) {
            return "http://127.0.0.1:" + this.http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            this.http.stop(0);
        }
    }

    static String alarm(final String fields) {
        // fields is spliced in raw after the label, so it must be "key":value pairs with no
        // leading comma.
        return "{\"id\":7,\"hour\":6,\"minute\":30,\"label\":\"Despertar\"," + fields + "}";
    }

    /** Sends the PendingIntent as the AlarmManager does and runs the service it starts. */
    static ServicioAlarma fire(final PendingIntent operation) throws PendingIntent.CanceledException {
        operation.send();
        // Robolectric only records the started intent; the service has to be built and run by
        // hand.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ServicioAlarma.class, started).create().startCommand(0, 1).get();
    }

    static ServicioAlarma start(final String action, final String alarmJson) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServicioAlarma.class).setAction(action).putExtra("alarma", alarmJson);
        return Robolectric.buildService(ServicioAlarma.class, intent).create().startCommand(0, 1).get();
    }

    /** Lets the player's and the feed's threads finish, running what they post to the main looper. */
    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s; it returns quietly if the condition never
        // holds, so the caller's assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String playing(final ServicioAlarma service) {
        // URI of the current media item, or null when there is no player or no item.
        return service.getPlayer() == null || service.getPlayer().getCurrentMediaItem() == null ? null : service.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
