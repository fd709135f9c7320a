package jp.quatedor.emtghelperlib;

/**
 * Listeners of the helper library.
 */
public interface EmtgHelperInterface {

    /**
     * Told the text of each "getEventName" call of the page, on the UI thread.
     */
    public interface PluginInterface {
        void onPluginResult(String data);
    }

    /**
     * Told when a page of the helper's web view finished loading.
     */
    public interface OnLoadInterface {
        void pageLoaded();
    }

    /**
     * Told the device's phone number, or null when it is not known.
     */
    public interface OnGetPhoneNumber {
        void getPhoneNumber(String phoneNumber);
    }
}
