/*
 * Drives MainActivity under Robolectric against real loopback sockets. Most tests write
 * DCIM/pz.txt in the emulated external storage with a free port and launch the activity. They then
 * connect Client sockets and check what those sockets read, the rows of listView1 and the text of
 * the log field editText5. Server threads post to the main looper, so waitFor polls a condition
 * and idles the looper between sleeps. After each test, stopServer clicks button2 and waits until
 * no thread runs code of a MainActivity nested class.
 */
package com.example.mysrv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the server screen, through MainActivity as Robolectric launches it, with clients on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The text the list shows as its only row while no client is connected; rows() returns it like
     * a client name.
     */
    private static final String PLACEHOLDER = "没有进入的连接";

    /**
     * Assigned by launch, or directly by tests that build the activity themselves; stopServer
     * needs it set in every test.
     */
    private MainActivity activity;

    /** Stops the server and lets its threads end and post here, not into the next test. */
    @After
    public void stopServer() throws InterruptedException {
        // button2 is the stop button; the thread check that follows covers accept and client
        // threads the test left running.
        activity.button2.performClick();
        waitFor(MainActivityTest::serverThreadsEnded);
    }

    @Test
    public void launchListensOnTheSavedPortAndAsksForStorage() throws Exception {
        // launch writes a fresh free port into the config, so the field must show the file's value
        // and not the 8888 default.
        int port = launch();
        assertEquals(String.valueOf(port), activity.editText1.getText().toString());
        assertTrue(log().contains("启动服务器"));
        assertEquals(Arrays.asList(PLACEHOLDER), rows());
        // Robolectric records permission requests instead of showing a dialog; the test expects
        // the whole storage array, asked for with request code 1.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(MyPermissionsUtil.permissions_storage, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // The welcome text is matched as a substring, since the frame around it carries this
        // client's own address.
        new Client(port).expect("你好，我是服务器");
    }

    @Test
    public void aPortThatCannotBeListenedOnIsLoggedAndStartsNoServer() throws Exception {
        // 99999 is above the largest TCP port, 65535, so listening must fail and the failure text
        // must reach the log.
        launch(99999);
        activity.button2.performClick();
        assertTrue(log().contains("启动服务器失败"));

        // In the second case, a valid port is held by another socket. The server from this launch
        // is stopped and its threads awaited first, so that taken can bind the port.
        int port = launch();
        activity.button2.performClick();
        waitFor(MainActivityTest::serverThreadsEnded);
        try (ServerSocket taken = new ServerSocket(port)) {
            activity.button1.performClick();
            // The failure message is posted to the main looper; idling lets it reach the log
            // before the log is read.
            idle();
            assertTrue(log().contains("启动服务器失败"));
            // A failed start must leave no server thread behind; this is checked while taken still
            // holds the port.
            waitFor(MainActivityTest::serverThreadsEnded);
        }
    }

    @Test
    public void launchWithoutConfigCreatesItAndSaveAddsThePortLine() throws Exception {
        // Built without launch, so no config is written beforehand; the activity is expected to
        // create the file and fall back to port 8888.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(config().exists());
        assertEquals("8888", activity.editText1.getText().toString());
        activity.button5.performClick();
        // The file had no port line, so after saving with button5 it must hold exactly that one
        // CRLF-ended line.
        assertEquals("mySrv.port:8888\r\n", new String(Files.readAllBytes(config().toPath()), UTF_8));
    }

    @Test
    public void stopClosesClientsAndStartListensOnTheFieldsPort() throws Exception {
        int port = launch();
        Client client = new Client(port);
        client.expect("你好，我是服务器");
        // The row appears only once a server thread posts it, hence the polling.
        waitFor(() -> rows().equals(Arrays.asList(client.address())));

        activity.button2.performClick();
        // A read of -1 means the server closed this connection on stop; the socket's read timeout
        // keeps a silent server from hanging the test.
        assertEquals(-1, client.socket.getInputStream().read());
        waitFor(() -> rows().equals(Arrays.asList(PLACEHOLDER)));
        assertTrue(log().contains("关闭服务器"));
        assertRefused(port);

        int other = freePort();
        activity.editText1.setText(String.valueOf(other));
        activity.button1.performClick();
        // The start text appears once from launch and once from this click, so splitting with
        // limit -1 gives three parts. The failure text also contains it, so it is the connection
        // below that proves the new port is listened on.
        waitFor(() -> log().split("启动服务器", -1).length == 3);
        new Client(other).expect("你好，我是服务器");
    }

    @Test
    public void acceptedClientIsWelcomedListedAndNamed() throws Exception {
        int port = launch();
        Client alice = new Client(port);
        // Each frame line ends in CRLF, and msgend is glued to the message text; to carries the
        // address the server lists for this client.
        alice.expect("from:srv\r\nto:" + alice.address() + "\r\nmsg:你好，我是服务器msgend\r\n");
        waitFor(() -> log().contains("收到连接" + alice.address()) && rows().equals(Arrays.asList(alice.address())));

        // A myname line in the body, sent to srv, is expected to rename the sender and trigger a
        // broadcast of the client list.
        alice.send("x", "srv", "\r\nmyname:alice\r\n");
        String named = "alice-" + alice.address();
        alice.expect("to:广播\r\nmsg:ipt0:" + named + "\r\nyouipt:" + named + "\r\nmsgend\r\n");

        Client bob = new Client(port);
        bob.expect("你好，我是服务器");
        // The renamed client keeps its place first in the list, and the newcomer is appended after
        // it.
        waitFor(() -> rows().equals(Arrays.asList(named, bob.address())));
    }

    @Test
    public void clientMessagesAreRelayedToListedClientsOnly() throws Exception {
        int port = launch();
        Client alice = new Client(port);
        Client bob = new Client(port);
        bob.expect("你好，我是服务器");
        // Two rows mean both connections are registered, so relaying can find bob.
        waitFor(() -> rows().size() == 2);

        // A target that is not listed: the frame must reach no one and leave no log line.
        alice.send("alice", "nobody", "lost");
        // The to field is bob's bare local port, and the frame reaches him with that field
        // unchanged.
        alice.send("alice", String.valueOf(bob.socket.getLocalPort()), "hi");
        bob.expect("from:alice\r\nto:" + bob.socket.getLocalPort() + "\r\nmsg:himsgend\r\n");
        // lost went out before hi on the same connection, so had it been relayed, bob would have
        // read it before hi.
        assertFalse(bob.received().contains("lost"));
        waitFor(() -> log().contains("alice对" + bob.socket.getLocalPort() + "说:hi"));
        assertFalse(log().contains("lost"));
    }

    @Test
    public void serverSendsTheMessageFieldToTheTargetAddress() throws Exception {
        int port = launch();
        // A draft in the message field must survive a client connecting.
        activity.editText3.setText("draft");
        Client alice = new Client(port);
        waitFor(() -> rows().equals(Arrays.asList(alice.address())));
        assertEquals("draft", activity.editText3.getText().toString());

        // The log line for a server send appears even for an unknown target, so sendFromServer can
        // wait on it in both cases.
        sendFromServer("nobody", "lost");
        sendFromServer(alice.address(), "hello");
        alice.expect("from:srv\r\nto:" + alice.address() + "\r\nmsg:hellomsgend\r\n");
        assertFalse(alice.received().contains("lost"));
        assertTrue(log().contains("srv对nobody说:lost"));
        // Sending clears the message field.
        assertEquals("", activity.editText3.getText().toString());
    }

    @Test
    public void tappingAClientRowTargetsItAndThePlaceholderRowChangesNothing() throws Exception {
        int port = launch();
        activity.editText2.setText("typed");
        // With no client connected, row 0 is the placeholder, and tapping it must leave the typed
        // target as it was.
        tapRow(0);
        assertEquals("typed", activity.editText2.getText().toString());

        Client alice = new Client(port);
        waitFor(() -> rows().equals(Arrays.asList(alice.address())));
        tapRow(0);
        assertEquals(alice.address(), activity.editText2.getText().toString());
    }

    @Test
    public void savedPortReplacesItsLineKeepsTheRestAndIsListenedOnNextLaunch() throws Exception {
        launch();
        int saved = freePort();
        activity.editText1.setText(String.valueOf(saved));
        activity.button5.performClick();
        idle();
        // The launch config has an other:1 line before the port line; saving must rewrite only the
        // port line, keeping order and CRLF endings.
        assertEquals("other:1\r\nmySrv.port:" + saved + "\r\n", new String(Files.readAllBytes(config().toPath()), UTF_8));
        assertTrue(log().contains("保存成功"));

        // The server is stopped before relaunching, so the new activity can listen on the port
        // just saved.
        activity.button2.performClick();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new Client(saved).expect("你好，我是服务器");
    }

    @Test
    public void leavingClientsAreDroppedAndTheOthersGetTheNewList() throws Exception {
        int port = launch();
        Client alice = new Client(port);
        Client bob = new Client(port);
        bob.expect("你好，我是服务器");
        waitFor(() -> rows().size() == 2);

        List<String> probes = new ArrayList<>();
        // Five clients that connect and close at once: each must be logged as accepted, yet none
        // may stay in the list, leaving alice and bob in order.
        for (int i = 0; i < 5; i++) {
            Client probe = new Client(port);
            probe.socket.close();
            probes.add("收到连接" + probe.address());
        }
        waitFor(() -> probes.stream().allMatch(log()::contains) && rows().equals(Arrays.asList(alice.address(), bob.address())));

        // crowds that leave at once: the clean-ups of their threads must not cross
        for (int round = 0; round < 20; round++) {
            // Each round adds 40 clients, so 42 rows count alice and bob plus the crowd. Closing
            // them all together must bring the list back to exactly those two, in order.
            List<Client> crowd = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                crowd.add(new Client(port));
            }
            waitFor(() -> rows().size() == 42);
            for (Client client : crowd) {
                client.socket.close();
            }
            waitFor(() -> rows().equals(Arrays.asList(alice.address(), bob.address())));
        }

        alice.socket.close();
        // alice leaving must send bob a broadcast whose list holds only bob, as both ipt0 and
        // youipt.
        bob.expect("to:广播\r\nmsg:ipt0:" + bob.address() + "\r\nyouipt:" + bob.address() + "\r\nmsgend\r\n");
        waitFor(() -> rows().equals(Arrays.asList(bob.address())));
    }

    private int launch() throws IOException, InterruptedException {
        return launch(freePort());
    }

    /** Writes pz.txt with the port, among other settings, and launches the screen. */
    private int launch(int port) throws IOException, InterruptedException {
        // mkdirs because DCIM may not exist in the emulated storage; the extra other:1 line lets
        // saving be checked against a file with more than one setting.
        config().getParentFile().mkdirs();
        Files.write(config().toPath(), ("other:1\r\nmySrv.port:" + port + "\r\n").getBytes(UTF_8));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work queued on the main looper during setup, such as the start log line, before the
        // test reads state.
        idle();
        return port;
    }

    private static boolean serverThreadsEnded() {
        // Scans every live thread's stack for a frame whose class name is MainActivity plus $,
        // meaning a nested or anonymous class, and takes its absence to mean the server threads
        // have ended.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName() + "$"));
    }

    private static File config() {
        // The path launch writes to and that the saving test reads back.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/pz.txt");
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port; the socket is closed at once so the
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void assertRefused(int port) throws IOException {
        try {
            // A successful connect means something still listens there; only ConnectException
            // counts as refused, so other IO errors propagate.
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("still listening on " + port);
        } catch (ConnectException expected) {
        }
    }

    private void sendFromServer(String to, String message) throws InterruptedException {
        activity.editText2.setText(to);
        activity.editText3.setText(message);
        activity.button3.performClick();
        waitFor(() -> log().contains("srv对" + to + "说:" + message));
    }

    private void tapRow(int position) {
        // The item click goes to the list's listener with no view passed; position 0 is the top
        // row.
        activity.listView1.performItemClick(null, position, 0);
        idle();
    }

    private String log() {
        return activity.editText5.getText().toString();
    }

    /** The rows' names as FruitAdapter shows them. */
    private List<String> rows() {
        ListAdapter adapter = activity.listView1.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built through the adapter and its fruit_name text read, so names
            // are checked as they are displayed.
            TextView name = adapter.getView(i, null, activity.listView1).findViewById(R.id.fruit_name);
            rows.add(name.getText().toString());
        }
        return rows;
    }

    private static void idle() {
        // Robolectric's main looper runs posted work only when idled, so posts from server threads
        // wait until this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds, before the final assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more, so one that turned true on the last idle passes.
        assertTrue(condition.getAsBoolean());
    }

    /** A TCP client on loopback that keeps all it has received. */
    private static class Client {
        final Socket socket;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A 5000 ms read timeout makes expect throw instead of hanging when the awaited text
            // never comes.
            socket.setSoTimeout(5000);
        }

        String address() {
            // The address form the tests expect in rows and in the to fields of frames.
            return "127.0.0.1:" + socket.getLocalPort();
        }

        String received() {
            return new String(bytes.toByteArray(), UTF_8);
        }

        void send(String from, String to, String msg) throws IOException {
            // The frame is time, from, to and msg lines, each ended by CRLF, with msgend appended
            // straight to the body.
            String message = "time:1\r\nfrom:" + from + "\r\nto:" + to + "\r\nmsg:" + msg + "msgend\r\n";
            socket.getOutputStream().write(message.getBytes(UTF_8));
        }

        /** Reads until the text has come. */
        void expect(String text) throws IOException {
            byte[] buffer = new byte[1460];
            // The whole text received so far is searched, so a frame split across reads still
            // matches. Earlier bytes are kept, so a later expect can pass without reading.
            while (!received().contains(text)) {
                int length = socket.getInputStream().read(buffer);
                // -1 means the server closed the connection; the failure message shows what did
                // arrive.
                assertTrue("closed before " + text + " came; got " + received(), length != -1);
                bytes.write(buffer, 0, length);
            }
        }
    }
}
