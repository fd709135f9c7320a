/*
 * Bridges Cordova JavaScript calls to a native EmtgHelper object and to the app's
 * "EmtgPreferences" SharedPreferences. execute routes each action name to a private action method;
 * that method reads an argument, a helper field or a stored preference, then answers through the
 * CallbackContext. Most answers are posted from Cordova's thread pool, while the optional
 * PluginInterface listener is called on the UI thread. The host must call setLibObject before any
 * action that uses the helper runs, because those actions dereference libObject without a null
 * check. Getters treat a missing or empty stored string as an error, so an empty value never
 * reaches JavaScript as a success.
 */
package jp.quatedor.emtghelperlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class EmtgHelperPlugin extends CordovaPlugin {


    /**
     * Helper that supplies scale, range, URL scheme, sound playback, SMS number lookup and the
     * setters for session, user ID and stamp logs; set through setLibObject.
     */
    public EmtgHelper libObject;
    /**
     * Optional listener; only actionGetEventName uses it, and it is null-checked there.
     */
    public EmtgHelperInterface.PluginInterface pluginInterface;

    /**
     * Preference key names in the "EmtgPreferences" file; this class reads the login session, OEM
     * user, project code and app version keys directly.
     */
    public static final String EMTG_KEY_SDK_HOST = "emtg_KEY_SDK_HOST";
    public static final String EMTG_LOGIN_SESSION_ID = "emtg_login_session_id";
    public static final String EMTG_OEM_USER_ID = "emtg_oem_user_id";
    public static final String EMTG_PROJECT_CODE = "emtg_project_code";
    public static final String EMTG_KEY_APP_VERSION = "emtg_KEY_APP_VERSION";


    /**
     * More preference keys; actionGetAppAid, actionGetAppUid and actionGetStampLogs read these.
     */
    public static final String EMTG_APP_AID = "APP-AID";
    public static final String EMTG_APP_UID = "APP-UID";
    public static final String EMTG_STAMP_LOGS = "emtg_stamp_logs";
    /**
     * Passed as the key argument to EmtgCrypt.encrypt when the phone number is encrypted.
     */
    public static final String EMTG_AES_KEY = "YOUR_AES_KEY";
    public static final String EMTG_STAMP_KEY = "YOUR_STAMP_KEY";
    public static final String EMTG_STAMP_IV = "YOUR_STAMP_IV";

    public static final String EMTG_AOP_MYPAGE_BASIC_AUTH_USERNAME = "YOUR_BASIC_AUTH_USERNAME";
    public static final String EMTG_AOP_MYPAGE_BASIC_AUTH_PWD = "YOUR_BASIC_AUTH_PASSWORD";

    public void setPluginInterface(EmtgHelperInterface.PluginInterface pluginInterface) {
        this.pluginInterface = pluginInterface;
    }

    public void setLibObject(EmtgHelper libObject) {
        this.libObject = libObject;
    }

    /**
     * super.initialize must run first so that the inherited cordova and webView fields are set
     * before any action uses them.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d("TAG", "Echo Plugin Init");
    }

    // 文字列を受け取る
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every matched action returns true even when it later reports an error, because the
        // outcome goes back through the callback and not through this return value.
        switch (action) {
            case "getEventName":
                this.actionGetEventName(args, callbackContext);
                return true;
            case "playSound":
                this.actionPlaySound(args, callbackContext);
                return true;

            case "getScale":
                this.actionGetScale(args, callbackContext);
                return true;

            case "getPhoneNumber":
                this.actionGetPhoneNumber(args, callbackContext);
                return true;

            case "getRange":
                this.actionGetRange(args, callbackContext);
                return true;

            case "getLanguageCode":
                this.actionGetLanguageCode(args, callbackContext);
                return true;

            case "getDeviceToken":
                this.actionGetDeviceToken(args, callbackContext);
                return true;

            case "getUrlScheme":
                this.actionGetUrlScheme(args, callbackContext);
                return true;

            case "getProjectCode":
                this.actionGetProjectCode(args, callbackContext);
                return true;


            case "setLoginSessionId":
                this.actionSetLoginSessionId(args, callbackContext);
                return true;
            case "getLoginSessionId":
                this.actionGetLoginSessionId(args, callbackContext);
                return true;

            case "setOemUserId":
                this.actionSetOemUserId(args, callbackContext);
                return true;
            case "getOemUserId":
                this.actionGetOemUserId(args, callbackContext);
                return true;

            case "getAppAid":
                this.actionGetAppAid(args, callbackContext);
                return true;
            case "getAppUid":
                this.actionGetAppUid(args, callbackContext);
                return true;

            case "setStampLogs":
                this.actionSetStampLogs(args, callbackContext);
                return true;
            case "getStampLogs":
                this.actionGetStampLogs(args, callbackContext);
                return true;

            case "getAppVersion":
                this.actionGetAppVersion(args, callbackContext);
                return true;

        }
        // Returning false tells Cordova the action name is not handled by this plugin.
        return false;
    }

    // 文字列をログ出力。成功ならCallbackの第一引数に返す
    private void actionGetEventName(JSONArray args, CallbackContext callbackContext) {
        try {
            // getString throws JSONException when index 0 is absent, which sends the error reply
            // from the catch block.
            final String responseText = args.getString(0);
            Log.d("TAG", responseText);

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(responseText);
                }
            });

            // The same text is handed to the native listener on the UI thread, so a listener may
            // touch views directly.
            if (pluginInterface != null) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pluginInterface.onPluginResult(responseText);
                    }
                });
            }

        } catch (JSONException e) {
            callbackContext.error("Failed to parse parameters");
        }
    }

    /**
     * Tells the helper whether to play the success or failure sound, based on args[0].
     */
    private void actionPlaySound(JSONArray args, CallbackContext callbackContext) {
        try {
            final String status = args.getString(0);

            // A reply is sent only when a second argument exists; with one argument JavaScript
            // gets neither success nor error.
            if (args.length() > 1) {
                final String statusMessage = args.getString(1);

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success(statusMessage);
                    }
                });
            }

            // The match is exact and case-sensitive, so "Success" or any other text plays the
            // failure sound.
            if (status.equals("success")) {
                libObject.playSoundEffectIsSuccess(true);
            } else {
                libObject.playSoundEffectIsSuccess(false);
            }

        } catch (JSONException e) {
            callbackContext.error("Failed to parse parameters");
        }
    }

    /**
     * Replies with the fragment's scale as text, e.g. 1.5f becomes "1.5"; a negative value counts
     * as not set and is reported as an error, while 0 is a success.
     */
    private void actionGetScale(JSONArray args, CallbackContext callbackContext) {
        final float scale = libObject.emtgFragment.scale;
        if (scale >= 0f) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(String.valueOf(scale));
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Scale value is missing");
                }
            });
        }
    }

    /**
     * Stores the string under "FirstLogin"; apply writes to disk asynchronously, so the in-memory
     * preference changes at once but the file write may land later.
     */
    private void setFirstLogin(String value) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FirstLogin", value);
        editor.apply();
    }

    /**
     * FirstLogin is set to "true" before the lookup starts, so it is recorded even if no phone
     * number comes back; the reply is sent from the helper's callback.
     */
    private void actionGetPhoneNumber(JSONArray args, CallbackContext callbackContext) {
        setFirstLogin("true");
        libObject.getSmsAuthNum(new EmtgHelperInterface.OnGetPhoneNumber() {
            @Override
            public void getPhoneNumber(String phoneNumber) {
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    try {

                        // Twelve random bytes Base64-encode without padding to exactly 16
                        // characters (12 bytes form 4 groups of 3, each group giving 4
                        // characters), so substring(0, 16) keeps the whole encoded string as the
                        // IV.
                        byte[] byteKey = new byte[12];
                        new SecureRandom().nextBytes(byteKey);
                        String key = Base64.encodeToString(byteKey, Base64.NO_WRAP);

                        String iv = key.substring(0, 16);
                        final String result = EmtgCrypt.encrypt(EMTG_AES_KEY, iv, phoneNumber);

                        // The 16-character IV is prefixed to the encrypted text, so a receiver
                        // takes the first 16 characters as the IV and the rest as the ciphertext.
                        final String encryptedPhonerNumberWithIv = iv + result;
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.success(encryptedPhonerNumberWithIv);
                            }
                        });
                    } catch (Exception e) {
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.error("failed encrypt Phone number");
                            }
                        });
                    }
                } else {
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.error("Phone number is null");
                        }
                    });
                }
            }
        });
    }

    private void actionGetRange(JSONArray args, CallbackContext callbackContext) {
        // Replies with a two-element JSON array of strings, e.g. Point(1080, 1920) becomes
        // ["1080","1920"].
        Point rangePoint = libObject.emtgFragment.range;
        final String sw = String.valueOf(rangePoint.x);
        final String eh = String.valueOf(rangePoint.y);

        final String[] swHArray = {sw, eh};

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                callbackContext.success(new JSONArray(Arrays.asList(swHArray)));
            }
        });
    }

    private void actionGetLanguageCode(JSONArray args, CallbackContext callbackContext) {
        // Locale.getLanguage returns an empty string when the default locale has no language,
        // which takes the error branch.
        final String languageCode = Locale.getDefault().getLanguage();
        if (languageCode != null && languageCode.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(languageCode);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Language code is null");
                }
            });
        }
    }

    private void actionGetDeviceToken(JSONArray args, CallbackContext callbackContext) {
        // FirebaseInstanceId.getToken returns null while no token has been generated yet, so an
        // early call reports an error, and JavaScript has to ask again later.
        final String deviceToken = FirebaseInstanceId.getInstance().getToken();
        if (deviceToken != null && deviceToken.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(deviceToken);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Device token is null");
                }
            });
        }
    }

    private void actionGetUrlScheme(JSONArray args, CallbackContext callbackContext) {
        // Reads the helper's urlScheme field as it currently stands; a null or empty scheme is
        // reported as an error.
        final String urlScheme = libObject.urlScheme;
        if (urlScheme != null && urlScheme.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(urlScheme);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Url scheme is null");
                }
            });
        }
    }

    private void actionSetLoginSessionId(JSONArray args, CallbackContext callbackContext) {
        try {
            final String loginSessionId = args.getString(0);
            // Short-circuit order matters: the helper setter is only called for a non-empty ID,
            // and success also requires the setter to return true.
            if (loginSessionId != null && loginSessionId.length() > 0 && libObject.setValueLoginSessionId(loginSessionId)) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success(loginSessionId);
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.error("Login session id is null, set failed");
                    }
                });
            }
        } catch (JSONException e) {
            callbackContext.error("Failed to parse parameters");
        }
    }

    /**
     * Reads the persisted session ID and, when it is non-empty, copies it into the helper's
     * loginSessionId field so that the native side holds the same value JavaScript receives.
     */
    private void actionGetLoginSessionId(JSONArray args, CallbackContext callbackContext) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        final String loginSessionId = sharedPref.getString(EMTG_LOGIN_SESSION_ID, null);

        if (loginSessionId != null && loginSessionId.length() > 0) {
            libObject.loginSessionId = loginSessionId;

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(loginSessionId);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Login session id is null");
                }
            });
        }
    }

    private void actionSetOemUserId(JSONArray args, CallbackContext callbackContext) {
        try {
            final String oemUserId = args.getString(0);
            // When the helper exists the ID is passed to setValueOemUserId here regardless of its
            // content, and the condition below calls it a second time; only the second call's
            // boolean decides the reply.
            if (libObject != null) {
                libObject.setValueOemUserId(oemUserId);
            }

            if (oemUserId != null && oemUserId.length() > 0 && libObject.setValueOemUserId(oemUserId)) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success(oemUserId);
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.error("Oem user id is null, set failed");
                    }
                });
            }
        } catch (JSONException e) {
            callbackContext.error("Failed to parse parameters");
        }
    }

    /**
     * Replies with the stored OEM user ID; nothing is copied into the helper here, unlike the
     * login session getter.
     */
    private void actionGetOemUserId(JSONArray args, CallbackContext callbackContext) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        final String oemUserId = sharedPref.getString(EMTG_OEM_USER_ID, null);

        if (oemUserId != null && oemUserId.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(oemUserId);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Oem user id is null");
                }
            });
        }
    }

    /**
     * Replies with the project code stored under EMTG_PROJECT_CODE; a missing or empty value is an
     * error.
     */
    private void actionGetProjectCode(JSONArray args, CallbackContext callbackContext) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        final String projectCodeId = sharedPref.getString(EMTG_PROJECT_CODE, null);

        if (projectCodeId != null && projectCodeId.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(projectCodeId);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Project code id is null");
                }
            });
        }
    }

    /**
     * Only logs when the plugin object is garbage-collected; it releases nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("TAG", "Plugin Dealloced!!");
    }

    /**
     * Replies with the string stored under "APP-AID", or an error when it is missing or empty.
     */
    private void actionGetAppAid(JSONArray args, CallbackContext callbackContext) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        final String appAid = sharedPref.getString(EMTG_APP_AID, null);
        if (appAid != null && appAid.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(appAid);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("App Aid is null");
                }
            });
        }
    }

    /**
     * Replies with the string stored under "APP-UID", or an error when it is missing or empty.
     */
    private void actionGetAppUid(JSONArray args, CallbackContext callbackContext) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        final String appUid = sharedPref.getString(EMTG_APP_UID, null);
        if (appUid != null && appUid.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(appUid);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("App Uid is null");
                }
            });
        }
    }


    /**
     * Returns the stamp log string exactly as stored under EMTG_STAMP_LOGS, with no parsing.
     */
    private void actionGetStampLogs(JSONArray args, CallbackContext callbackContext) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        final String stampLogs = sharedPref.getString(EMTG_STAMP_LOGS, null);

        if (stampLogs != null && stampLogs.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(stampLogs);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("stampLogs is null");
                }
            });
        }
    }


    /**
     * A non-empty value is handed to the helper before the reply is sent; an empty value is not
     * passed on, yet it is still answered with success and the same empty value.
     */
    private void actionSetStampLogs(JSONArray args, CallbackContext callbackContext) {
        try {
            final String stampLogs = args.getString(0);
            if (stampLogs != null && stampLogs.length() > 0) {
                libObject.setStampLogs(stampLogs);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success(stampLogs);
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success(stampLogs);
                    }
                });
            }
        } catch (JSONException e) {
            callbackContext.error("Failed to parse parameters");
        }
    }

    /**
     * Builds a "hour:minute:second year/month/day" text from the current time with no zero
     * padding, e.g. 9 hours 5 minutes 7 seconds gives "9:5:7" before the date part.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();

        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        int mis = c.get(Calendar.MILLISECOND);

        // Calendar.MONTH counts from 0, so one is added to get the calendar month number.
        m = m + 1;
        // The verbose log also adds milliseconds, which the returned text leaves out.
        Log.v("y/m/d h:m:s", y + "/" + m + "/" + d + "/ " + h + ":" + min + ":" + s + "." + mis);
        return h + ":" + min + ":" + s + " " + y + "/" + m + "/" + d;
    }

    /**
     * Replies with the app version stored under EMTG_KEY_APP_VERSION, or an error when it is
     * missing or empty.
     */
    private void actionGetAppVersion(JSONArray args, CallbackContext callbackContext) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE);
        final String appVersion = sharedPref.getString(EMTG_KEY_APP_VERSION, null);
        if (appVersion != null && appVersion.length() > 0) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(appVersion);
                }
            });
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("appVersion is null");
                }
            });
        }
    }
}
