/*
 * Connects a JavaFX WebEngine to Java code. It exposes Java objects as properties of the page's
 * window object, shows JavaScript alert calls as JavaFX dialogs, opens pop-up requests in new
 * stages, and forwards load-worker state changes to a JavaScriptLoadWorkerStateListener. The
 * constructor calls setWebEngine, which installs the handlers and the single state listener, and
 * binding then injects members. State callbacks go through getJavaScriptLoadWorkerStateListener,
 * which falls back to a do-nothing listener until one is set.
 */
package org.branoro.JBCS_framework.listener;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Callback;

import netscape.javascript.JSObject;

import org.branoro.JBCS_framework.config.R;

public class JavaScriptListerner {

    /**
     * Holds the most recently fetched window object, which is refreshed on every binding call.
     */
    private JSObject jsObject = null;
    private WebEngine webEngine = null;
    // The engine holds bound members weakly; keeping them here stops them being garbage collected.
    private final Map<String, Object> members = new HashMap<>();

    private JavaScriptLoadWorkerStateListener javaScriptLoadWorkerStateListener = null;

    /**
     * Maps each worker state to its matching callback. It looks up the listener on every change,
     * so a listener set later takes effect without being registered again.
     */
    private final ChangeListener<Worker.State> stateListener = new ChangeListener<Worker.State>() {
        @Override
        public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
            switch (newValue){
                case READY:
                    getJavaScriptLoadWorkerStateListener().onReadyListener();
                    break;
                case SCHEDULED:
                    getJavaScriptLoadWorkerStateListener().onScheduledListener();
                    break;
                case RUNNING:
                    getJavaScriptLoadWorkerStateListener().onRunningListener();
                    break;
                case SUCCEEDED:
                    getJavaScriptLoadWorkerStateListener().onSuccessedListener();
                    break;
                case CANCELLED:
                    getJavaScriptLoadWorkerStateListener().onCancelledListener();
                    break;
                case FAILED:
                    getJavaScriptLoadWorkerStateListener().onFailedListener();
                    break;
            }
        }
    };

    public JavaScriptListerner(WebEngine webEngine){
        setWebEngine(webEngine);
        // Each page load replaces "window", so binding takes the current one again.
        jsObject = (JSObject) getWebEngine().executeScript("window");
    }

    /**
     * The member must extend JavaScriptInterface, or the cast throws ClassCastException. It is
     * exposed under its class's simple name, so an instance of a class named Bridge becomes
     * window.Bridge. Binding a second object of the same class replaces the first, both in the
     * page and in members.
     */
    public void binding(Object member){
        System.out.println();
        ((JavaScriptInterface)member).setWebEngine(webEngine);
        jsObject = (JSObject) webEngine.executeScript("window");
        jsObject.setMember(member.getClass().getSimpleName(),member);
        members.put(member.getClass().getSimpleName(),member);
    }

    /**
     * Registers handlers on this engine; the one state listener moves here from the previous engine,
     * so each state change fires once.
     */
    public void setWebEngine(WebEngine webEngine){
        if(this.webEngine != null){
            this.webEngine.getLoadWorker().stateProperty().removeListener(stateListener);
        }
        this.webEngine = webEngine;
        //set webView Alert
        this.webEngine.setOnAlert(new EventHandler<WebEvent<String>>() {
            @Override
            public void handle(WebEvent<String> event) {
                // Only the WEB_ALERT event type is handled, and the dialog blocks until the user
                // closes it.
                switch (event.getEventType().getName()){
                    case "WEB_ALERT":
                    Alert alert = new Alert(Alert.AlertType.INFORMATION,event.getData());
                    if(R.image.icon_png != null){
                        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(R.image.icon_png));
                    }
                    alert.setTitle(R.value.stageTitle);
                    alert.showAndWait();
                    break;
                }
            }
        });
        //set webView pop_up new
        this.webEngine.setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>() {
            @Override
            public WebEngine call(PopupFeatures param) {
                // Each pop-up request gets its own WebView in a new stage, and returning that
                // view's engine lets the page load the pop-up there. The new engine gets none of
                // these handlers or bindings.
                WebView newWebView = new WebView();
                WebEngine newWebEngine = newWebView.getEngine();
                Stage stage = new Stage();
                stage.setTitle(R.value.stageTitle);
                stage.setScene(new Scene(newWebView));
                stage.show();
                return newWebEngine;
            }
        });
        this.webEngine.getLoadWorker().stateProperty().addListener(stateListener);
    }
    public WebEngine getWebEngine(){
        return webEngine;
    }

    public JavaScriptLoadWorkerStateListener getJavaScriptLoadWorkerStateListener() {
        // Creates a no-op listener on demand, so the state callbacks never run against a null
        // listener.
        if(javaScriptLoadWorkerStateListener == null){
            javaScriptLoadWorkerStateListener = new JavaScriptLoadWorkerStateListener() {
                @Override
                public void onSuccessedListener() {

                }
                @Override
                public void onScheduledListener() {

                }

                @Override
                public void onRunningListener() {

                }

                @Override
                public void onReadyListener() {

                }

                @Override
                public void onFailedListener() {

                }

                @Override
                public void onCancelledListener() {

                }
            };
        }
        return javaScriptLoadWorkerStateListener;
    }

    /**
     * Passing null brings back the default no-op listener on the next state change.
     */
    public void setJavaScriptLoadWorkerStateListener(JavaScriptLoadWorkerStateListener javaScriptLoadWorkerStateListener) {
        this.javaScriptLoadWorkerStateListener = javaScriptLoadWorkerStateListener;
    }

    /**
     * Base class for objects passed to binding. Binding stores the engine here so the exposed
     * methods can reach the page, and each subclass must implement exit.
     */
    public static abstract class JavaScriptInterface{
        private WebEngine webEngine = null;
        public void setWebEngine(WebEngine webEngine){
            this.webEngine = webEngine;
        }
        public WebEngine getWebEngine(){
            return webEngine;
        }
        public abstract void exit();
    }
}
