/*
 * Launches a JavaFX window: subclasses supply the root pane through onPreCreate, and start wraps
 * it in a scene sized from R.dimens, titles it from R.value, then shows it.
 */
package org.branoro.JBCS_framework;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.branoro.JBCS_framework.config.R;

public abstract class AppInit extends Application {
    @Override
    public void start(Stage primaryStage) throws Exception {
        primaryStage.setTitle(R.value.stageTitle);
        // Any failure while loading the icon is swallowed, so the window still opens without one.
        try {
            if(R.image.icon_png != null){
                primaryStage.getIcons().add(new Image(R.image.icon_png));
            }
        }catch (Exception e){

        }
        Scene scene = new Scene(onPreCreate(primaryStage), R.dimens.sceneWidth,R.dimens.sceneHeight);
        primaryStage.setScene(scene);
        primaryStage.show();
    }
    protected abstract Pane onPreCreate(final Stage primaryStage);

    public static void main(String[] args) {
        launch(args);
    }
}
