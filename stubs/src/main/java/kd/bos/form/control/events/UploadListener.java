/* Stand-in for the host platform: listens to uploads of an attachment panel. */
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent event);
}
