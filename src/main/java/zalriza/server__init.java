/*
 * Makes zalriza.server the current namespace and runs its loader, its registration step and one
 * further setup function. It then binds start-webserver, cli-options, error-msg, validate-args,
 * exit and -main, in that order. cli-options is plain data built during load: option rows for
 * port, base path and help, where only the port row carries parse and validate functions. As in
 * the other namespaces, __init0 fills the const__ fields before load, which runs inside loader
 * thread bindings popped in finally.
 */
package zalriza;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Initializes the zalriza.server namespace and binds its vars.
 */
public class server__init {
    public static Var const__0;
    public static AFn const__1;
    public static AFn const__2;
    public static Var const__3;
    public static AFn const__11;
    public static Var const__12;
    public static AFn const__14;
    public static Keyword const__15;
    public static Object const__16;
    public static Keyword const__17;
    public static Keyword const__18;
    public static AFn const__19;
    public static AFn const__20;
    public static Var const__21;
    public static AFn const__24;
    public static Var const__25;
    public static AFn const__29;
    public static Var const__30;
    public static AFn const__33;
    public static Var const__34;
    public static AFn const__37;

    public static void load() {
        try {
            ((IFn) const__0.getRawRoot()).invoke(const__1);
            // namespace bootstrap
            new server$loading__6706__auto____33691().invoke();
            if (!((Symbol) const__1).equals(const__2)) {
                LockingTransaction.runInTransaction(new server$fn__34016());
            }
            {
                // Runs once with no arguments, after registration and before any var below is
                // bound, so on first load none of those vars has a root yet when it runs.
                new server$fn__34018().invoke();
            }
            {
                Var v = const__3;
                v.setMeta((IPersistentMap) const__11);
                v.bindRoot(new server$start_webserver());
            }
            {
                Var v = const__12;
                v.setMeta((IPersistentMap) const__14);
                // Each row is a short option, a long option with an optional argument name, and a
                // description, followed by alternating keywords and values. For -p, :default is
                // the Long 3000, :parse-fn is server$fn__34024, and :validate pairs the check
                // server$fn__34026 with its error message. The -p row is built here rather than in
                // __init0 because it holds new function instances.
                v.bindRoot(Tuple.create(RT.vector("-p", "--port PORT", "Port number", const__15, const__16, const__17, new server$fn__34024(), const__18, Tuple.create(new server$fn__34026(), "Must be a number between 0 and 65536")), const__19, const__20));
            }
            {
                Var v = const__21;
                v.setMeta((IPersistentMap) const__24);
                v.bindRoot(new server$error_msg());
            }
            {
                Var v = const__25;
                v.setMeta((IPersistentMap) const__29);
                // const__29 records a single args argument, and its doc says the result is either
                // an exit map, with a message and optional ok status, or an action map with the
                // options.
                v.bindRoot(new server$validate_args());
            }
            {
                Var v = const__30;
                v.setMeta((IPersistentMap) const__33);
                // exit takes a status and a message, as recorded in const__33.
                v.bindRoot(new server$exit());
            }
            {
                Var v = const__34;
                v.setMeta((IPersistentMap) const__37);
                // -main is bound last, after every other var in this namespace, and its arglist [&
                // args] records that it is variadic.
                v.bindRoot(new server$_main());
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        __init0();
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("zalriza.server__init").getClassLoader());
        try {
            load();
        } finally {
            Var.popThreadBindings();
        }
    }


    public static void __init0() {
        const__0 = (Var) RT.var("clojure.core", "in-ns");
        const__1 = (AFn) Symbol.intern(null, "zalriza.server");
        const__2 = (AFn) Symbol.intern(null, "clojure.core");
        const__3 = (Var) RT.var("zalriza.server", "start-webserver");
        const__11 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "port")))),
                RT.keyword(null, "line"), 14,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/server.clj");
        const__12 = (Var) RT.var("zalriza.server", "cli-options");
        const__14 = (AFn) RT.map(
                RT.keyword(null, "line"), 24,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/server.clj");
        const__15 = (Keyword) (RT.keyword(null, "default"));
        // Boxed as a Long so that the port row can hold it as an object; this is the port default
        // used when -p is not given.
        const__16 = 3000L;
        const__17 = (Keyword) (RT.keyword(null, "parse-fn"));
        const__18 = (Keyword) (RT.keyword(null, "validate"));
        // The -b row defaults to the empty string, while the -h row carries only its two option
        // names and no extra keys.
        const__19 = (AFn) Tuple.create("-b", "--base-path PATH", "Base path", RT.keyword(null, "default"), "");
        const__20 = (AFn) Tuple.create("-h", "--help");
        const__21 = (Var) RT.var("zalriza.server", "error-msg");
        const__24 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "errors")))),
                RT.keyword(null, "line"), 45,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/server.clj");
        const__25 = (Var) RT.var("zalriza.server", "validate-args");
        const__29 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "args")))),
                RT.keyword(null, "doc"), "Validate command line arguments. Either return a map indicating the program\n  should exit (with a error message, and optional ok status), or a map\n  indicating the action the program should take and the options provided.",
                RT.keyword(null, "line"), 50,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/server.clj");
        const__30 = (Var) RT.var("zalriza.server", "exit");
        const__33 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "status"), Symbol.intern(null, "msg")))),
                RT.keyword(null, "line"), 64,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/server.clj");
        const__34 = (Var) RT.var("zalriza.server", "-main");
        const__37 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "&"), Symbol.intern(null, "args")))),
                RT.keyword(null, "line"), 69,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/server.clj");
    }


    /**
     * The erased cast lets any Throwable leave load unchanged, and the RuntimeException return
     * type allows throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
