/*
 * Wraps one TCP socket for line-oriented text exchange. A connect call stores the host, port and
 * name, then a ConnectTask opens the socket and its reader and writer off the main thread; when a
 * delegate was given, it reports the outcome through SocketTaskResponse on the main thread. Writes
 * go straight through the shared PrintWriter. readFromStream starts a ReadTask that collects lines
 * into the shared message list until the stream ends or a line equals "endmonitor", then hands
 * that list to the delegate. Callers must wait for the connect callback before writing or reading,
 * because the socket and streams are assigned only inside the task, and closeSocket releases the
 * writer and socket and empties the list.
 */
package it.mivador.android.esaersapp;

import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class SocketClient {
    private static final String TAG = "SocketClient";
    /**
     * Replaces the calling thread's StrictMode policy with one that permits everything, so network
     * calls made later on that thread, such as writeToStream from the UI thread, are not reported
     * by StrictMode.
     */
    protected SocketClient() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy
                .Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /*
        Connection to socket is being done on separate Thread => ConnectTask
     */

    private Socket _socket = null;
    /**
     * Set true by ConnectTask only once the socket reports connected, and set false by a failed
     * connect or a successful closeSocket; the connect methods read it only for logging.
     */
    private boolean _connected = false;
    private String _dstAddress;
    private int _dstPort;
    private String _satellite_name;
    private PrintWriter _out_print_writer;
    private BufferedReader _inp_buffered_reader;
    /**
     * Filled by ReadTask, recreated on every connect, and cleared at the start of each read and on
     * close, so a reference obtained from getInputMessages changes under the caller.
     */
    private ArrayList<String> _input_messages;

    /**
     * Connects with no delegate, so nothing is notified when the task ends; an existing connection
     * only produces a log line, and the task then replaces the socket field with a new socket.
     */
    public void connect(String addr, int port) {
        if (_connected) {
            Log.d(TAG, "SocketClient: Socket is already connected host:" + this._dstAddress + " port:" + this._dstPort);
        }
        Log.d(TAG, "SocketClient: connecting...");
        _dstAddress = addr;
        _dstPort = port;
        _input_messages = new ArrayList<>();

        Log.d(TAG, "Socket address:" + _dstAddress + "  port:" + _dstPort);

        ConnectTask connect_task = new ConnectTask();
        // The task ignores these arguments and reads _dstAddress and _dstPort, which is why those
        // fields are assigned first.
        connect_task.execute(addr, String.valueOf(port));
    }

    /**
     * Unlike the other overloads, this one has no already-connected check; the fragment becomes
     * the connect delegate and receives sat_name with the outcome.
     */
    public void connect(String addr, int port, DataAccessFragment access_fragment, String sat_name) {
        Log.d(TAG, "SocketClient Access: connecting...");
        _dstAddress = addr;
        _dstPort = port;
        _satellite_name = sat_name;
        _input_messages = new ArrayList<>();

        Log.d(TAG, "Socket address:" + _dstAddress + "  port:" + _dstPort);

        ConnectTask connect_task = new ConnectTask();
        connect_task.connect_delegate = access_fragment;
        connect_task.execute(addr, String.valueOf(port));
    }

    /**
     * Same flow as the access overload plus the already-connected log line; the monitor fragment
     * learns the outcome through connectProcessFinish.
     */
    public void connect(String addr, int port, CloudMonitorFragment monitor_fragment, String sat_name) {
        if (_connected) {
            Log.d(TAG, "SocketClient Monitor: Socket is already connected host:" + this._dstAddress + " port:" + this._dstPort);
        }
        Log.d(TAG, "SocketClient Monitor: connecting...");
        _dstAddress = addr;
        _dstPort = port;
        _satellite_name = sat_name;
        _input_messages = new ArrayList<>();

        Log.d(TAG, "Socket address:" + _dstAddress + "  port:" + _dstPort);

        ConnectTask connect_task = new ConnectTask();
        connect_task.connect_delegate = monitor_fragment;
        connect_task.execute(addr, String.valueOf(port));
    }


    /**
     * Sends the message exactly as given, with no line terminator added. Returns true only if the
     * socket exists and is connected, the writer is set, and checkError reports no error after the
     * flush; any exception is logged and yields false.
     */
    public boolean writeToStream (String message) {
        if( _socket == null ) return false;
        boolean success = false;
        try {
            if (_socket.isConnected() && (_out_print_writer != null)) {
                Log.i(TAG, "writeToStream: " + message );
                _out_print_writer.write(message);
                // The writer was built with autoflush, but autoflush only applies to println, so
                // write needs this explicit flush.
                _out_print_writer.flush();
                // PrintWriter swallows IOExceptions, and checkError (which also flushes) is the
                // only way this code learns that a send failed.
                if (_out_print_writer.checkError()) {
                    success = false;
                    Log.i(TAG, "writeToStream : error writing to socket");
                } else {
                    success = true;
                }
            } else {
                Log.i(TAG, "writeToStream : Cannot write to stream, Socket is closed");
            }
        }catch( Exception exc ) {
            Log.i(TAG, "writeToStream : Writing failed. Stack trace: " + exc.getMessage());
            exc.printStackTrace();

        }
        return success;
    }

    /**
     * Appends a newline to each string and flushes after each one, stopping at the first failure;
     * lines before it stay sent. For example, with three items where the second fails, one line
     * goes out and the method returns false. An empty list returns false, because success is set
     * only inside the loop.
     */
    public boolean writeToStream (ArrayList<String> message_list) {
        if( _socket == null ) return false;
        Log.i(TAG, "writeToStream: list "+ message_list.size());
        boolean success = false;
        try {
            if (_socket.isConnected() && (_out_print_writer != null)) {
                for( int m = 0; m < message_list.size(); m++ ){
                    String mess = message_list.get(m) + '\n';
                    _out_print_writer.write(mess);
                    _out_print_writer.flush();
                    if (_out_print_writer.checkError()) {
                        success = false;
                        Log.i(TAG, "writeToStream : error writing message to socket");
                        break;
                    } else {
                        success = true;
                    }
                }
            } else {
                Log.i(TAG, "writeToStream : Cannot write to stream, Socket is closed");
            }
        }catch( Exception exc ) {
            Log.i(TAG, "writeToStream : Writing failed");
        }
        return success;
    }

    /**
     * Returns the field itself, so its contents follow later reads and closeSocket.
     */
    public ArrayList<String> getInputMessages() {
        return _input_messages;
    }

    /**
     * Each call starts a new ReadTask that blocks on the shared reader; results arrive in the
     * fragment's processFinish on the main thread.
     */
    public void readFromStream (CloudMonitorFragment monitor_fragment) {
        Log.i(TAG, "readFromStream : starting ReadTask ...");
        ReadTask read_task = new ReadTask();
        read_task.delegate = monitor_fragment;
        read_task.execute();
    }

    /**
     * Returns early when there is no socket or it is already closed. If the socket close throws,
     * the list is kept and _connected stays true.
     */
    public void closeSocket () {
        if (_socket == null || _socket.isClosed()) {
            Log.d(TAG, "closeSocket: socket is NULL." );
            return;
        }
        try {
            Log.d(TAG, "SocketClient: closing socket..." );
            _out_print_writer.close();
            _socket.close();
            _input_messages.clear();
            _connected = false;
            Log.d(TAG, "closeSocket: closing socket DONE." );
        } catch (IOException exc) {
            Log.d(TAG, "closeSocket: exc, socket NOT closed!" );
            exc.printStackTrace();
        }
    }

    public boolean socketIsClosed() {
        return _socket.isClosed();
    }

    public class ReadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        public SocketTaskResponse delegate = null;

        @Override
        protected ArrayList<String> doInBackground (Void... params) {
            // Clearing first makes each result hold only this read's lines, and the delegate
            // receives the same list object that getInputMessages exposes.
            _input_messages.clear();
            String line;
            boolean canceled = false;

            if (_socket.isConnected()) {
                try {
                    Log.i(TAG, "ReadTask- doInBackground: Reading " + _satellite_name + " ... ");
                    // readLine blocks until a full line arrives, the stream ends (null) or an
                    // error occurs; the "endmonitor" line is consumed but not stored.
                    while ((line = _inp_buffered_reader.readLine()) != null && !canceled && !line.contentEquals("endmonitor")) {
                        _input_messages.add(line);
                    }
                } catch (IOException exc) {
                    exc.printStackTrace();
                    Log.d(TAG, "ReadTask: Error receiving response:  " + exc.getMessage());
                }
            } else {
                Log.i(TAG, "ReadTask- doInBackground: Cannot read from Input Stream, Socket is closed");
            }
            // Returned even after an IOException, so the delegate gets whatever lines arrived
            // before the failure.
            return _input_messages;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            Log.d(TAG, "ReadTask- onPostExecute:  sat="+ _satellite_name);
            // Runs on the main thread; delegate must already be set, as readFromStream does.
            delegate.processFinish(result, _satellite_name);
        }
    }

    public class ConnectTask extends AsyncTask<String, Void, Void> {
        public SocketTaskResponse connect_delegate = null;

        @Override
        protected Void doInBackground(String... params) {
            try {
                Log.i(TAG, "ConnectTask- doInBackground: Creating Socket host="+ _dstAddress + " port=" + _dstPort + " Sat="+ _satellite_name);
                // The constructor resolves the host and connects, blocking until it succeeds or
                // throws, so an unreachable host lands in the catch with _connected false.
                _socket = new Socket(_dstAddress, _dstPort);
            } catch( Exception exc) {
                Log.i(TAG, "ConnectTask- doInBackground: Cannot create Socket");
                _connected = false;
                return null;
            }

            // The reader and writer are built independently with the default charset, so a failure
            // on one still leaves the other assigned and _connected true.
            if (_socket.isConnected()) {
                _connected = true;
                try {
                    _out_print_writer = new PrintWriter(_socket.getOutputStream(), true);
                    Log.d(TAG, "ConnectTask- doInBackground: Output Stream assigned.");
                } catch (IOException exc) {
                    exc.printStackTrace();
                    Log.d(TAG, "ConnectTask- doInBackground: exc in output stream.");
                }
                try {
                    _inp_buffered_reader = new BufferedReader( new InputStreamReader( _socket.getInputStream()));
                    Log.d(TAG, "ConnectTask- doInBackground: Input Stream assigned.");
                } catch (IOException exc) {
                    exc.printStackTrace();
                    Log.d(TAG, "ConnectTask- doInBackground: exc in input stream.");
                }
            } else {
                Log.i(TAG, "ConnectTask- doInBackground: Cannot assign Streams, Socket is closed");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "ConnectTask- onPostExecute:  sat="+ _satellite_name);
            super.onPostExecute(result);
            // The delegate is null for the two-argument connect; otherwise it receives the
            // satellite name and _connected, which is false if socket creation failed.
            if (connect_delegate != null){
                connect_delegate.connectProcessFinish(_satellite_name, _connected);
            }
        }

    }



}
