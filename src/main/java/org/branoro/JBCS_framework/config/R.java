package org.branoro.JBCS_framework.config;

public class R {
    public static class path {
        public static String resource_path= R.class.getResource("R.class").toString().replaceFirst(R.class.getName().replace('.', '/') + "\\.class$", "");
    }
    public static class page{
        public static String index = path.resource_path + "install/install.html";
    }
    public static class dimens{
        public static double minWidth = 500.0D;
        public static double minHeight = 400.0D;
        public static double prefWidth = 600.0D;
        public static double prefHeight= 600.0D;

        public static double sceneWidth = 900.0D;
        public static double sceneHeight= 500.0D;
    }
    public static class value{
        public static String stageTitle = "JBCS_";
    }
    public static class image{
        public static String icon_png = path.resource_path+ "img/icon.png";
    }
}
