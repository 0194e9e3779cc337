/* Stand-in for the host platform: the attachment panel; an upload goes through its upload listeners, which may cancel it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** Host side: the user uploads files, each a map with url and name. */
    public UploadEvent upload(Object[] urls) {
        UploadEvent event = new UploadEvent(this, urls);
        listeners.forEach(listener -> listener.upload(event));
        return event;
    }
}
