/* Stand-in for the host platform: listens before a reference field's list of candidates opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
