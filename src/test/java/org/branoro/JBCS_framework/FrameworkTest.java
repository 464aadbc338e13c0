/*
 * Exercises the framework end to end on a real JavaFX toolkit started once for the class. Every UI
 * call goes through fx or run, which queue work on the FX thread and block the test thread for the
 * result. waitFor polls a condition there for asynchronous effects such as page loads, dialogs and
 * popups. Uncaught FX-thread exceptions are gathered in errors and checked after each test.
 */
package org.branoro.JBCS_framework;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.branoro.JBCS_framework.config.Config;
import org.branoro.JBCS_framework.config.R;
import org.branoro.JBCS_framework.example.ExampleApp;
import org.branoro.JBCS_framework.listener.JavaScriptListerner;
import org.branoro.JBCS_framework.listener.JavaScriptLoadWorkerStateListener;
import org.branoro.JBCS_framework.view.AppCompatView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrameworkTest {
    /**
     * Written only by the FX thread's uncaught-exception handler and read through fx, so both
     * sides touch it on that thread.
     */
    static final List<Throwable> errors = new ArrayList<>();

    @BeforeAll
    static void startFx() throws Exception {
        // Platform.startup may only be called once per JVM, hence a static @BeforeAll. Its
        // runnable runs on the FX thread, so the handler is installed on the thread that runs
        // every queued task.
        Platform.startup(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e)));
        // Tests close their stages, and without this the toolkit would exit when the last window
        // closes and later tests could not run.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void noFxErrors() throws Exception {
        // Comparing against an empty list puts any collected exceptions into the failure message.
        assertEquals(List.of(), fx(() -> new ArrayList<>(errors)));
    }

    /**
     * Must be called from a non-FX thread: get blocks until the queued task runs, failing with a
     * TimeoutException after 10 seconds, and an exception thrown by work comes back wrapped in an
     * ExecutionException.
     */
    static <T> T fx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void run(Runnable work) throws Exception {
        fx(Executors.callable(work));
    }

    /**
     * The condition is checked on the FX thread with 100 ms sleeps between checks; after 100
     * failed sleeps, about 10 seconds, i reaches 100 and the assertion fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !fx(condition); i++) {
            assertTrue(i < 100, "timed out");
            Thread.sleep(100);
        }
    }

    static String page(String text) throws Exception {
        Path file = Files.createTempFile("page", ".html");
        Files.writeString(file, "<html><body>" + text + "</body></html>");
        return file.toUri().toString();
    }

    /**
     * Returns null before any document exists. getTextContent drops markup, so a page holding
     * "<p>as <b>html</b></p>" reads "as html".
     */
    static String text(WebEngine engine) {
        return engine.getDocument() == null ? null : engine.getDocument().getDocumentElement().getTextContent();
    }

    static void load(WebEngine engine, String text) throws Exception {
        String url = page(text);
        shows(engine, text, () -> engine.load(url));
    }

    /**
     * Finding the expected text serves as the signal that the load has finished.
     */
    static void shows(WebEngine engine, String text, Runnable load) throws Exception {
        run(load);
        waitFor(() -> text.equals(text(engine)));
    }

    /** The first window whose scene root has the given type. */
    static Stage window(Class<? extends Parent> rootType) throws Exception {
        // Windows open asynchronously, so the lookup is polled until a match appears and then run
        // once more to return it.
        Callable<Stage> find = () -> (Stage) Window.getWindows().stream().filter(w -> rootType.isInstance(w.getScene().getRoot())).findFirst().orElse(null);
        waitFor(() -> find.call() != null);
        return fx(find);
    }

    static Stage start(AppInit app) throws Exception {
        return fx(() -> { Stage stage = new Stage(); app.start(stage); return stage; });
    }

    /**
     * Keeps state names in arrival order so a test can compare the exact sequence.
     */
    static class Recorder implements JavaScriptLoadWorkerStateListener {
        final List<String> states = new ArrayList<>();
        public void onSuccessedListener() { states.add("succeeded"); }
        public void onScheduledListener() { states.add("scheduled"); }
        public void onRunningListener() { states.add("running"); }
        public void onReadyListener() { states.add("ready"); }
        public void onFailedListener() { states.add("failed"); }
        public void onCancelledListener() { states.add("cancelled"); }
    }

    /**
     * Public and static so it can be instantiated and bound; script reaches it under its simple
     * name, as Probe.
     */
    public static class Probe extends JavaScriptListerner.JavaScriptInterface {
        public String hello(String name) { return "hello " + name; }
        public void exit() { }
    }

    @Test
    void appInitOpensTheWindowFromR() throws Exception {
        List<Pane> roots = new ArrayList<>();
        AppInit app = new AppInit() {
            // Each created pane is kept so the test can check that the scene root is exactly the
            // pane onPreCreate returned.
            protected Pane onPreCreate(Stage stage) { roots.add(new Pane()); return roots.get(roots.size() - 1); }
        };
        Stage stage = start(app);
        assertEquals(List.of(true, "JBCS_", 900.0, 500.0, 1), fx(() -> List.of(stage.isShowing(), stage.getTitle(),
                stage.getScene().getWidth(), stage.getScene().getHeight(), stage.getIcons().size())));
        assertSame(roots.get(0), stage.getScene().getRoot());
        String icon = R.image.icon_png;
        // R.image.icon_png is static shared state, so it is restored in finally; with a missing
        // icon path the second stage ends up with no icons.
        R.image.icon_png = "no/such/icon.png";
        try {
            Stage second = start(app);
            assertTrue(fx(() -> { second.close(); return second.getIcons().isEmpty(); }));
        } finally {
            R.image.icon_png = icon;
            run(() -> stage.close());
        }
    }

    @Test
    void appCompatViewLoadsUrlsAndContent() throws Exception {
        AppCompatView view = fx(AppCompatView::new);
        WebEngine engine = view.getWebView().getEngine();
        String url = page("from a file");
        shows(engine, "from a file", () -> view.setUrl(url));
        shows(engine, "as html", () -> view.setContent("<p>as <b>html</b></p>"));
        shows(engine, "<b>as text</b>", () -> view.setContent("<b>as text</b>", "text/plain"));
    }

    @Test
    void loadStatesReachTheListenerOnce() throws Exception {
        WebEngine engine = fx(() -> new WebView().getEngine());
        JavaScriptListerner listener = fx(() -> new JavaScriptListerner(engine));
        // This load happens before any recorder is set, so none of its states may appear later.
        load(engine, "no listener set");
        Recorder recorder = new Recorder();
        listener.setJavaScriptLoadWorkerStateListener(recorder);
        // The recorder only receives states after setWebEngine is called again with it already in
        // place.
        run(() -> listener.setWebEngine(engine));
        load(engine, "good");
        assertEquals(List.of("ready", "scheduled", "running", "succeeded"), fx(() -> new ArrayList<>(recorder.states)));
        // A file URI to a missing file drives the load into the failed state.
        run(() -> engine.load("file:///no/such/page.html"));
        waitFor(() -> recorder.states.contains("failed"));

        // Moving the listener to a fresh engine must detach it from the old one, so later loads on
        // engine record nothing; the clear runs on the FX thread alongside the switch.
        run(() -> { listener.setWebEngine(new WebView().getEngine()); recorder.states.clear(); });
        load(engine, "old engine");
        assertEquals(List.of(), fx(() -> new ArrayList<>(recorder.states)));
    }

    @Test
    void alertOpensADialogWithTheMessage() throws Exception {
        WebEngine engine = fx(() -> new WebView().getEngine());
        fx(() -> new JavaScriptListerner(engine));
        // Queued without waiting for the result, so the test thread stays free to find the dialog
        // and press OK.
        Platform.runLater(() -> engine.executeScript("alert('from script')"));
        Stage dialog = window(DialogPane.class);
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        assertEquals(List.of("JBCS_", "from script", 1), fx(() -> List.of(dialog.getTitle(), pane.getContentText(), dialog.getIcons().size())));
        // Firing OK must dismiss the dialog, which the following poll confirms.
        run(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    void popupOpensASecondWindow() throws Exception {
        WebEngine engine = fx(() -> new WebView().getEngine());
        fx(() -> new JavaScriptListerner(engine));
        load(engine, "opened");
        // Opening the current URL gives a second window whose root is a WebView showing the same
        // text.
        fx(() -> engine.executeScript("window.open(location.href)"));
        Stage popup = window(WebView.class);
        WebEngine opened = ((WebView) popup.getScene().getRoot()).getEngine();
        waitFor(() -> "opened".equals(text(opened)));
        assertEquals(List.of(true, "JBCS_"), fx(() -> List.of(popup.isShowing(), popup.getTitle())));
        run(() -> popup.close());
    }

    @Test
    void bindingLetsScriptCallJava() throws Exception {
        WebEngine engine = fx(() -> new WebView().getEngine());
        JavaScriptListerner listener = fx(() -> new JavaScriptListerner(engine));
        // Two pages in turn check that binding again after each new load makes Probe reachable
        // from the new document.
        for (String text : List.of("first", "second")) {
            load(engine, text);
            run(() -> listener.binding(new Probe()));
            // The test keeps no reference to the bound Probe, so collecting here checks that the
            // binding alone keeps it answering.
            System.gc();
            assertEquals("hello " + text, fx(() -> engine.executeScript("Probe.hello('" + text + "')")));
            // getWebEngine is inherited from JavaScriptInterface and must return the engine the
            // object was bound to.
            assertSame(engine, fx(() -> engine.executeScript("Probe.getWebEngine()")));
        }
        assertThrows(ClassCastException.class, () -> listener.binding("not an interface"));
    }

    @Test
    void exampleAppLoadsTheConfiguredPageAndBindsApp() throws Exception {
        // Set before start because onPreCreate reads the page URI while building the window.
        Config.setPage_index_uri(page("example"));
        Stage stage = start(new ExampleApp());
        WebEngine engine = ((WebView) ((StackPane) stage.getScene().getRoot()).getChildren().get(0)).getEngine();
        // Both the page text and a bound App are needed, since binding only follows a successful
        // load.
        waitFor(() -> "example".equals(text(engine)) && "object".equals(engine.executeScript("typeof App")));
        run(() -> stage.close());
        // packed in a jar, R.page.index still names the page
        Path jar = Files.createTempFile("app", ".jar");
        // Resolves the directory R was loaded from; Files.walk below requires it to be a
        // directory.
        Path classes = Path.of(R.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        // The platform class loader as parent makes R.page load from the temporary jar rather than
        // the test classpath. The static field index is read by reflection and opened as a URL,
        // which must yield the bundled page's heading.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
             InputStream page = new URL((String) loader.loadClass(R.page.class.getName()).getField("index").get(null)).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("<h1>JBCS_framework</h1>"));
        }
    }
}
