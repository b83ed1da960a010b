/*
 * Starts the MIDlet under MicroEmulator's headless runner, then drives it by calling its command
 * listener with the screen now shown and polling the display until the expected screen appears.
 * All tests share one MIDlet and run in name order, so each starts from the screen and data the
 * one before left: test05 begins on test04's Uploading screen and finds the device name typed
 * there, and Exit must come last. The upload tests start the Scoreboard program as a second JVM
 * and send the MIDlet's HTTP through it by setting the proxy system properties.
 */
package TorneLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's Headless mode through its own commands, as a user would, one
 * job after another in the order of the method names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TorneLio_2Test {

    /**
     * Set once in startMidlet; every test reads the same instance.
     */
    static TorneLio_2 app;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Headless.main keeps the emulator running, so it gets its own thread and the test thread
        // can go on to poll for the MIDlet.
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "TorneLio.TorneLio_2",
                "--propertiesjad", "target/TorneLio.jad" })).start();
        // instanceof is false while no MIDlet is current, so this waits for the MIDlet to exist
        // and to be of the right class before the cast.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TorneLio_2, 30);
        app = (TorneLio_2) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * The condition is checked before the first sleep, so one that already holds returns at once;
     * otherwise it polls every 50 ms and fails with "timed out" once the deadline passes.
     */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static Displayable current() {
        // Can be null before the MIDlet shows its first screen, which is why shown checks for
        // null.
        return app.display.getCurrent();
    }

    // setCurrent takes effect on the emulator's event thread, so the tests wait for the screen
    static void shows(Displayable d) throws InterruptedException {
        waitFor(() -> current() == d, 10);
    }

    static Displayable shown(String title) throws InterruptedException {
        // Matches by title for screens the test holds no reference to, and returns the screen so
        // later checks read that same object.
        waitFor(() -> current() != null && title.equals(current().getTitle()), 10);
        return current();
    }

    static void command(javax.microedition.lcdui.Command c) {
        // Runs the listener on the test thread, with the screen now shown as the command's source.
        app.commandAction(c, current());
    }

    static String text(Displayable d) {
        // Joins the texts of the StringItems in order, with no separator, and skips every other
        // item.
        StringBuffer buf = new StringBuffer();
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                buf.append(((StringItem) form.get(i)).getText());
            }
        }
        return buf.toString();
    }

    // Start, and back on the Results screen after the four canvas tests and the user interface test
    static void runToResults(javax.microedition.lcdui.Command c) throws InterruptedException {
        command(c);
        // Both conditions must hold in the same poll; up to 120 s allows for the four 10 s canvas
        // tests and the user interface test.
        waitFor(() -> app.data.finished && current() == app.mainForm, 120);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return, so the port is
        // free again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // the smallest whole number whose fifth power exceeds the product of the scores
    static int expectedTotal(int[] scores) {
        // BigInteger because the product overflows a long: five scores near 20000 multiply to
        // about 3.2e21, past a long's 9.2e18.
        BigInteger product = BigInteger.ONE;
        for (int score : scores) {
            product = product.multiply(BigInteger.valueOf(score));
        }
        // The floating estimate may be off by rounding, so the search starts two below it and
        // steps up until t^5 exceeds the product: for a product of 100000 it starts near 8 and
        // stops at 11, since 10^5 equals the product.
        long t = (long) Math.pow(product.doubleValue(), 0.2) - 2;
        while (BigInteger.valueOf(t).pow(5).compareTo(product) <= 0) {
            t++;
        }
        return (int) t;
    }

    @Test
    public void test01StartShowsMainForm() throws Exception {
        // startMidlet returns once the MIDlet exists, so the first screen is waited for.
        shows(app.mainForm);
        assertEquals("Wellcome!", current().getTitle());
        assertTrue(text(current()).contains("Choose \"Start\" from menu to run the test."));
    }

    @Test
    public void test02HelpAndAboutGoBack() throws Exception {
        command(app.helpCommand);
        shown("Help");
        command(app.backCommand);
        shows(app.mainForm);
        command(app.aboutCommand);
        shown("About TorneLio");
        command(app.backCommand);
        shows(app.mainForm);
    }

    @Test
    public void test03RunEndsOnResults() throws Exception {
        runToResults(app.startCommand);
        assertEquals("Results", app.mainForm.getTitle());
        // Each of the testCount scores must be positive after a full run.
        for (int i = 0; i < app.data.testCount; i++) {
            assertTrue(app.data.testNames[i], app.data.scores[i] > 0);
        }
        assertTrue(app.data.canvasWidth > 0 && app.data.canvasHeight > 0);
        String results = text(app.mainForm);
        assertTrue(results, results.startsWith("TorneLio: " + app.data.totalScore + "\n"));
        assertTrue(results, results.contains("JBenchmark version: 2.0"));
    }

    @Test
    public void test04UploadReachesScoreboard() throws Exception {
        int port = freePort();
        // The running JDK's java executes the single source file; stderr is merged so every output
        // line reaches the queue.
        Process scoreboard = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Scoreboard.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        try {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            new Thread(() -> new BufferedReader(new InputStreamReader(scoreboard.getInputStream())).lines()
                    .forEach(lines::add)).start();
            // String.valueOf turns a timed-out null poll into "null", so a program that never
            // starts fails this assertion.
            assertTrue(String.valueOf(lines.poll(30, TimeUnit.SECONDS)).contains("listening"));
            // HTTP connections in this JVM then go to the Scoreboard program, which reads the full
            // URL from the request line.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));

            command(app.uploadResultCommand);
            shown("Upload results");
            app.deviceNameField.setString("Test phone 1");
            command(app.uploadCommand);
            Displayable uploadForm = shown("Uploading");
            waitFor(() -> text(uploadForm).contains("Finished."), 30);
            assertTrue(text(uploadForm).contains("Upload OK..."));
            // The line after the listening message is the one printed for an accepted upload, its
            // X_JB_ pairs separated by tabs.
            String upload = lines.poll(10, TimeUnit.SECONDS);
            // Tabs on both sides match the whole value, which also needs the pair not to be the
            // last on the line.
            assertTrue(upload, upload.contains("\tX_JB_DEVICE=Test phone 1\t"));
            assertTrue(upload, upload.contains("\tX_JB_JBENCHMARK=" + app.data.totalScore + "\t"));
            assertTrue(text(app.mainForm).startsWith("TorneLio: " + app.data.totalScore + "\n"));
        } finally {
            // In finally, so the second JVM does not outlive a failing test.
            scoreboard.destroy();
        }
    }

    @Test
    public void test05UploadWithoutServerFails() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // A port just freed, with nothing listening, so the upload's connection fails.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        command(app.backCommand);
        shows(app.mainForm);
        command(app.uploadResultCommand);
        shown("Upload results");
        // the last name typed is filled in
        assertEquals("Test phone 1", app.deviceNameField.getString());
        command(app.uploadCommand);
        Displayable uploadForm = shown("Uploading");
        waitFor(() -> text(uploadForm).contains("Sorry: uploading was not successful!"), 30);
        // A failed upload must not also report Finished.
        assertFalse(text(uploadForm).contains("Finished."));
    }

    @Test
    public void test06RestartEndsInOneResult() throws Exception {
        command(app.backCommand);
        shows(app.mainForm);
        command(app.startCommand);
        // Waits until the canvas thread runs and has painted a frame, so the Upload command sees a
        // run in progress and refuses.
        waitFor(() -> app.benchmarkCanvas.if_ && app.benchmarkCanvas.for_ > 0, 30);
        command(app.uploadResultCommand);
        assertTrue(text(shown("Upload results")).contains("You don't have finished JBenchmark results."));
        runToResults(app.restartCommand);
        int total = app.data.totalScore;
        assertEquals(expectedTotal(app.data.scores), total);
        // Longer than one test's 10 s: a second result counted after Restart would change the
        // total.
        Thread.sleep(12000);
        assertEquals(total, app.data.totalScore);
        assertTrue(text(app.mainForm).startsWith("TorneLio: " + total + "\n"));
    }

    @Test
    public void test07BackReturnsToRunningScreen() throws Exception {
        command(app.startCommand);
        waitFor(() -> app.benchmarkCanvas.if_, 30);
        command(app.helpCommand);
        shown("Help");
        command(app.backCommand);
        shows(app.benchmarkCanvas);
        // Up to 90 s for the canvas tests to end and the progress form to show while it
        // calculates.
        waitFor(() -> app.progressForm != null && app.progressForm.calculating && current() == app.progressForm, 90);
        command(app.aboutCommand);
        shown("About TorneLio");
        command(app.backCommand);
        shows(app.progressForm);
        waitFor(() -> app.data.finished && current() == app.mainForm, 30);
        command(app.helpCommand);
        shown("Help");
        command(app.backCommand);
        shows(app.mainForm);
    }

    @Test
    public void test08TotalIsSmallestFifthRootAboveProduct() {
        // showResults replaces the sum of these scores with 20550, the smallest whole number whose
        // fifth power exceeds their product.
        int[] scores = { 8092, 18673, 24099, 11960, 84145 };
        System.arraycopy(scores, 0, app.data.scores, 0, 5);
        app.data.totalScore = 8092 + 18673 + 24099 + 11960 + 84145;
        app.showResults();
        assertEquals(20550, app.data.totalScore);
        assertTrue(text(app.mainForm).startsWith("TorneLio: 20550\n"));

        // a zero score makes the total zero
        app.data.scores[2] = 0;
        app.data.totalScore = 8092 + 18673 + 11960 + 84145;
        app.showResults();
        assertEquals(0, app.data.totalScore);
        assertTrue(text(app.mainForm).startsWith("TorneLio: 0\n"));
    }

    @Test
    public void test09FrameWithoutItsObjectsDrawsNothing() {
        // as Start leaves the canvas before it clears m[]
        b canvas = app.benchmarkCanvas;
        // As left by Start, which drops the objects before it clears m[]: paint returns before
        // counting a frame.
        canvas.goto_ = 0;
        canvas.m[0] = true;
        canvas.d = null;
        int frames = canvas.for_;
        canvas.paint(Image.createImage(64, 64).getGraphics());
        assertEquals(frames, canvas.for_);
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void test10FpsItemShowsPassesPerSecond() {
        // 2649104 passes over 10000 ms is 264910.4 per second; the expected image is a box one
        // pixel larger than the text at (2, 2) with white text at (3, 3).
        BenchmarkForm form = new BenchmarkForm("", app, null);
        form.elapsed = 10000;
        app.data.scores[4] = 2649104;
        Image painted = Image.createImage(120, 20);
        form.fpsItem.paint(painted.getGraphics(), 120, 20);
        Image expected = Image.createImage(120, 20);
        Graphics g = expected.getGraphics();
        g.setFont(Font.getDefaultFont());
        g.setColor(30, 114, 160);
        g.fillRect(2, 2, Font.getDefaultFont().stringWidth("Fps: 264910.4") + 1, Font.getDefaultFont().getHeight() + 1);
        g.setColor(255, 255, 255);
        g.drawString("Fps: 264910.4", 3, 3, Graphics.TOP | Graphics.LEFT);
        assertArrayEquals(pixels(expected), pixels(painted));

        // the first pass paints before elapsed is measured: nothing is drawn
        form.elapsed = 0;
        Image first = Image.createImage(120, 20);
        form.fpsItem.paint(first.getGraphics(), 120, 20);
        // The painted image must stay equal to a fresh blank one.
        assertArrayEquals(pixels(Image.createImage(120, 20)), pixels(first));
    }

    @Test
    public void test11ExitEndsMidlet() throws Exception {
        // Last, as it ends the MIDlet all tests share; the wait holds until another MIDlet, or
        // none, is current.
        command(app.exitCommand);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != app, 10);
    }
}
