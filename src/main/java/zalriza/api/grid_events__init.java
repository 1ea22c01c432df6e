/*
 * Makes zalriza.api.grid-events the current namespace and gives the Namespace object the same doc
 * metadata that its symbol carries. It then runs the loader and registration steps and binds four
 * function vars: format-sse-event, format-sse-comment, create-sse-stream and grid-events-handler.
 * Each var gets metadata with its arglists, doc string and source position before its root is set.
 * The static initializer runs __init0 to fill the const__ fields, then runs load inside thread
 * bindings for this class's loader that are popped in finally. Failures leave load unwrapped
 * through rethrow.
 */
package zalriza.api;

import clojure.lang.AFn;
import clojure.lang.AReference;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Initializes the zalriza.api.grid-events namespace and binds its vars.
 */
public class grid_events__init {
    public static Var const__0;
    public static AFn const__1;
    public static AFn const__3;
    public static AFn const__4;
    public static Var const__5;
    public static AFn const__13;
    public static Var const__14;
    public static AFn const__17;
    public static Var const__18;
    public static AFn const__21;
    public static Var const__22;
    public static AFn const__25;

    public static void load() {
        try {
            ((IFn) const__0.getRawRoot()).invoke(const__1);
            // namespace bootstrap
            ((AReference) Namespace.find((Symbol) const__1)).resetMeta((IPersistentMap) const__3);
            // The resetMeta call just above relies on in-ns having created the namespace, because
            // Namespace.find returns null for an unknown name. It replaces the namespace's
            // metadata with const__3, the doc-only map.
            new grid_events$loading__6706__auto____26975().invoke();
            // Symbol.equals ignores metadata, so the doc map attached to const__1 has no effect on
            // this comparison with clojure.core.
            if (!((Symbol) const__1).equals(const__4)) {
                LockingTransaction.runInTransaction(new grid_events$fn__26977());
            }
            {
                Var v = const__5;
                // const__13 records one map argument, destructured by the keys type, org-id,
                // project-id, grid-id, data, timestamp and client-id, and kept whole as event.
                v.setMeta((IPersistentMap) const__13);
                // Vars are bound in source order, and each bindRoot installs a new function
                // instance that replaces any root the var already had.
                v.bindRoot(new grid_events$format_sse_event());
            }
            {
                Var v = const__14;
                v.setMeta((IPersistentMap) const__17);
                v.bindRoot(new grid_events$format_sse_comment());
            }
            {
                Var v = const__18;
                v.setMeta((IPersistentMap) const__21);
                v.bindRoot(new grid_events$create_sse_stream());
            }
            {
                Var v = const__22;
                v.setMeta((IPersistentMap) const__25);
                // The api namespace reads this var's root with getRawRoot when it builds its route
                // table, so this namespace must load first for that route to hold this handler.
                v.bindRoot(new grid_events$grid_events_handler());
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        __init0();
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("zalriza.api.grid_events__init").getClassLoader());
        try {
            load();
        } finally {
            Var.popThreadBindings();
        }
    }


    public static void __init0() {
        const__0 = (Var) RT.var("clojure.core", "in-ns");
        // The doc string is attached to the symbol as metadata, and const__3 repeats the same map
        // on its own for resetMeta on the Namespace object.
        const__1 = (AFn) ((IObj) Symbol.intern(null, "zalriza.api.grid-events")).withMeta((IPersistentMap) RT.map(
                RT.keyword(null, "doc"), "Server-Sent Events (SSE) endpoint for real-time grid updates.\n\n   Clients can connect to receive notifications when grids are created,\n   updated, or deleted within a specific project."));
        const__3 = (AFn) RT.map(
                RT.keyword(null, "doc"), "Server-Sent Events (SSE) endpoint for real-time grid updates.\n\n   Clients can connect to receive notifications when grids are created,\n   updated, or deleted within a specific project.");
        const__4 = (AFn) Symbol.intern(null, "clojure.core");
        const__5 = (Var) RT.var("zalriza.api.grid-events", "format-sse-event");
        const__13 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(RT.map(RT.keyword(null, "keys"), RT.vector(Symbol.intern(null, "type"), Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id"), Symbol.intern(null, "data"), Symbol.intern(null, "timestamp"), Symbol.intern(null, "client-id")), RT.keyword(null, "as"), Symbol.intern(null, "event"))))),
                RT.keyword(null, "doc"), "Format an event as SSE data.\n   SSE format:\n   event: <event-type>\n   data: <json-or-edn-data>\n\n   (blank line to end message)",
                RT.keyword(null, "line"), 14,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/api/grid_events.clj");
        const__14 = (Var) RT.var("zalriza.api.grid-events", "format-sse-comment");
        const__17 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "text")))),
                RT.keyword(null, "doc"), "Format an SSE comment (used for keep-alive).",
                RT.keyword(null, "line"), 31,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/api/grid_events.clj");
        const__18 = (Var) RT.var("zalriza.api.grid-events", "create-sse-stream");
        const__21 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id")))),
                RT.keyword(null, "doc"), "Create a manifold stream that emits SSE-formatted events for a project.\n\n   The stream will:\n   1. Send an initial 'connected' comment\n   2. Forward all grid events for the specified project\n   3. Clean up resources when the stream is closed",
                RT.keyword(null, "line"), 36,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/api/grid_events.clj");
        const__22 = (Var) RT.var("zalriza.api.grid-events", "grid-events-handler");
        // The single request argument matches the route table in zalriza.api.api, which names the
        // :org-id and :project-id segments above /grids/events. Those are the keys the doc says
        // this handler takes from route-params.
        const__25 = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "request")))),
                RT.keyword(null, "doc"), "Ring handler for SSE endpoint. Extracts org-id and project-id from route-params.",
                RT.keyword(null, "line"), 81,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/api/grid_events.clj");
    }


    /**
     * Lets a checked Throwable leave load as is, because the cast to T is erased; the return type
     * only lets the caller write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
