/*
 * Starts a JavaFX app that shows one web page in a WebView and lets that page's script call an App
 * object. main stores the page URI in Config before launch, and onPreCreate reads it back while
 * the window is built, so that order must hold. onPreCreate attaches a JavaScriptListerner to the
 * view's engine, logs every load state, binds App when a load succeeds, starts the load and
 * returns the view wrapped in a StackPane.
 */
package org.branoro.JBCS_framework.example;

import javafx.application.Platform;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.branoro.JBCS_framework.AppInit;
import org.branoro.JBCS_framework.config.Config;
import org.branoro.JBCS_framework.config.R;
import org.branoro.JBCS_framework.listener.JavaScriptListerner;
import org.branoro.JBCS_framework.listener.JavaScriptLoadWorkerStateListener;
import org.branoro.JBCS_framework.view.AppCompatView;

/**
 * Example app: shows the page given as first argument, else R.page.index, and binds App to it.
 */
public class ExampleApp extends AppInit {
    @Override
    protected Pane onPreCreate(final Stage primaryStage) {
        AppCompatView appCompatView = new AppCompatView();
        final JavaScriptListerner javaScriptListerner = new JavaScriptListerner(appCompatView.getWebView().getEngine());
        javaScriptListerner.setJavaScriptLoadWorkerStateListener(new JavaScriptLoadWorkerStateListener() {
            @Override
            public void onSuccessedListener() {
                System.out.println("onSuccessedListener");
                // Binding waits for a successful load so the page's script can reach App, and each
                // success binds a fresh App.
                javaScriptListerner.binding(new App());
            }
            @Override
            public void onScheduledListener() {
                System.out.println("onScheduledListener");
            }
            @Override
            public void onRunningListener() {
                System.out.println("onRunningListener");
            }
            @Override
            public void onReadyListener() {
                System.out.println("onReadyListener");
            }
            @Override
            public void onFailedListener() {
                System.out.println("onFailedListener");
            }
            @Override
            public void onCancelledListener() {
                System.out.println("onCancelledListener");
            }
        });
        appCompatView.setUrl(Config.getPage_index_uri());
        return new StackPane(appCompatView.getWebView());
    }

    /**
     * Platform.exit() shuts down the JavaFX runtime, so a page that calls exit() ends the whole
     * app.
     */
    public static class App extends JavaScriptListerner.JavaScriptInterface {
        @Override
        public void exit() {
            Platform.exit();
        }
    }

    public static void main(String[] args) {
        // With a file URI as the only argument that file is shown; with no arguments the bundled
        // R.page.index page is used.
        Config.setPage_index_uri(args.length > 0 ? args[0] : R.page.index);
        launch(args);
    }
}
