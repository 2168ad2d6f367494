/*
 * Maps page IDs to page info maps that are loaded once from a JSON array in the app's assets. The
 * constructor runs loadConfig, which goes through loadAssetJson and parseJsonArray to fill
 * pageConfigs and possibly defaultPageNameRule. getPageInfo then serves a configured entry, or
 * builds a page name from the app name, the calling class and method, and the page ID. getInstance
 * keeps one shared instance, and the Context is stored statically for the asset and resource
 * lookups.
 */
package app.pagename;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageNameManager {
    public static PageNameManager instance = null;
    public static Context appContext;

    public HashMap cache;
    public HashMap pageConfigs;
    public String defaultPageNameRule;

    public PageNameManager(Context context) {
        appContext = context;
        cache = null;
        pageConfigs = null;
        defaultPageNameRule = null;
        loadConfig();
    }

    /**
     * Only the first call's context is used, because later calls return the existing instance
     * unchanged.
     */
    public static synchronized PageNameManager getInstance(Context context){
        if (PageNameManager.instance == null) {
            PageNameManager.instance = new PageNameManager(context);
        }
        return PageNameManager.instance;
    }

    public HashMap getPageInfo(String pageId) {
        if (pageId == null) {
            return null;
        }

        // The map returned here is the one stored in pageConfigs, so changes made by the caller
        // show up in later lookups.
        HashMap pageInfo = (HashMap) pageConfigs.get(pageId);
        if (pageInfo != null) {
            return pageInfo;
        }

        // No configured entry: build a page name from the calling class and method
        pageInfo = new HashMap();
        try {
            // Frame 0 is getPageInfo itself, so frame 1 is the method that called it.
            StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
            // getIdentifier returns 0 when app_name is absent, and bundleName then stays empty.
            int bundleResourceId = appContext.getResources().getIdentifier("app_name", "string", appContext.getPackageName());
            String bundleName = "";
            if (bundleResourceId != 0) {
                bundleName = appContext.getResources().getString(bundleResourceId);
            }
            String callerClass = "";
            String callerMethod = "";
            // A class name such as a.b.MainActivity becomes MainActivity.
            String[] parts = stackTraceElements[1].getClassName().split(Pattern.quote("."));
            callerClass = parts[parts.length-1];

            callerMethod = stackTraceElements[1].getMethodName();

            String pageName = "";
            // An empty rule is treated like a missing one. With the rule "{BundleName}/{PageID}",
            // app name Shop and page ID cart, the result is "Shop/cart".
            if ((this.defaultPageNameRule != null) && (!this.defaultPageNameRule.equals(""))) {
                pageName = this.defaultPageNameRule.replace("{BundleName}", bundleName)
                        .replace("{CallerClass}", callerClass)
                        .replace("{CallerMethod}", callerMethod)
                        .replace("{PageID}", pageId);
                pageInfo.put("pageID", pageId);
                pageInfo.put("mobileapp.pageinfo.pagename", pageName);
            }
            else {
                // With no rule, the same inputs called from MainActivity.onResume give
                // "Shop:MainActivity:onResume:cart".
                pageName = bundleName + ":" + callerClass + ":" + callerMethod + ":" + pageId;
                pageInfo.put("pageID", pageId);
                pageInfo.put("mobileapp.pageinfo.pagename", pageName);
            }
        }
        catch (Exception ex) {

        }
        // If an exception is thrown before the puts, this is an empty map rather than null.
        return pageInfo;
    }

    /**
     * Returns null when resources or assets are unavailable, or when the file cannot be opened.
     */
    public final JSONArray loadAssetJson(String filename) {
        try {
            Resources resources = PageNameManager.appContext.getResources();
            if (resources == null) {
                return null;
            }

            AssetManager assetManager = resources.getAssets();
            if (assetManager == null) {
                return null;
            }

            InputStream input = null;
            input = assetManager.open(filename);
            return parseJsonArray(input);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final JSONArray parseJsonArray(InputStream input) {
        if (input == null) {
            return null;
        }
        JSONArray jsonArray = null;
        try {
            // Reads the stream in one buffer sized by available(), then decodes it as UTF-8.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            String jsonStr = new String(buffer, "UTF-8");
            jsonArray = new JSONArray(jsonStr);
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            try {
                input.close();
            }
            catch (Exception e) {
                // ignore
            }
        }
        return jsonArray;
    }

    public final void loadConfig() {
        pageConfigs = new HashMap();
        try {
            // If the asset is missing, configArray is null and length() throws, which leaves
            // pageConfigs empty.
            final JSONArray configArray = loadAssetJson("ACSJPageNameConfig.json");
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                try {
                    // get throws when pageID is absent, and the cast throws when it is not a
                    // string; either one sends the entry to the catch below.
                    String pageID = (String)config.get("pageID");
                    HashMap pageConfig = new HashMap();
                    Iterator iter = config.keys();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        // Every value is stored as its string form, so numbers and nested objects
                        // become text.
                        pageConfig.put(key, config.get(key).toString());
                    }
                    pageConfigs.put(pageID, pageConfig);
                }
                catch (Exception ex) {
                    // Entries without a pageID carry the default page name rule
                    if (config.has("config.defaultPageNameRule")) {
                        // Entries are read in order, so a later default rule replaces an earlier
                        // one.
                        this.defaultPageNameRule = config.get("config.defaultPageNameRule").toString();
                    }
                }
            }
        }
        catch (Exception ex) {
            // ignore
        }
    }
}
