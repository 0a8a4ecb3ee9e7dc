/*
 * Checks a server for a newer app version, offers it to the user, downloads the package and hands
 * it to the Android installer. Network work runs on background threads, and every result goes back
 * through runOnUiThread before any dialog or toast is shown. The path runs check, then offer if
 * the server's versionCode is higher, then download after the user accepts, then install. Download
 * and check share open, which rejects any non-200 response. The only shared state is the
 * once-per-process flag used by checkOnStart.
 */
package com.jalsavan.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Atualização manual: o app consulta a última versão no servidor, baixa o
 * .apk para o diretório de atualizações do app e entrega para o instalador
 * do próprio Android. O usuário sempre toca em "Atualizar".
 */
final class Updater {

    private static final String TAG = "Jalsavan";

    /**
     * Static, so it lasts for the whole process rather than one activity; manual checks neither
     * read nor set it.
     */
    private static boolean checkedThisRun;

    private Updater() {}

    /** O servidor de atualizações; a propriedade jalsavan.updates aponta para outro (stubs/UpdateServer.java). */
    static String server() {
        // The system property, when set, replaces the whole base URL; paths such as /v1/versao are
        // appended to it directly.
        return System.getProperty("jalsavan.updates", "https://updates.example");
    }

    /** Verificação silenciosa uma vez por execução. */
    static void checkOnStart(Activity activity) {
        // The flag is set before the check runs, so a silent check that fails is not retried until
        // the process restarts.
        if (checkedThisRun) return;
        checkedThisRun = true;
        check(activity, false);
    }

    /** @param manual se true, dá retorno visual também quando já está em dia */
    static void check(Activity activity, boolean manual) {
        if (manual) Toast.makeText(activity,
                "Procurando atualização…", Toast.LENGTH_SHORT).show();
        // The request runs off the UI thread. A network or parse failure only leaves info null,
        // which the UI step treats as "server unreachable".
        new Thread(() -> {
            JSONObject info = null;
            try {
                info = new JSONObject(get(server()
                        + "/v1/versao"));
            } catch (IOException | JSONException e) {
                Log.i(TAG, "Update check failed: " + e.getMessage());
            }
            // info is reassigned inside the try, so the lambda captures this effectively final
            // copy instead.
            JSONObject result = info;
            activity.runOnUiThread(() -> {
                // The activity may have closed while the request ran; showing a dialog or toast on
                // it then is skipped.
                if (activity.isFinishing()) return;
                // A missing versionCode reads as 0 and so never counts as newer. A silent check
                // with no update or an error shows nothing.
                if (result != null && result.optInt("versionCode", 0)
                        > BuildConfig.VERSION_CODE) {
                    offer(activity, result);
                } else if (manual) {
                    Toast.makeText(activity, result == null
                            ? "Não foi possível falar com o servidor agora"
                            : "Você já tem a versão mais nova",
                            Toast.LENGTH_LONG).show();
                }
            });
        }, "jalsavan-update-check").start();
    }

    private static void offer(Activity activity, JSONObject info) {
        String notes = info.optString("notas", "").trim();
        // A missing or zero size drops the download figure. For example, 5242880 bytes divided by
        // 1048576.0 shows as "5.0 MB".
        long size = info.optLong("tamanho", 0);
        new KDialog.Builder(activity)
                .setTitle("Nova versão: " + info.optString("versionName"))
                .setMessage((notes.isEmpty()
                        ? "Há uma versão nova do Jalsavan." : notes)
                        + (size > 0 ? String.format(
                                Locale.ROOT,
                                "\n\nDownload de %.1f MB. Seus projetos "
                                + "continuam no app.", size / 1048576.0)
                                : "\n\nSeus projetos continuam no app."))
                .setPositiveButton("Atualizar", (d, w) -> download(activity, info))
                .setNegativeButton("Agora não", null).show();
    }

    private static void download(Activity activity, JSONObject info) {
        Toast.makeText(activity, "Baixando a atualização…",
                Toast.LENGTH_LONG).show();
        new Thread(() -> {
            // Every download reuses the same file name, so a new download replaces the previous
            // one.
            File target = new File(ExportProvider.updateDir(activity),
                    "jalsavan-atualizacao.apk");
            String error = null;
            try {
                // The url field is appended to server(), so it must be a path on that server; it
                // defaults to /baixar.
                fetchTo(server()
                        + info.optString("url", "/baixar"), target);
                String expected = info.optString("sha256", "");
                // The comparison ignores case, so upper- or lower-case hex both match. An empty or
                // missing sha256 field skips the check.
                if (!expected.isEmpty()
                        && !expected.equalsIgnoreCase(sha256(target))) {
                    // The mismatching file is removed so install never receives it. The
                    // IOException message then reaches the user through the toast below.
                    target.delete();
                    throw new IOException("o arquivo veio corrompido; "
                            + "tente de novo");
                }
            } catch (IOException e) {
                error = e.getMessage();
            }
            String finalError = error;
            activity.runOnUiThread(() -> {
                if (finalError != null) {
                    Toast.makeText(activity, "Não foi possível baixar: "
                            + finalError, Toast.LENGTH_LONG).show();
                } else {
                    install(activity, target);
                }
            });
        }, "jalsavan-update-download").start();
    }

    /** Entrega o .apk ao instalador do sistema (pede permissão se preciso). */
    static void install(Activity activity, File apk) {
        // Without the install-unknown-apps permission, this opens the settings screen and stops.
        // Nothing resumes afterwards, so the user must come back and tap Atualizar again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new KDialog.Builder(activity)
                    .setTitle("Permitir a atualização")
                    .setMessage("Para instalar a versão nova, o Android "
                            + "pede que você permita o Jalsavan instalar "
                            + "apps. Ligue a opção na tela que vai abrir, "
                            + "volte e toque em Atualizar de novo.")
                    .setPositiveButton("Abrir ajuste", (d, w) -> activity
                            .startActivity(new Intent(Settings
                                    .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:"
                                            + activity.getPackageName()))))
                    .setNegativeButton("Cancelar", null).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ExportProvider.uriFor(activity, apk),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK starts the installer in
        // its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity,
                    "O instalador do Android não abriu", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the body as UTF-8 text for the version JSON. The connection is disconnected even when
     * reading throws.
     */
    private static String get(String urlStr) throws IOException {
        HttpURLConnection conn = open(urlStr);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // Reading stops once at least 64 KiB are buffered, so a longer body is cut off at a
            // chunk boundary.
            while ((n = in.read(chunk)) > 0
                    && buffer.size() < 64 * 1024) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        } finally {
            conn.disconnect();
        }
    }

    private static void fetchTo(String urlStr, File target)
            throws IOException {
        HttpURLConnection conn = open(urlStr);
        // The body is written to a .tmp file and renamed only after the stream ends. An
        // interrupted download therefore never sits under the target name.
        File tmp = new File(target.getPath() + ".tmp");
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] chunk = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(chunk)) > 0) {
                total += n;
                // Aborts once more than 209715200 bytes (200 MiB) have arrived. The partial .tmp
                // file is left behind and overwritten on the next attempt.
                if (total > 200L * 1024 * 1024) {
                    throw new IOException("arquivo grande demais");
                }
                out.write(chunk, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        // Runs only after both streams are closed, so the renamed file is complete on disk.
        if (!tmp.renameTo(target)) {
            throw new IOException("não foi possível gravar o arquivo");
        }
    }

    private static HttpURLConnection open(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)
                new URL(urlStr).openConnection();
        // Connect waits at most 8 seconds and each read at most 20 seconds. A timeout surfaces as
        // an IOException to the caller.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "Jalsavan/0.3.4-alpha");
        // Asking for the response code sends the request. Any status other than 200 becomes an
        // IOException carrying that code, which the callers show or log.
        if (conn.getResponseCode() != 200) {
            int code = conn.getResponseCode();
            conn.disconnect();
            throw new IOException("servidor respondeu " + code);
        }
        return conn;
    }

    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] chunk = new byte[64 * 1024];
            int n;
            while ((n = in.read(chunk)) > 0) digest.update(chunk, 0, n);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"),
            // producing 64 characters to compare with the server's sha256.
            for (byte b : digest.digest()) hex.append(String.format(
                    Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
