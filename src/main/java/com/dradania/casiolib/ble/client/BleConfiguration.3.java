package com.dradania.casiolib.ble.client;
import android.os.Message;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;

/**
 * Reads single values of the CASIO Watch Features Service, one request method per value. Each
 * request answers through the handler with its own message code, or with 999 when the status is
 * not 0x00 or no reply came in time. When the service is missing, the request posts its own code
 * with no payload, so that case does not end the sequence.
 */
public class BleConfiguration {
    /**
     * Wait for a reply before 999 is posted, used by every read except the BLE setting.
     */
    private static final long TIMEOUT_TIME;
    /**
     * Shorter wait, used only by the BLE setting read.
     */
    private static final long TIMEOUT_TIME_SHORT;
    private ConfigurationHandlerBase mHandler;
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * Reads the location indicator. On success it posts 41 with the command as an Integer.
     */
    public void requestReadCwfsLi() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsLi()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        // With the service absent, code 41 is sent with no obj, so the handler must accept a null
        // payload for 41 as well as an Integer.
        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(41);
            return;
        }

        // The listener is registered before the read starts, so a reply that comes back at once is
        // not lost. It removes itself on its first callback, so later notifications of the same
        // kind do not post again for this request.
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadLocationIndicator(final int status, final int command) {
                Log.d(tag, "onReadDstFlag command=" + command);
                service.removeListener(this);
                // Cancelling the pending 999 keeps the timeout from firing after this reply.
                // Because of this, 999 stands both for a failed status and for no reply within
                // TIMEOUT_TIME; the handler cannot tell the two apart.
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    // The command is boxed so it can travel as Message.obj.
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(41, Integer.valueOf(command));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsLi()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        // The read only starts the request; the result arrives through the listener above.
        service.readCasioLocationIndicator();

        // The timeout is armed only if the result is not already queued. This covers a reply
        // delivered synchronously from inside the read call, where a later 999 would otherwise
        // follow a result that had already arrived.
        if (!mHandler.hasMessages(41))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the mission log. On success it posts 50 with a copy of the bytes.
     */
    public void requestReadCwfsMissionLog() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsMissionLog()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(50);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadMissionLog(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsMissionLog value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    // The handler gets its own copy, so the queued payload is detached from the
                    // array the service passed in.
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(50, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsMissionLog()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioMissionLog();

        if (!mHandler.hasMessages(50))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the module ID. On success it posts 43 with a copy of the bytes.
     */
    public void requestReadCwfsModuleId() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsModuleId()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(43);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadModuleId(final int status, final byte[] value) {
                Log.d(tag, "onReadModuleId value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(43, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in onReadModuleId()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioModuleId();

        if (!mHandler.hasMessages(43))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the QX code. On success it posts 58 with a copy of the bytes.
     */
    public void requestReadCwfsQxCode() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsQxCode()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(58);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadQxCode(final int status, final byte[] value) {
                Log.d(tag, "onReadQxCode value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(58, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in onReadQxCode()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioQxCode();

        if (!mHandler.hasMessages(58))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the ALM setting. On success it posts 15 with the bytes as received.
     */
    public void requestReadCwfsSALM() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSALM()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(15);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForALM(final int status, final byte[] value) {
                Log.d(tag, "onReadSettingForALM value=" + value);
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(15, value);
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSALM()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForALM();

        if (!mHandler.hasMessages(15))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the BLE setting and posts 5. This request ends a failed read with 999 only right after
     * bonding.
     */
    public void requestReadCwfsSBLE() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSBLE()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(5);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(final int status, final byte[] value, final boolean isJustBond) {
                Log.d(tag, "onReadSettingForBLE value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(5, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    // If the watch was not just bonded, a failed status is reported as 5 with no
                    // payload, the same as a missing service, so the sequence goes on.
                    if (!isJustBond) {
                        service.removeListener(this);
                        getHandler(BleConfiguration.this).sendEmptyMessage(5);
                    } else {
                        Log.w(tag, "config is failed. in requestReadCwfsSBLE()");
                        getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    }
                }
            }
        });

        service.readCasioSettingForBLE();

        // This read alone waits TIMEOUT_TIME_SHORT instead of TIMEOUT_TIME.
        if (!mHandler.hasMessages(5))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME_SHORT);

    }

    /**
     * Reads the basic setting and posts 32 with a copy of the bytes on success. aForceSuccess only
     * changes how a failed status is reported.
     */
    public void requestReadCwfsSBasic(final boolean aForceSuccess) {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSBasic()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(32);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBasic(final int status, final byte[] value) {
                Log.d(tag, "onReadSettingForBasic value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(32, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSBasic()");
                    // With aForceSuccess, a failed status still yields 32 with no payload, so
                    // callers can carry on without the basic setting. A timeout yields 999 either
                    // way.
                    getHandler(BleConfiguration.this).sendEmptyMessage(aForceSuccess ? 32 : 999);
                }
            }
        });

        service.readCasioSettingForBasic();

        if (!mHandler.hasMessages(32))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads mode customize. On success it posts 51 with a copy of the bytes.
     */
    public void requestReadCwfsSModeCustomize() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSModeCustomize()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(51);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSModeCustomize value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(51, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForModeCustomize();

        if (!mHandler.hasMessages(51))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads mode customize 2. On success it posts 57 with a copy of the bytes.
     */
    public void requestReadCwfsSModeCustomize2() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSModeCustomize2()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(57);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize2(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSModeCustomize2 value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(57, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize2()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForModeCustomize2();

        if (!mHandler.hasMessages(57))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads mode customize 3. On success it posts 59 with a copy of the bytes.
     */
    public void requestReadCwfsSModeCustomize3() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSModeCustomize3()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(59);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize3(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSModeCustomize3 value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(59, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize3()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForModeCustomize3();

        if (!mHandler.hasMessages(59))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the STW connection parameter. On success it posts 48 with a copy of the bytes.
     */
    public void requestReadCwfsSSTWConnectionParameter() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSSTWConnectionParameter()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(48);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForSTWConnectionParameter(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSSTWConnectionParameter value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(48, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSSTWConnectionParameter()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSettingForSTWConnectionParameter();

        if (!mHandler.hasMessages(48))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads STW control. On success it posts 47 with a copy of the bytes.
     */
    public void requestReadCwfsSTWControl() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsSTWControl()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(47);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSTWControl(final int status, final byte[] value) {
                Log.d(tag, "requestReadCwfsSTWControl value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(47, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsSTWControl()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioSTWControl();

        if (!mHandler.hasMessages(47))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the version information. On success it posts 37 with a copy of the bytes, after
     * updating the watch info.
     */
    public void requestReadCwfsVersionInformation() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsVersionInformation()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(37);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadVersionInformation(final int status, final byte[] value) {
                Log.d(tag, "onReadVersionInformation value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    // The remote value cache is stored in the watch info before 37 is posted, so
                    // the handler already sees it while handling the result. On failure the watch
                    // info is left as it was.
                    BleConfiguration.this.getWatchInfo().setRemoteValueCache(getConnectWatchClient2(BleConfiguration.this).getRemoteValueCache());
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(37, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in requestReadCwfsVersionInformation()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioVersionInformation();

        if (!mHandler.hasMessages(37))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }

    /**
     * Reads the watch condition. On success it posts 46 with a copy of the bytes.
     */
    public void requestReadCwfsWatchCondition() {
        final Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "configuration - requestReadCwfsWatchCondition()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

        if (service == null) {
            Log.d(tag, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(46);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchCondition(final int status, final byte[] value) {
                Log.d(tag, "onReadWatchCondition value=" + Arrays.toString(value));
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0x00) {
                    final Message message = getHandler(BleConfiguration.this).obtainMessage(46, Arrays.copyOf(value, value.length));
                    getHandler(BleConfiguration.this).sendMessage(message);
                } else {
                    Log.w(tag, "config is failed. in onReadWatchCondition()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        });

        service.readCasioWatchCondition();

        if (!mHandler.hasMessages(46))
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);

    }
}
