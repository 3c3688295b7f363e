/*
 * Describes a page by its path, its title and a JSON object of extras.
 */
package analytics;

import org.json.JSONObject;

/**
 * 页面信息
 */
public interface PageInfo {

    String path();

    String title();

    JSONObject getExtras();
}
