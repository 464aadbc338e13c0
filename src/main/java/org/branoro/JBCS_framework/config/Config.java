/*
 * Holds one process-wide index page URI in a static field; it stays empty until set.
 */
package org.branoro.JBCS_framework.config;

public class Config {
    private static String page_index_uri = "";
    public static void setPage_index_uri(String uri){
        Config.page_index_uri = uri;
    }
    public static String getPage_index_uri(){
        return Config.page_index_uri;
    }
}
