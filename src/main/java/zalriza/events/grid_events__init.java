/*
 * Sets up the zalriza.events.grid-events namespace during class initialization. __init0 builds the
 * namespace symbol with its docstring, the vars and their metadata, and the set of event-type
 * keywords. load then enters the namespace, copies the docstring onto the Namespace object, runs
 * its setup steps, binds event-types to that set and binds each emit, subscribe and query var to a
 * function object. Static blocks run in source order, so __init0 fills every field before load
 * reads it, and the namespace and class-loader bindings pushed around load are always popped.
 */
package zalriza.events;

import clojure.lang.AFn;
import clojure.lang.AReference;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentHashSet;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Loads the namespace zalriza.events.grid-events. It sets the namespace doc, binds the set of
 * allowed event types and binds each emit and subscribe var to its function. This runs once, when
 * the class is first initialized by a given class loader.
 */
public class grid_events__init {
    public static Var inNsVar;
    /**
     * Namespace symbol with the docstring attached as its own metadata. load passes it to in-ns
     * and, cast to Symbol, to Namespace.find and to the equality check.
     */
    public static AFn gridEventsNs;
    /**
     * Holds the same docstring as gridEventsNs, as a separate map, because load installs it on the
     * Namespace object itself rather than on the symbol.
     */
    public static AFn nsMeta;
    public static AFn clojureCoreNs;

    public static Var eventTypesVar;
    public static AFn eventTypesMeta;
    /**
     * Bound directly as the root of event-types, so that var holds this set itself rather than a
     * function.
     */
    public static AFn eventTypesValue;

    public static Var emitVar;
    public static AFn emitMeta;

    public static Var subscribeProjectVar;
    public static AFn subscribeProjectMeta;

    public static Var unsubscribeProjectVar;
    public static AFn unsubscribeProjectMeta;

    public static Var emitGridCreatedVar;
    public static AFn emitGridCreatedMeta;

    public static Var emitGridUpdatedVar;
    public static AFn emitGridUpdatedMeta;

    public static Var emitGridDeletedVar;
    public static AFn emitGridDeletedMeta;

    public static Var activeSubscriptionsVar;
    public static AFn activeSubscriptionsMeta;

    static {
        // Must stay above the static block at the end of the class, since load reads every field
        // this call sets.
        __init0();
    }

    /**
     * Builds only data: symbols, vars, metadata maps and the event-type set. Nothing here binds a
     * root or runs namespace code.
     */
    public static void __init0() {
        inNsVar = (Var) RT.var("clojure.core", "in-ns");

        // withMeta returns a symbol carrying the doc map, and that symbol is what gets stored; the
        // one from Symbol.intern is not changed.
        gridEventsNs = (AFn) ((IObj) Symbol.intern(null, "zalriza.events.grid-events")).withMeta((IPersistentMap) RT.map(
                RT.keyword(null, "doc"),
                "Event bus for grid changes. Allows subscribers to receive notifications\n   when grids are created, updated, or deleted.\n\n   Uses an atom-based listener registry for robustness across REPL reloads."
        ));

        nsMeta = (AFn) RT.map(
                RT.keyword(null, "doc"),
                "Event bus for grid changes. Allows subscribers to receive notifications\n   when grids are created, updated, or deleted.\n\n   Uses an atom-based listener registry for robustness across REPL reloads."
        );

        clojureCoreNs = (AFn) Symbol.intern(null, "clojure.core");

        eventTypesVar = RT.var("zalriza.events.grid-events", "event-types");
        eventTypesMeta = (AFn) RT.map(
                RT.keyword(null, "line"), 9,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );
        // A Clojure set called with a key returns that key when present and nil otherwise. So
        // (event-types :grid-created) yields :grid-created, a truthy value, and (event-types
        // :grid-moved) yields nil. The order of the three keywords has no meaning in a hash set.
        eventTypesValue = (AFn) PersistentHashSet.create(
                RT.keyword(null, "grid-deleted"),
                RT.keyword(null, "grid-created"),
                RT.keyword(null, "grid-updated")
        );

        emitVar = RT.var("zalriza.events.grid-events", "emit!");
        // The single arglist is one map, destructured with :keys into type, org-id, project-id and
        // grid-id and bound whole as event. Its metadata holds a :pre vector of four checks, each
        // tagged with its line and column: type must be a member of event-types, and org-id,
        // project-id and grid-id must be non-nil. Stored as var metadata, it describes these
        // checks but does not perform them.
        emitMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        ((IObj) (Tuple.create(RT.map(
                                RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "type"), Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id")),
                                RT.keyword(null, "as"), Symbol.intern(null, "event")
                        )))).withMeta((IPersistentMap) RT.map(
                                RT.keyword(null, "pre"),
                                Tuple.create(
                                        ((IObj) PersistentList.create(Arrays.asList(new Object[]{
                                                Symbol.intern(null, "event-types"), Symbol.intern(null, "type")
                                        }))).withMeta((IPersistentMap) RT.map(
                                                RT.keyword(null, "line"), Integer.valueOf(24),
                                                RT.keyword(null, "column"), Integer.valueOf(10)
                                        )),
                                        ((IObj) PersistentList.create(Arrays.asList(new Object[]{
                                                Symbol.intern(null, "some?"), Symbol.intern(null, "org-id")
                                        }))).withMeta((IPersistentMap) RT.map(
                                                RT.keyword(null, "line"), Integer.valueOf(25),
                                                RT.keyword(null, "column"), Integer.valueOf(10)
                                        )),
                                        ((IObj) PersistentList.create(Arrays.asList(new Object[]{
                                                Symbol.intern(null, "some?"), Symbol.intern(null, "project-id")
                                        }))).withMeta((IPersistentMap) RT.map(
                                                RT.keyword(null, "line"), Integer.valueOf(26),
                                                RT.keyword(null, "column"), Integer.valueOf(10)
                                        )),
                                        ((IObj) PersistentList.create(Arrays.asList(new Object[]{
                                                Symbol.intern(null, "some?"), Symbol.intern(null, "grid-id")
                                        }))).withMeta((IPersistentMap) RT.map(
                                                RT.keyword(null, "line"), Integer.valueOf(27),
                                                RT.keyword(null, "column"), Integer.valueOf(10)
                                        ))
                                )
                        ))
                })),
                RT.keyword(null, "doc"), "Emit a grid event. Event should contain:\n   - :type      - one of :grid-created, :grid-updated, :grid-deleted\n   - :org-id    - organization ID\n   - :project-id - project ID\n   - :grid-id   - grid ID\n   - :data      - (optional) event payload data\n   - :timestamp - (optional) will be added if not present",
                RT.keyword(null, "line"), 15,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );

        subscribeProjectVar = RT.var("zalriza.events.grid-events", "subscribe-project");
        // One two-argument arity; the pair [org-id project-id] is the key the docstring says the
        // returned channel is scoped to.
        subscribeProjectMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"))
                })),
                RT.keyword(null, "doc"), "Subscribe to grid events for a specific project.\n   Returns a channel that will receive events for [org-id project-id].\n   Caller is responsible for calling unsubscribe-project when done.",
                RT.keyword(null, "line"), 36,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );

        unsubscribeProjectVar = RT.var("zalriza.events.grid-events", "unsubscribe-project");
        // The arglist repeats subscribe-project's org-id and project-id and adds ch.
        unsubscribeProjectMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "ch"))
                })),
                RT.keyword(null, "doc"), "Unsubscribe a channel from project events.",
                RT.keyword(null, "line"), 46,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );

        emitGridCreatedVar = RT.var("zalriza.events.grid-events", "emit-grid-created!");
        // Three arities with 3, 4 and 5 arguments: the three ids, then data, then client-id. The
        // updated and deleted variants below use the same shape.
        emitGridCreatedMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id"), Symbol.intern(null, "data")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id"), Symbol.intern(null, "data"), Symbol.intern(null, "client-id"))
                })),
                RT.keyword(null, "doc"), "Emit a grid-created event.\n   Optional client-id is included for filtering on the receiving end.",
                RT.keyword(null, "line"), 55,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );

        emitGridUpdatedVar = RT.var("zalriza.events.grid-events", "emit-grid-updated!");
        emitGridUpdatedMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id"), Symbol.intern(null, "data")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id"), Symbol.intern(null, "data"), Symbol.intern(null, "client-id"))
                })),
                RT.keyword(null, "doc"), "Emit a grid-updated event.\n   Optional client-id is included for filtering on the receiving end.",
                RT.keyword(null, "line"), 70,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );

        emitGridDeletedVar = RT.var("zalriza.events.grid-events", "emit-grid-deleted!");
        emitGridDeletedMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id"), Symbol.intern(null, "data")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "project-id"), Symbol.intern(null, "grid-id"), Symbol.intern(null, "data"), Symbol.intern(null, "client-id"))
                })),
                RT.keyword(null, "doc"), "Emit a grid-deleted event.\n   Optional client-id is included for filtering on the receiving end.",
                RT.keyword(null, "line"), 85,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );

        activeSubscriptionsVar = RT.var("zalriza.events.grid-events", "active-subscriptions");
        // One empty arglist, describing a zero-argument function.
        activeSubscriptionsMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create()
                })),
                RT.keyword(null, "doc"), "Return the current listener registry state (for debugging).",
                RT.keyword(null, "line"), 101,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/events/grid_events.clj"
        );
    }

    /**
     * in-ns must come first: Namespace.find below returns null for a namespace that does not exist
     * yet, so moving it after the resetMeta step would fail with a NullPointerException. The var
     * bindings then follow the order of the source file. Any Throwable is rethrown as is through
     * Util.sneakyThrow.
     */
    public static void load() {
        try {
            ((IFn) inNsVar.getRawRoot()).invoke(gridEventsNs);

            AReference nsRef = (AReference) Namespace.find((Symbol) gridEventsNs);
            // resetMeta replaces the namespace's whole metadata with the doc map instead of
            // merging into what it held.
            nsRef.resetMeta((IPersistentMap) nsMeta);

            ((IFn) new grid_events$loading__6706__auto____26787()).invoke();

            // Symbol equality compares namespace and name. The two fixed symbols have different
            // names, so the transaction always runs.
            if (!(((Symbol) gridEventsNs).equals(clojureCoreNs))) {
                Callable thaw = (Callable) new grid_events$fn__26789();
                // runInTransaction calls the Callable inside a Clojure STM transaction, which may
                // run it again if it conflicts with another transaction.
                LockingTransaction.runInTransaction(thaw);
            }

            Var eventTypes = eventTypesVar;
            eventTypes.setMeta((IPersistentMap) eventTypesMeta);
            // Bound before the no-argument invocation below and before emit!, so event-types
            // already holds the set when either of them runs.
            eventTypes.bindRoot(eventTypesValue);

            ((IFn) new grid_events$fn__26791()).invoke();

            Var emit = emitVar;
            emit.setMeta((IPersistentMap) emitMeta);
            // bindRoot replaces the var's root, so each run of load installs a new function object
            // in emit! and in each var bound below.
            emit.bindRoot((new grid_events$emit_BANG_()));

            Var subscribe = subscribeProjectVar;
            subscribe.setMeta((IPersistentMap) subscribeProjectMeta);
            subscribe.bindRoot((new grid_events$subscribe_project()));

            Var unsubscribe = unsubscribeProjectVar;
            unsubscribe.setMeta((IPersistentMap) unsubscribeProjectMeta);
            unsubscribe.bindRoot((new grid_events$unsubscribe_project()));

            Var emitCreated = emitGridCreatedVar;
            emitCreated.setMeta((IPersistentMap) emitGridCreatedMeta);
            // emit-grid-created!, emit-grid-updated! and emit-grid-deleted! each get their own
            // metadata and function object, even though their arglists are identical.
            emitCreated.bindRoot((new grid_events$emit_grid_created_BANG_()));

            Var emitUpdated = emitGridUpdatedVar;
            emitUpdated.setMeta((IPersistentMap) emitGridUpdatedMeta);
            emitUpdated.bindRoot((new grid_events$emit_grid_updated_BANG_()));

            Var emitDeleted = emitGridDeletedVar;
            emitDeleted.setMeta((IPersistentMap) emitGridDeletedMeta);
            emitDeleted.bindRoot((new grid_events$emit_grid_deleted_BANG_()));

            Var activeSubs = activeSubscriptionsVar;
            activeSubs.setMeta((IPersistentMap) activeSubscriptionsMeta);
            // Last binding; once it returns, every var interned in __init0 has its metadata and
            // root.
            activeSubs.bindRoot((new grid_events$active_subscriptions()));
        } catch (Throwable t) {
            // Keeps the original exception type and stack trace, so a failing load surfaces as
            // whatever was thrown.
            throw Util.sneakyThrow(t);
        }
    }

    static {
        // Pushes thread bindings for the current namespace and for this class's loader so that
        // load runs against them. The finally block pops them even when load throws.
        clojure.lang.Compiler.pushNSandLoader(
                RT.classForName("zalriza.events.grid_events__init").getClassLoader());
        try {
            // Runs once per class loader, during class initialization; an exception thrown here
            // makes initialization of this class fail.
            load();
        } finally {
            Var.popThreadBindings();
        }
    }
}
