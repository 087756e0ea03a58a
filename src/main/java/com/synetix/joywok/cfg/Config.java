package com.synetix.joywok.cfg;

/**
 * Hosts, ports and switches of the app. Every host points at this machine: the backend, the XMPP
 * server (prosody) and the voice gateway (janus) run on localhost. The fields are settings, so a
 * start or a test may point them elsewhere before the app connects.
 */
public class Config {
    public static String HOST_NAME = "http://127.0.0.1:8808";

    public static String IM_SERVER = "127.0.0.1";
    public static String IM_SERVER_PORT = "5222";
    /** The XMPP domain; the conference and account hosts are named after it. */
    public static String IM_DOMAIN = "im.example";
    public static String IM_CONFERENCE = "conference." + IM_DOMAIN;
    public static String IM_APP = "app." + IM_DOMAIN;
    public static String IM_SYSTEM = "system@" + IM_APP;
    public static String IM_PUBSUB = "pubsub." + IM_APP;
    public static String IM_APP_ACCOUNT = "app." + IM_APP;

    /** The group voice gateway's path on the backend (HOST_NAME). */
    public static String GATEWAY = "/gateway/room";
    public static String JANUS_SERVER = "http://127.0.0.1:8088/janus/";

    public static String ICE_SERVER = "stun:127.0.0.1:3478";
    public static String ICE_SERVER_USERNAME = "";
    public static String ICE_SERVER_PASSWORD = "";

    public static boolean IGNORE_HTTPS_SSL_CHECK = false;
    public static boolean OPEN_REGISTER = true;

    public static boolean PRINT_NET_LOG = false;
    public static boolean PRINT_SMACK_DEBUG_LOG = false;
    public static boolean PRINT_NORMAL_DEBUG_LOG = false;
}
