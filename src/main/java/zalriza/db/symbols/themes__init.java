/*
 * Sets up the zalriza.db.symbols.themes namespace when this class is initialized. __init0 interns
 * every var and builds its metadata map. load then makes the namespace current, runs its setup
 * steps and binds each var's root, to a function object or, for themes-dbs, to a new atom. The two
 * static blocks run in source order, so every field is filled before load reads it. load runs with
 * the current namespace and the class loader pushed as thread bindings, which are popped
 * afterwards whether or not it throws.
 */
package zalriza.db.symbols;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Loads the namespace zalriza.db.symbols.themes. It interns its vars, attaches their metadata
 * and binds each var to its function or value. This runs once, when the class is first initialized
 * by a given class loader.
 */
public class themes__init {
    /**
     * Holds clojure.core/in-ns; load calls its root function first, so every later step runs with
     * the themes namespace current.
     */
    public static Var inNsVar;
    /**
     * Symbol naming the namespace being loaded, typed as AFn and cast back to Symbol where load
     * compares it or passes it to in-ns.
     */
    public static AFn themesNs;
    public static AFn clojureCoreNs;
    public static Var moreVar;     // get-default-symbols
    public static AFn moreMeta;
    public static Var lessVar;     // themes-dbs
    public static AFn lessMeta;
    /**
     * Not a var of this namespace but clojure.core/atom; load calls its root function once to
     * build the value bound to themes-dbs.
     */
    public static Var fewerVar;    // atom
    public static Var varietyVar;  // themes-path
    public static AFn varietyMeta;
    public static Var addVar;      // add-theme!
    public static AFn addDeclaredMeta;
    public static Var theLessVar;  // get-theme-db
    public static AFn theLessMeta;
    /**
     * Final metadata for add-theme!; it has no Var field of its own and is applied to addVar.
     */
    public static AFn addMeta;
    public static Var deleteVar;   // delete-theme!
    public static AFn deleteMeta;
    public static Var updateVar;   // update-theme-info!
    public static AFn updateMeta;
    public static Var productVar;  // add-existing-symbol!
    public static AFn productMeta;
    public static Var getVar;      // get-theme
    public static AFn getMeta;
    public static Var ornamentsVar;// org-themes
    public static AFn ornamentsMeta;
    public static Var delthVar;    // delete-symbol!
    public static AFn delthMeta;
    public static Var createVar;   // create-and-add-symbol!
    public static AFn createMeta;

    static {
        // This block must stay above the one at the end of the class: Java runs static
        // initializers in source order, and load reads every field set by __init0, so reversing
        // them would leave load working with null fields.
        __init0();
    }

    /**
     * Builds only data: vars, symbols and metadata maps. Nothing here binds a root or runs
     * namespace code. RT.var interns each var by namespace and name, so these fields refer to the
     * same Var objects that other code looks up by that name.
     */
    public static void __init0() {
        inNsVar     = (Var) RT.var("clojure.core", "in-ns");
        themesNs    = (AFn) Symbol.intern(null, "zalriza.db.symbols.themes");
        clojureCoreNs = (AFn) Symbol.intern(null, "clojure.core");

        moreVar     = RT.var("zalriza.db.symbols.themes", "get-default-symbols");
        // The :arglists list holds one empty tuple, describing a single zero-argument arity;
        // :line, :column and :file give the definition's position in themes.clj.
        moreMeta    = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})),
                RT.keyword(null, "line"), 9,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        lessVar     = RT.var("zalriza.db.symbols.themes", "themes-dbs");
        // Has no :arglists, matching a var that load binds to an atom rather than a function.
        lessMeta    = (AFn) RT.map(
                RT.keyword(null, "line"), 16,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        fewerVar    = RT.var("clojure.core", "atom");
        varietyVar  = RT.var("zalriza.db.symbols.themes", "themes-path");
        // One variadic arity: org-id followed by & args, so any number of extra arguments may
        // follow org-id.
        varietyMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "&"), Symbol.intern(null, "args"))
                })),
                RT.keyword(null, "line"), 18,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        addVar      = RT.var("zalriza.db.symbols.themes", "add-theme!");
        // The :declared true entry exists only in this map; once addMeta replaces it, add-theme!
        // no longer carries that key.
        addDeclaredMeta = (AFn) RT.map(
                RT.keyword(null, "declared"), Boolean.TRUE,
                RT.keyword(null, "line"), 22,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        theLessVar  = RT.var("zalriza.db.symbols.themes", "get-theme-db");
        theLessMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"))
                })),
                RT.keyword(null, "doc"), "Return the symbol DB for this organization. Load it in memory if it\n  isn't already. All theme DB will start with a 'default' theme.",
                RT.keyword(null, "line"), 24,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        // Three arities taking one to three arguments: (org-id), (org-id theme-data) and (org-id
        // theme-data id).
        addMeta     = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-data")),
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-data"), Symbol.intern(null, "id"))
                })),
                RT.keyword(null, "doc"), "Create a new theme. Return its ID.",
                RT.keyword(null, "line"), 37,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        deleteVar   = RT.var("zalriza.db.symbols.themes", "delete-theme!");
        deleteMeta  = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-id"))
                })),
                RT.keyword(null, "doc"), "Delete a theme and all its associated symbols. Return true if\n  successful, nil otherwise.",
                RT.keyword(null, "line"), 55,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        updateVar   = RT.var("zalriza.db.symbols.themes", "update-theme-info!");
        // One four-argument arity; ks and new-val are the key path and new value, in the same
        // order as the arglist.
        updateMeta  = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-id"),
                                Symbol.intern(null, "ks"), Symbol.intern(null, "new-val"))
                })),
                RT.keyword(null, "line"), 70,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        productVar  = RT.var("zalriza.db.symbols.themes", "add-existing-symbol!");
        productMeta = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-id"),
                                Symbol.intern(null, "category-id"), Symbol.intern(null, "file-id"))
                })),
                RT.keyword(null, "doc"), "Add an existing symbol to a theme. The symbols are stored by\n  their :category-id. This means that :category-id must be\n  unique in a theme.",
                RT.keyword(null, "line"), 77,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        getVar      = RT.var("zalriza.db.symbols.themes", "get-theme");
        getMeta     = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-id"))
                })),
                RT.keyword(null, "line"), 86,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        ornamentsVar= RT.var("zalriza.db.symbols.themes", "org-themes");
        ornamentsMeta=(AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"))
                })),
                RT.keyword(null, "line"), 98,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        delthVar    = RT.var("zalriza.db.symbols.themes", "delete-symbol!");
        delthMeta   = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-id"),
                                Symbol.intern(null, "category-id"))
                })),
                RT.keyword(null, "line"), 101,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");

        createVar   = RT.var("zalriza.db.symbols.themes", "create-and-add-symbol!");
        createMeta  = (AFn) RT.map(
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{
                        ((IObj) Tuple.create(Symbol.intern(null, "org-id"), Symbol.intern(null, "theme-id"),
                                Symbol.intern(null, "category-id"), Symbol.intern(null, "symbol-meta"),
                                Symbol.intern(null, "svg-string"))
                        ).withMeta((IPersistentMap) RT.map(
                                RT.keyword(null, "pre"),
                                ((IObj) PersistentList.create(Arrays.asList(new Object[]{
                                        RT.keyword(null, "symbol-name"), Symbol.intern(null, "symbol-meta")
                                }))).withMeta((IPersistentMap) RT.map(RT.keyword(null, "line"), 114, RT.keyword(null, "column"), 9))
                        ))
                })),
                RT.keyword(null, "doc"), "Add (and create) a new symbol to a theme. The symbols are\n  stored by their :category-id. This means that :category-id must be\n  unique in a theme.",
                RT.keyword(null, "line"), 109,
                RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zalriza/db/symbols/themes.clj");
    }

    /**
     * The steps run in a fixed order: in-ns, then the setup invocations, then each var's metadata
     * and root, following the order of the source file. Any Throwable is rethrown as is through
     * Util.sneakyThrow, which lets checked exceptions escape without a throws clause.
     */
    public static void load() {
        try {
            ((IFn) inNsVar.getRawRoot()).invoke(themesNs);

            ((IFn) new themes$loading__6706__auto____27586()).invoke();

            // Symbol equality compares namespace and name. Both symbols here are fixed and have
            // different names, so the condition always holds and the transaction below always
            // runs.
            if (!(((Symbol) themesNs).equals((AFn) clojureCoreNs))) {
                Callable thaw = (Callable) new themes$fn__27588();
                // runInTransaction calls the Callable inside a Clojure STM transaction, which may
                // run it more than once if it conflicts with another transaction.
                LockingTransaction.runInTransaction(thaw);
            }

            Var more    = moreVar;
            // setMeta replaces the var's whole metadata map; it does not merge with what the var
            // held before.
            more.setMeta((IPersistentMap) moreMeta);
            more.bindRoot((new themes$get_default_symbols()));

            Var lessDbs = lessVar;
            lessDbs.setMeta((IPersistentMap) lessMeta);
            // Calls the root of clojure.core/atom with an empty map, so themes-dbs starts as an
            // atom holding {}. bindRoot replaces the root, so each run of load installs a fresh
            // empty atom and drops what the previous one held.
            lessDbs.bindRoot(((IFn) fewerVar.getRawRoot()).invoke((IPersistentMap) PersistentArrayMap.EMPTY));

            Var variety = varietyVar;
            variety.setMeta((IPersistentMap) varietyMeta);
            variety.bindRoot((new themes$themes_path()));

            Var addDecl = addVar;
            // add-theme! gets its :declared metadata here but no root yet; it stays unbound until
            // after get-theme-db is bound below.
            addDecl.setMeta((IPersistentMap) addDeclaredMeta);

            Var theLess = theLessVar;
            theLess.setMeta((IPersistentMap) theLessMeta);
            // Bound while add-theme! still has only its :declared metadata and no root.
            theLess.bindRoot((new themes$get_theme_db()));

            Var addTheme= addVar;
            // Same Var as addDecl above; this setMeta overwrites the :declared map, so afterwards
            // the var carries the three arglists and the docstring.
            addTheme.setMeta((IPersistentMap) addMeta);
            addTheme.bindRoot((new themes$add_theme_BANG_()));

            Var delTheme= deleteVar;
            delTheme.setMeta((IPersistentMap) deleteMeta);
            delTheme.bindRoot((new themes$delete_theme_BANG_()));

            Var updTheme= updateVar;
            updTheme.setMeta((IPersistentMap) updateMeta);
            updTheme.bindRoot((new themes$update_theme_info_BANG_()));

            Var product = productVar;
            product.setMeta((IPersistentMap) productMeta);
            product.bindRoot((new themes$add_existing_symbol_BANG_()));

            Var getTheme= getVar;
            getTheme.setMeta((IPersistentMap) getMeta);
            getTheme.bindRoot((new themes$get_theme()));

            Var orgThemes=ornamentsVar;
            orgThemes.setMeta((IPersistentMap) ornamentsMeta);
            orgThemes.bindRoot((new themes$org_themes()));

            Var delSymbol= delthVar;
            delSymbol.setMeta((IPersistentMap) delthMeta);
            delSymbol.bindRoot((new themes$delete_symbol_BANG_()));

            Var createSym= createVar;
            createSym.setMeta((IPersistentMap) createMeta);
            createSym.bindRoot((new themes$create_and_add_symbol_BANG_()));
        } catch (Throwable t) {
            // Keeps the original exception type and stack trace, so a failing load surfaces as
            // whatever was thrown rather than as a wrapper.
            throw Util.sneakyThrow(t);
        }
    }

    static {
        // Pushes thread bindings for the current namespace and for the class loader of this class,
        // so load runs against them. The finally block pops them even when load throws, so they do
        // not leak into the thread that triggered class initialization.
        clojure.lang.Compiler.pushNSandLoader(
                RT.classForName("zalriza.db.symbols.themes__init").getClassLoader());
        try {
            // Runs once per class loader, during class initialization; an exception thrown here
            // makes initialization of this class fail.
            load();
        } finally {
            Var.popThreadBindings();
        }
    }
}
