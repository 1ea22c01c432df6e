/*
 * Makes zalriza.middleware the current namespace, runs its loader and registration steps, and
 * binds the single var wrap-middleware to a new function instance that takes one handler argument.
 * The static initializer fills the const__ fields through __init0 before load reads them, and pops
 * the loader thread bindings in finally even if load fails.
 */
package zalriza;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Initializes the zalriza.middleware namespace and binds its vars.
 */
public class middleware__init {
    public static Var const__0;
    public static AFn const__1;
    public static AFn const__2;
    public static Var const__3;
    public static AFn const__11;

    public static void load() {
        try {
            ((IFn) const__0.getRawRoot()).invoke(const__1);
            // namespace bootstrap
            new middleware$loading__6706__auto____33283().invoke();
            // Runs for every namespace other than clojure.core, so it always runs here.
            if (!((Symbol) const__1).equals(const__2)) {
                LockingTransaction.runInTransaction(new middleware$fn__33688());
            }
            {
                Var v = const__3;
                v.setMeta((IPersistentMap) const__11);
                // const__11 records the one-argument arity [handler] and the source position, and
                // it is attached before the root is bound.
                v.bindRoot(new middleware$wrap_middleware());
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        __init0();
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("zalriza.middleware__init").getClassLoader());
        try {
            load();
        } finally {
            Var.popThreadBindings();
        }
    }


    public static void __init0() {
        const__0 = (Var) RT.var("clojure.core", "in-ns");
        const__1 = (AFn) Symbol.intern(null, "zalriza.middleware");
        const__2 = (AFn) Symbol.intern(null, "clojure.core");
        const__3 = (Var) RT.var("zalriza.middleware", "wrap-middleware");
        const__11 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "handler")))),
                RT.keyword(null, "line"), 4,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/middleware.clj");
    }


    /**
     * Rethrows t unchanged, so checked exceptions leave load without being wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
