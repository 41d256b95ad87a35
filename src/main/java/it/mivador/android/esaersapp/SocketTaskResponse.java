/*
 * Callbacks SocketClient tasks use to report read lines and connect results per satellite.
 */
package it.mivador.android.esaersapp;

import java.util.ArrayList;

public interface SocketTaskResponse {
    void processFinish(ArrayList<String> messages, String sat_name);
    void connectProcessFinish(String sat_name, boolean success);
}
