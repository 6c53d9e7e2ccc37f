/*
 * Holds two mutable global settings: a debug flag and a core count.
 */
package master.app.screenrecorder.config;

public class AppConfig {
     public static  boolean DEBUG=false;
     public static int CPU_CORES =2;
}
