/* Stand-in for the host platform: a logger writing "{}"-formatted lines to standard error. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isDebugEnabled() {
        return false;
    }

    /**
     * Debug output is always off in this stub: debug writes nothing and isDebugEnabled is fixed at
     * false, unlike the platform logger, where configuration can enable it.
     */
    public void debug(String format, Object... args) {
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object... args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(" - ");
        int arg = 0;
        int from = 0;
        for (int at = format.indexOf("{}"); at >= 0 && arg < args.length; at = format.indexOf("{}", from)) {
            line.append(format, from, at).append(args[arg++]);
            from = at + 2;
        }
        line.append(format.substring(from));
        System.err.println(line);
        if (arg < args.length && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
