package com.network;

/**
 * The Wi-Fi helper HomeActivity keeps a field of; no member of it is used.
 */
public class WifiAdmin {
}
