/*
 * Exercises HttpClient's post, get, uploadFile and downloadSingleFile overloads with real requests
 * to the local stub server under Robolectric. Every listener writes into the shared answers map,
 * keyed by the request's what. Each test fires all its requests first, then calls await once until
 * the expected number of answers is in. The overloads called without a what are expected to number
 * their requests 0 and 1 in call order, and the assertions read them back under those keys.
 */
package com.obretor.zhwy.http.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lishide.nohttputils.nohttp.HttpListener;
import com.obretor.zhwy.task.storage.StorageUtil;
import com.yanzhenjie.nohttp.download.DownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Issue 3 job 9: HttpClient's calls do real requests against the stub server and answer through their listeners. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private static final String BASE = "http://127.0.0.1:18089";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test method, so the client and the answers map start
     * fresh in every test.
     */
    private final HttpClient client = HttpClient.newInstance();
    /** Answers by their what: the result, or "failed: " + message. */
    private final Map<Integer, Object> answers = new HashMap<>();

    /**
     * A non-static inner class, so its callbacks can reach answers; T only fixes the declared
     * result type.
     */
    private class Recorder<T> extends HttpListener<T> {
        @Override
        protected void onSucceed(int what, T result) {
            answers.put(what, result);
        }

        @Override
        protected void onFailed(int what, String message) {
            // The prefix lets a test tell a failure from a successful String result, for example
            // "failed: HTTP 404 ..." for an unknown path.
            answers.put(what, "failed: " + message);
        }
    }

    @Before
    public void setUp() {
        // The stub server has to be running before any request is sent.
        StubServer.start();
    }

    /**
     * Pairs alternating keys and values, so map("account", "a", "pwd", "b") gives {account=a,
     * pwd=b}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The same 10-second poll as a toast wait, but on any condition; the failure message prints
     * answers, so a timeout shows which requests did answer.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("answers: " + answers, done.getAsBoolean());
    }

    @Test
    public void postAndGetSendTheirParamsAndAnswer() throws Exception {
        // After the URL come params, the listener, two flags and the result class; Map.class has
        // the JSON body parsed into a map, which is read below for state and data.ID.
        client.post(context, 5, BASE + "/pub/login", map("account", "13800000002", "pwd", "123456"), new Recorder<Map>(), false, false, Map.class);
        client.get(context, 6, BASE + "/pub/priUrl", map("account", "13800000001"), new Recorder<String>(), false, false, String.class);
        // A wrong password still gets a normal response whose JSON carries "state":false, so it is
        // expected in onSucceed, not onFailed.
        client.post(context, BASE + "/pub/login", map("account", "13800000002", "pwd", "bad"), new Recorder<String>(), String.class);
        // Params may be null; the 404 for an unknown path is expected in onFailed.
        client.get(context, BASE + "/none", null, new Recorder<String>(), String.class);
        await(() -> answers.size() == 4);
        Map login = (Map) answers.get(5);
        assertEquals(true, login.get("state"));
        assertEquals("pub-2", ((Map) login.get("data")).get("ID"));
        // With String.class the result is the raw JSON text, so the data field is matched as a
        // substring.
        assertTrue((String) answers.get(6), ((String) answers.get(6)).contains("\"data\":\"" + BASE + "/pri\""));
        assertTrue((String) answers.get(0), ((String) answers.get(0)).contains("\"state\":false"));
        assertTrue((String) answers.get(1), ((String) answers.get(1)).startsWith("failed: HTTP 404"));
    }

    @Test
    public void uploadFileSendsFilesAsParts() throws Exception {
        File dir = Files.createTempDirectory("upload").toFile();
        File photo = new File(dir, "photo.jpg"), note = new File(dir, "note.txt");
        // The photo body is 20000 zero bytes, far larger than the note.
        Files.write(photo.toPath(), new byte[20000]);
        Files.write(note.toPath(), "note".getBytes());
        List<Integer> progress = new ArrayList<>();
        // A File value in the params is sent as a file part and other values as plain fields; the
        // stub's reply lists the uploaded file names.
        client.uploadFile(context, 7, BASE + "/upload", map("file", photo, "userId", "u1"), String.class, new Recorder<String>());
        // The progress callback packs what*1000 + percent into one int, so one list keeps both,
        // e.g. request 8 at 100 percent gives 8100.
        client.uploadFile(context, 8, BASE + "/upload", map("file", note), false, false, String.class, new Recorder<String>(),
                (what, p) -> progress.add(what * 1000 + p));
        await(() -> answers.size() == 2);
        assertTrue((String) answers.get(7), ((String) answers.get(7)).contains("[\"photo.jpg\"]"));
        assertTrue((String) answers.get(8), ((String) answers.get(8)).contains("[\"note.txt\"]"));
        // The last report must be request 8 at 100 percent.
        assertEquals(8100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void downloadSingleFileSavesByTypeOrFails() throws Exception {
        // No what is given, so this result, the saved path, is expected under key 0.
        client.downloadSingleFile(context, BASE + "/files/report.pdf", null, false, false, false, new Recorder<String>());
        // This overload takes NoHttp's own DownloadListener; only the finish and error callbacks
        // record an answer.
        client.downloadSingleFile(9, BASE + "/files/missing.pdf", null, new DownloadListener() {
            @Override
            public void onFinish(int what, String filePath) {
                answers.put(what, filePath);
            }

            @Override
            public void onDownloadError(int what, Exception exception) {
                answers.put(what, exception);
            }
        }, false);
        await(() -> answers.size() == 2);
        // StorageUtil picks the target directory from the file name's type.
        File saved = new File(StorageUtil.getFileDirectoryByDirType("report.pdf"), "report.pdf");
        assertEquals(saved.getPath(), answers.get(0));
        // The saved bytes must equal the stub server's source file, read by a path relative to the
        // working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/report.pdf").toPath()), Files.readAllBytes(saved.toPath()));
        // A missing file must reach onDownloadError and store its exception.
        assertTrue(String.valueOf(answers.get(9)), answers.get(9) instanceof Exception);
    }
}
