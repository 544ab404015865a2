package org.syvarel.hybridx.webcall;

/**
 * A plugin that a page runs with plugin.execute. PluginManager loads it by class name, so it
 * needs a public no-argument constructor.
 */
public interface JsHandler {

    /**
     * Runs one action of the plugin.
     *
     * @param callback answers the page's named callback
     * @param action   the action name
     * @param data     the action's parameters as the page sent them
     */
    void execute(JsCallback callback, String action, String data);

    /**
     * Releases what the plugin holds; called by plugin.destroy.
     */
    void destroy();
}
