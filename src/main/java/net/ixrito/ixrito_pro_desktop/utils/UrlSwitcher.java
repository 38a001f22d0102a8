/*
 * Chooses which of three configured API base URLs the application uses. It stores the index in
 * Registry under API_URL_NUM and the resolved URL in Cache under API_URL, which the services read
 * on every request. setApplicationUrl loads the stored index, and nextApplicationUrl advances it,
 * as UserServiceImpl does on a 404.
 */
package net.ixrito.ixrito_pro_desktop.utils;

import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher")
public class UrlSwitcher {

    @Autowired
    protected Environment env;

    public void setApplicationUrl() {

        if (!Registry.containsKey(Registry.API_URL_NUM)) {
            Registry.put(Registry.API_URL_NUM, "0");
        }

        String apiUrlNumStr = Registry.get(Registry.API_URL_NUM);

        // validating the api url Registry value
        try {
            int apiUrlNum = Integer.valueOf(apiUrlNumStr);
            // Indexes outside 0 to 2, and unparseable values caught below, are reset to "0" and
            // written back.
            if (apiUrlNum < 0 | apiUrlNum > 2) {
                apiUrlNumStr = "0";
                Registry.put(Registry.API_URL_NUM, apiUrlNumStr);
            }

        } catch (Exception e) {
            apiUrlNumStr = "0";
            Registry.put(Registry.API_URL_NUM, apiUrlNumStr);
        }

        // The property name is the Cache.API_URL key followed by the index digit, so the
        // environment needs one entry for each index.
        Cache.put(Cache.API_URL, this.env.getProperty(Cache.API_URL + apiUrlNumStr));
    }

    public void nextApplicationUrl() {

        String apiUrlNumStr = Registry.containsKey(Registry.API_URL_NUM)
                ? Registry.get(Registry.API_URL_NUM)
                : "0";

        int apiUrlNum;
        try {
            apiUrlNum = Integer.valueOf(apiUrlNumStr);
            // Cycles 0 to 1 to 2 and back to 0. A stored "1" becomes 2, while "2" or any
            // out-of-range value becomes 0.
            apiUrlNum = (apiUrlNum < 0 | apiUrlNum > 1)
                    ? 0
                    : ++apiUrlNum;

        } catch (Exception e) {
            apiUrlNum = 0;
        }

        apiUrlNumStr = Integer.toString(apiUrlNum);

        // Saves the new index before updating Cache, so a later setApplicationUrl picks the same
        // server.
        Registry.put(Registry.API_URL_NUM, apiUrlNumStr);
        Cache.put(Cache.API_URL, this.env.getProperty(Cache.API_URL + apiUrlNumStr));
    }
}
