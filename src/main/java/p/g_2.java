package p;

/** The state of a resolvable future: its value, listeners and waiting threads. */
public class g_2 {
    public volatile Object value;
    public volatile c_2 listeners;
    public volatile f_2 waiters;
}
