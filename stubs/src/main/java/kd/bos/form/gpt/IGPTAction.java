/* Stand-in for the host platform: an assistant action, called with an action name and a string map. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
