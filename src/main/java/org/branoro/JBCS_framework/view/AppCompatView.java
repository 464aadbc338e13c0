/*
 * Wraps a WebView given minimum and preferred sizes from R.dimens. setUrl and setContent pass
 * their input to the view's engine, which loads it, and getWebView exposes the view so it can be
 * placed in a scene.
 */
package org.branoro.JBCS_framework.view;

import javafx.scene.web.WebView;

import org.branoro.JBCS_framework.config.R;

public class AppCompatView {
    private WebView webView = null;
    public AppCompatView(){
        webView = new WebView();
        webView.setMinSize(R.dimens.minWidth,R.dimens.minHeight);
        webView.setPrefSize(R.dimens.prefWidth,R.dimens.prefHeight);
    }
    public void setUrl(String url){
        webView.getEngine().load(url);
    }
    public void setContent(String content){
        webView.getEngine().loadContent(content);
    }
    public void setContent(String content,String contentType){
        webView.getEngine().loadContent(content,contentType);
    }
    public WebView getWebView() {
        return webView;
    }
}
