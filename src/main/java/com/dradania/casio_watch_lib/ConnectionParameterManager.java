/*
 * Lets the Flutter side read and write ten connection parameter settings stored through
 * CasioLibPrefs. The settings come in five pairs, each a flag saying whether to use a value plus
 * the int value itself. ConnectionParameter carries one full set and converts between fields and a
 * HashMap with the same keys both ways, so a map from GetConnectionParameter can be sent back
 * unchanged to SetConnectionParameter. The manager is a lazily created singleton that takes its
 * context from the service held by Library.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class ConnectionParameterManager {

    private static ConnectionParameterManager instance;

    /**
     * Application context used for every preference read and write, taken once when the singleton
     * is built.
     */
    Context mContext;
    GattClientService mService;

    /**
     * Library's service must already be set when getInstance is first called, because
     * getApplicationContext is called on it right away; the context is never refreshed afterwards.
     */
    private ConnectionParameterManager() {
        mService = Library.getInstance().mService;
        mContext = mService.getApplicationContext();
    }

    /**
     * Creates the instance on first use; later calls return the same object and its saved context.
     */
    public static ConnectionParameterManager getInstance() {
        if (instance == null) {
            instance = new ConnectionParameterManager();
        }
        return instance;
    }

    /**
     * A non-static inner class, so instances need an enclosing manager; both uses in receiveMethod
     * have one. Fields are package-private and are read directly when saving.
     */
    public class ConnectionParameter {
        boolean useConnectionParamCommand;
        int connectionParamCommand;
        boolean useConnectionParamMinimumConnectionInterval;
        int connectionParamMinimumConnectionInterval;
        boolean useConnectionParamMaxConnectionInterval;
        int connectionParamMaxConnectionInterval;
        boolean useConnectionParamConnLatency;
        int connectionParamConnLatency;
        boolean useConnectionParamSupervisionTimeout;
        int connectionParamSupervisionTimeout;

        /**
         * Takes the five flag and value pairs in the same order as the fields and copies them as
         * given, with no range checks.
         */
        public ConnectionParameter(boolean useConnectionParamCommand, int connectionParamCommand,
                                   boolean useConnectionParamMinimumConnectionInterval, int connectionParamMinimumConnectionInterval,
                                   boolean useConnectionParamMaxConnectionInterval, int connectionParamMaxConnectionInterval,
                                   boolean useConnectionParamConnLatency, int connectionParamConnLatency,
                                   boolean useConnectionParamSupervisionTimeout, int connectionParamSupervisionTimeout) {
            this.useConnectionParamCommand = useConnectionParamCommand;
            this.connectionParamCommand = connectionParamCommand;
            this.useConnectionParamMinimumConnectionInterval = useConnectionParamMinimumConnectionInterval;
            this.connectionParamMinimumConnectionInterval = connectionParamMinimumConnectionInterval;
            this.useConnectionParamMaxConnectionInterval = useConnectionParamMaxConnectionInterval;
            this.connectionParamMaxConnectionInterval = connectionParamMaxConnectionInterval;
            this.useConnectionParamConnLatency = useConnectionParamConnLatency;
            this.connectionParamConnLatency = connectionParamConnLatency;
            this.useConnectionParamSupervisionTimeout = useConnectionParamSupervisionTimeout;
            this.connectionParamSupervisionTimeout = connectionParamSupervisionTimeout;
        }

        /**
         * Every key must be present with a Boolean or Integer value; a missing key fails on
         * unboxing and a wrong type fails on the cast.
         */
        public ConnectionParameter(HashMap map) {
            this.useConnectionParamCommand = (boolean)map.get("UseConnectionParamCommand");
            this.connectionParamCommand = (int)map.get("ConnectionParamCommand");
            this.useConnectionParamMinimumConnectionInterval = (boolean)map.get("UseConnectionParamMinimumConnectionInterval");
            this.connectionParamMinimumConnectionInterval = (int)map.get("ConnectionParamMinimumConnectionInterval");
            this.useConnectionParamMaxConnectionInterval = (boolean)map.get("UseConnectionParamMaxConnectionInterval");
            this.connectionParamMaxConnectionInterval = (int)map.get("ConnectionParamMaxConnectionInterval");
            this.useConnectionParamConnLatency = (boolean)map.get("UseConnectionParamConnLatency");
            this.connectionParamConnLatency = (int)map.get("ConnectionParamConnLatency");
            this.useConnectionParamSupervisionTimeout = (boolean)map.get("UseConnectionParamSupervisionTimeout");
            this.connectionParamSupervisionTimeout = (int)map.get("ConnectionParamSupervisionTimeout");
        }

        /**
         * Writes the same ten keys the map constructor reads, so a round trip through both keeps
         * every value.
         */
        public HashMap toHashMap() {
            HashMap map = new HashMap();
            map.put("UseConnectionParamCommand", useConnectionParamCommand);
            map.put("ConnectionParamCommand", connectionParamCommand);
            map.put("UseConnectionParamMinimumConnectionInterval", useConnectionParamMinimumConnectionInterval);
            map.put("ConnectionParamMinimumConnectionInterval", connectionParamMinimumConnectionInterval);
            map.put("UseConnectionParamMaxConnectionInterval", useConnectionParamMaxConnectionInterval);
            map.put("ConnectionParamMaxConnectionInterval", connectionParamMaxConnectionInterval);
            map.put("UseConnectionParamConnLatency", useConnectionParamConnLatency);
            map.put("ConnectionParamConnLatency", connectionParamConnLatency);
            map.put("UseConnectionParamSupervisionTimeout", useConnectionParamSupervisionTimeout);
            map.put("ConnectionParamSupervisionTimeout", connectionParamSupervisionTimeout);
            return map;
        }
    }

    /**
     * Handles only GetConnectionParameter and SetConnectionParameter and answers each
     * synchronously; any other name gets notImplemented.
     */
    public void receiveMethod(String method, Object arguments, final MethodChannel.Result result){
        if (method.equals("GetConnectionParameter")) {

            // Reads all ten current settings and returns them as a map in the ConnectionParameter
            // key layout.
            result.success(new ConnectionParameter(
                    CasioLibPrefs.isUseConnectionParamCommand(mContext),
                    CasioLibPrefs.getConnectionParamCommand(mContext),
                    CasioLibPrefs.isUseConnectionParamMinimumConnectionInterval(mContext),
                    CasioLibPrefs.getConnectionParamMinimumConnectionInterval(mContext),
                    CasioLibPrefs.isUseConnectionParamMaxConnectionInterval(mContext),
                    CasioLibPrefs.getConnectionParamMaxConnectionInterval(mContext),
                    CasioLibPrefs.isUseConnectionParamConnLatency(mContext),
                    CasioLibPrefs.getConnectionParamConnLatency(mContext),
                    CasioLibPrefs.isUseConnectionParamSupervisionTimeout(mContext),
                    CasioLibPrefs.getConnectionParamSupervisionTimeout(mContext)
            ).toHashMap());
        }
        else if (method.equals("SetConnectionParameter")) {
            // Parses the whole map before writing anything, so a missing or mistyped key throws
            // before any setting is stored.
            ConnectionParameter param = new ConnectionParameter((HashMap)arguments);
            // Stores every flag and value, including values whose flag is false, so the next read
            // returns exactly what was sent.
            CasioLibPrefs.setUseConnectionParamCommand(mContext, param.useConnectionParamCommand);
            CasioLibPrefs.setConnectionParamCommand(mContext, param.connectionParamCommand);
            CasioLibPrefs.setUseConnectionParamMinimumConnectionInterval(mContext, param.useConnectionParamMinimumConnectionInterval);
            CasioLibPrefs.setConnectionParamMinimumConnectionInterval(mContext, param.connectionParamMinimumConnectionInterval);
            CasioLibPrefs.setUseConnectionParamMaxConnectionInterval(mContext, param.useConnectionParamMaxConnectionInterval);
            CasioLibPrefs.setConnectionParamMaxConnectionInterval(mContext, param.connectionParamMaxConnectionInterval);
            CasioLibPrefs.setUseConnectionParamConnLatency(mContext, param.useConnectionParamConnLatency);
            CasioLibPrefs.setConnectionParamConnLatency(mContext, param.connectionParamConnLatency);
            CasioLibPrefs.setUseConnectionParamSupervisionTimeout(mContext, param.useConnectionParamSupervisionTimeout);
            CasioLibPrefs.setConnectionParamSupervisionTimeout(mContext, param.connectionParamSupervisionTimeout);
            result.success(null);
        }
        else {
            result.notImplemented();
        }
    }
}
