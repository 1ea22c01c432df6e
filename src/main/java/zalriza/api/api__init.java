/*
 * Makes zalriza.api.api the current namespace through in-ns, runs its loader and registration
 * steps, then binds two vars: basic-org-routes to a nested route table and make-api-routes to a
 * new function instance. The table is built from the handler vars of the orgs, projects, grids,
 * grid-events, symbols, vigilia and wacnet namespaces. The static initializer fills every const__
 * field in __init0 before calling load, runs load inside thread bindings for this class's loader
 * and pops them in finally.
 */
package zalriza.api;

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
 * Initializes the zalriza.api.api namespace and binds its vars.
 */
public class api__init {
    public static Var const__0;
    public static AFn const__1;
    public static AFn const__2;
    public static Var const__3;
    public static AFn const__9;
    public static AFn const__11;
    public static AFn const__13;
    public static Var const__14;
    public static Var const__15;
    public static AFn const__17;
    public static Var const__18;
    public static Var const__19;
    public static Var const__20;
    public static AFn const__22;
    public static Var const__23;
    public static Var const__24;
    public static AFn const__26;
    public static Var const__27;
    public static Var const__28;
    public static AFn const__30;
    public static Var const__31;
    public static Var const__32;
    public static Var const__33;
    public static Var const__34;
    public static Var const__35;
    public static AFn const__39;

    public static void load() {
        try {
            ((IFn) const__0.getRawRoot()).invoke(const__1);
            // namespace bootstrap
            new api$loading__6706__auto____171().invoke();
            // Symbol equality compares only namespace and name, so this step runs for any
            // namespace except clojure.core; with the two symbols fixed in __init0 it always runs
            // here.
            if (!((Symbol) const__1).equals(const__2)) {
                LockingTransaction.runInTransaction(new api$fn__27800());
            }
            {
                Var v = const__3;
                // Metadata is set before the root is bound; const__9 records only line, column and
                // file, so basic-org-routes has no arglists.
                v.setMeta((IPersistentMap) const__9);
                // Each entry pairs a path part with either a handler or a vector of further
                // entries, and an entry whose part is the empty string holds that level's own
                // handler. For example, the parts "/orgs", ["/" :org-id], "/projects", ["/"
                // :project-id], "/grids" and "/events" lead to grid-events-handler. The handlers
                // are read with getRawRoot now, so the table keeps the roots those vars hold at
                // load time and does not see later rebinding. The vigilia and wacnet values are
                // each wrapped in a one-element vector.
                v.bindRoot(Tuple.create("", Tuple.create(Tuple.create("/orgs", Tuple.create(const__11, Tuple.create(const__13, Tuple.create(Tuple.create("", const__14.getRawRoot()), Tuple.create("/projects", Tuple.create(Tuple.create("", const__15.getRawRoot()), Tuple.create(const__17, Tuple.create(Tuple.create("", const__18.getRawRoot()), Tuple.create("/grids", Tuple.create(Tuple.create("", const__19.getRawRoot()), Tuple.create("/events", const__20.getRawRoot()), Tuple.create(const__22, const__23.getRawRoot()))))))), Tuple.create("/themes", Tuple.create(Tuple.create("", const__24.getRawRoot()), Tuple.create(const__26, Tuple.create(Tuple.create("", const__27.getRawRoot()), Tuple.create("/symbols", Tuple.create(Tuple.create("", const__28.getRawRoot()), Tuple.create(const__30, Tuple.create(Tuple.create("", const__31.getRawRoot()), Tuple.create("/file.svg", const__32.getRawRoot()))))))))))))), Tuple.create("/modes", Tuple.create(Tuple.create("/vigilia", Tuple.create(const__33.getRawRoot())), Tuple.create("/wacnet", Tuple.create(const__34.getRawRoot())))))));
            }
            {
                Var v = const__35;
                v.setMeta((IPersistentMap) const__39);
                // const__39 records two arities for make-api-routes: [api-path] and [base-path
                // api-path].
                v.bindRoot(new api$make_api_routes());
            }
        } catch (Throwable t) {
            // rethrow never returns; the throw keyword only satisfies the compiler, and the
            // original Throwable leaves load unwrapped.
            throw rethrow(t);
        }
    }

    static {
        // __init0 must come first, because load dereferences const__ fields that stay null until
        // it runs.
        __init0();
        // The pushed thread bindings are tied to this class's loader; the finally block pops them
        // even when load throws.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("zalriza.api.api__init").getClassLoader());
        try {
            load();
        } finally {
            Var.popThreadBindings();
        }
    }


    public static void __init0() {
        const__0 = (Var) RT.var("clojure.core", "in-ns");
        const__1 = (AFn) Symbol.intern(null, "zalriza.api.api");
        const__2 = (AFn) Symbol.intern(null, "clojure.core");
        const__3 = (Var) RT.var("zalriza.api.api", "basic-org-routes");
        const__9 = (AFn) RT.map(
                RT.keyword(null, "line"), 21,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/api/api.clj");
        const__11 = (AFn) Tuple.create("", RT.keyword(null, "nil"));
        const__13 = (AFn) Tuple.create("/", RT.keyword(null, "org-id"));
        // RT.var interns the var if it is absent. Its root is read only later, in load, so
        // zalriza.api.orgs must bind org-info before then for the table to hold the real handler.
        const__14 = (Var) RT.var("zalriza.api.orgs", "org-info");
        const__15 = (Var) RT.var("zalriza.api.projects", "projects");
        const__17 = (AFn) Tuple.create("/", RT.keyword(null, "project-id"));
        const__18 = (Var) RT.var("zalriza.api.projects", "project-info");
        const__19 = (Var) RT.var("zalriza.api.grids", "grid-list");
        const__20 = (Var) RT.var("zalriza.api.grid-events", "grid-events-handler");
        const__22 = (AFn) Tuple.create("/", RT.keyword(null, "grid-id"));
        const__23 = (Var) RT.var("zalriza.api.grids", "grid");
        const__24 = (Var) RT.var("zalriza.api.symbols", "themes");
        const__26 = (AFn) Tuple.create("/", RT.keyword(null, "theme-id"));
        const__27 = (Var) RT.var("zalriza.api.symbols", "theme-info");
        const__28 = (Var) RT.var("zalriza.api.symbols", "symbols-info");
        const__30 = (AFn) Tuple.create("/", RT.keyword(null, "symbol-id"));
        const__31 = (Var) RT.var("zalriza.api.symbols", "symbol-info");
        const__32 = (Var) RT.var("zalriza.api.symbols", "symbol-file");
        const__33 = (Var) RT.var("zalriza.api.vigilia", "vigilia-api-routes");
        const__34 = (Var) RT.var("zalriza.api.wacnet", "wacnet-api-routes");
        const__35 = (Var) RT.var("zalriza.api.api", "make-api-routes");
        const__39 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "api-path")), Tuple.create(Symbol.intern(null, "base-path"), Symbol.intern(null, "api-path")))),
                RT.keyword(null, "line"), 42,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/api/api.clj");
    }


    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, passes without a throws
     * clause at the call site. The RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
